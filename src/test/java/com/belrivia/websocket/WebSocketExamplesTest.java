/*
 * Runs the ExampleClient and ReconnectClientExample programs against a local Java-WebSocket server
 * and checks what that server received. Each test calls startServer first. The server counts
 * openings in mOpens, adds every text message to mReceived and echoes it back prefixed with "echo
 * ". startServer blocks until onStart has run, and tearDown stops the server after each test,
 * waiting up to one second.
 */
package com.belrivia.websocket;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class WebSocketExamplesTest {
    /**
     * Copy-on-write because the server's callbacks add messages on the server's threads while the
     * test thread reads and filters the list.
     */
    private final List<String> mReceived = new CopyOnWriteArrayList<>();
    private final CountDownLatch mStarted = new CountDownLatch(1);
    private WebSocketServer mServer;
    /**
     * Volatile so that a count written in onOpen on a server thread is visible to the test
     * thread's assertion.
     */
    private volatile int mOpens;

    // 本地服务器：记下收到的每条消息并回一条
    private void startServer(InetSocketAddress address) throws InterruptedException {
        mServer = new WebSocketServer(address) {
            @Override
            public void onOpen(WebSocket conn, ClientHandshake handshake) {
                mOpens++;
            }

            @Override
            public void onClose(WebSocket conn, int code, String reason, boolean remote) {
            }

            @Override
            public void onMessage(WebSocket conn, String message) {
                mReceived.add(message);
                conn.send("echo " + message);
            }

            @Override
            public void onError(WebSocket conn, Exception ex) {
                ex.printStackTrace();
            }

            @Override
            public void onStart() {
                mStarted.countDown();
            }
        };
        // Lets the fixed ports 8887 and 8080 be bound again soon after an earlier test's server on
        // the same port has closed.
        mServer.setReuseAddr(true);
        mServer.start();
        // Fails the test if onStart has not run within five seconds, so no client starts before
        // the server is listening.
        assertTrue(mStarted.await(5, TimeUnit.SECONDS));
    }

    @After
    public void tearDown() throws InterruptedException {
        mServer.stop(1000);
    }

    @Test
    public void mainGreetsLocalServerAndPrintsItsAnswer() throws Exception {
        startServer(new InetSocketAddress("localhost", 8887));
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush makes each println reach the byte buffer at once, so printed.toString() sees
        // it while polling.
        System.setOut(new PrintStream(printed, true));
        try {
            ExampleClient.main(new String[0]);
            // The client answers asynchronously, so the output is polled every 20 ms for up to
            // five seconds; if the deadline passes, the assertion message shows what was printed.
            long end = System.currentTimeMillis() + 5000;
            while (!printed.toString().contains("received: echo Hello, it is me. Mario :)")) {
                assertTrue(printed.toString(), System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } finally {
            // Restored in finally so that a failed wait does not leave System.out redirected for
            // later tests.
            System.setOut(out);
        }
        assertEquals(Arrays.asList("Hello, it is me. Mario :)"), mReceived);
    }

    @Test
    public void reconnectExampleSendsOverThreeConnections() throws Exception {
        startServer(new InetSocketAddress("127.0.0.1", 8080));
        ReconnectClientExample.test();
        // By the time test() returns, exactly three connections must have been opened on the
        // server.
        assertEquals(3, mOpens);
        // Messages starting with "Hello" are dropped, so only the three words remain, in the order
        // the server received them.
        mReceived.removeIf(m -> m.startsWith("Hello"));
        assertEquals(Arrays.asList("hi", "it's", "me"), mReceived);
    }
}
