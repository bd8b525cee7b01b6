/*
 * Keeps one TCP connection to the device, reached at ESP_HOST:ESP_PORT. start() connects and reads
 * on a new background thread; every received line, without its "\n", is posted to the Handler as
 * message 1891. After connecting it posts 1892, and from then on sendData writes one line on the
 * caller's thread and posts 1893 or 1894. The text for every message except 1892 is in the Bundle
 * key "MSG". exitThread() stops the loop and closes the socket; start() can be called again
 * afterwards.
 */
package com.wh.net.tcp;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * TCP client to the ESP8266 in AP mode. Each message is one line of UTF-8 text ending in "\n";
 * replies and results go to the given Handler (1891 reply, 1892 connected, 1893/1894 send ok/failed).
 */
public class ClientSocket {
    /** 设备地址：默认ESP8266 AP的地址，可用系统属性改 */
    public static String ESP_HOST = System.getProperty("belrivia.esp.host", "192.168.4.1");
    /**
     * Both values are read from system properties once, when the class loads.
     */
    public static int ESP_PORT = Integer.getInteger("belrivia.esp.port", 8080);

    private static final int GET_MSG = 1891;
    private static final int THREAD_START = 1892;
    private static final int SEND_MSG_SUCCESS = 1893;
    private static final int SEND_MSG_ERROR = 1894;
    private static final int CONNECT_TIMEOUT_MS = 5000;

    private final Handler mHandler;
    private volatile Socket mSocket;
    private volatile OutputStream mOut;
    private Thread mThread;
    private volatile boolean mRunning;

    public ClientSocket(Handler handler) {
        mHandler = handler;
    }

    // 启动客户端线程：连接设备，然后读取设备的回复
    public void start() {
        mRunning = true;
        // 每次启动用新的socket，连接失败后可以再次start()
        final Socket socket = new Socket();
        mSocket = socket;
        mOut = null;
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.connect(new InetSocketAddress(ESP_HOST, ESP_PORT), CONNECT_TIMEOUT_MS);
                    mOut = socket.getOutputStream();
                } catch (IOException e) {
                    // A connect error caused by exitThread() closing the socket is not reported,
                    // because mRunning is already false by then.
                    if (mRunning) {
                        post(SEND_MSG_ERROR, "连接设备失败：" + e.getMessage());
                    }
                    return;
                }
                // Sent only after mOut is set, so a sendData issued once 1892 arrives has a stream
                // to write to.
                mHandler.sendEmptyMessage(THREAD_START);
                try {
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                    String line;
                    // readLine blocks until a full line, end of stream or socket close; end of
                    // stream ends the thread quietly, without any message.
                    while (mRunning && (line = reader.readLine()) != null) {
                        post(GET_MSG, line);
                    }
                } catch (IOException e) {
                    // exitThread()关闭socket时到这里
                }
            }
        });
        mThread.start();
    }

    // 在调用线程上发送一行数据
    public synchronized void sendData(String data) {
        try {
            if (mOut == null) {
                throw new IOException("未连接设备");
            }
            mOut.write((data + "\n").getBytes(StandardCharsets.UTF_8));
            mOut.flush();
            post(SEND_MSG_SUCCESS, "数据发送成功");
        } catch (IOException e) {
            post(SEND_MSG_ERROR, "数据发送失败：" + e.getMessage());
        }
    }

    public void sendData(JSONObject json) {
        sendData(json.toString());
    }

    // 停止线程并关闭socket
    public void exitThread() {
        // mRunning is cleared before closing, so the reader thread sees a stopped client when the
        // close unblocks it.
        mRunning = false;
        try {
            if (mSocket != null) {
                mSocket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    private void post(int what, String text) {
        // Message.obtain() reuses pooled messages instead of allocating a new one for each line.
        Message msg = Message.obtain();
        msg.what = what;
        Bundle bundle = new Bundle();
        bundle.putString("MSG", text);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
}
