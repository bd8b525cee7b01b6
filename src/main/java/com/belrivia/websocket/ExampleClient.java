/*
 * A WebSocket client that sends a greeting as soon as a connection opens. It prints each incoming
 * text message, each close with its code and reason, and each error's stack trace to standard
 * output. Every constructor passes its arguments unchanged to the WebSocketClient base. main only
 * starts a non-blocking connection to a local server on port 8887.
 */
package com.belrivia.websocket;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft;
import org.java_websocket.handshake.ServerHandshake;

/**
 * 两个比较重要的方法，一个是onMessage，每当收到服务端数据时就会回调，这里只是简单的打印收到的数据，
 * 另一个是onOpen方法，每打开一个WebSocket连接时就会回调，这里在onOpen方法里面向服务端发送一条问候数据。
 */

public class ExampleClient extends WebSocketClient {

    public ExampleClient(URI serverUri, Draft draft) {
        super(serverUri, draft);
    }

    public ExampleClient(URI serverURI) {
        super(serverURI);
    }

    public ExampleClient(URI serverUri, Map<String, String> httpHeaders) {
        super(serverUri, httpHeaders);
    }

    /**
     * Called once the handshake has succeeded, so the connection is open and send can be used
     * here; the greeting goes out before the log line is printed.
     */
    @Override
    public void onOpen(ServerHandshake handshakedata) {
        send("Hello, it is me. Mario :)"); // 简单的打个招呼
        System.out.println("opened connection");
    }

    @Override
    public void onMessage(String message) {
        System.out.println("received: " + message);
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        System.out.println("Connection closed by " + (remote ? "remote peer" : "us") + " Code: " + code + " Reason: "
                + reason);
    }

    @Override
    public void onError(Exception ex) {
        ex.printStackTrace();
    }

    public static void main(String[] args) throws URISyntaxException {
        ExampleClient c = new ExampleClient(new URI("ws://localhost:8887"));
        c.connect();
    }

}
