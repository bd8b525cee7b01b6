/*
 * Drives one ExampleClient through three connect, send and close rounds against port 8080 on
 * localhost. The last round reconnects without blocking, so a 100 ms sleep comes before its send.
 */
package com.belrivia.websocket;

import java.net.URI;
import java.net.URISyntaxException;

public class ReconnectClientExample {

    public static void test() throws URISyntaxException, InterruptedException {

        ExampleClient client = new ExampleClient(new URI("ws://127.0.0.1:8080"));
        client.connectBlocking();
        client.send("hi");    // send some stuff
        Thread.sleep(10);
        client.closeBlocking(); // close the conection
        client.reconnectBlocking();
        client.send("it's");    // hope it arrives
        Thread.sleep(10000);
        client.closeBlocking();
        client.reconnect();
        Thread.sleep(100);
        client.send("me");
        Thread.sleep(100);
        client.closeBlocking();

    }

}
