package com.belrivia.stubs;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * Stand-in for the ESP8266 in AP mode (the real device is outside this project): a TCP server on
 * 127.0.0.1 speaking one line of UTF-8 text per message. It takes the config JSON
 * (ssid, passwd, serverReqStr, btLimitAddr), keeps it and answers {"SerialNumber":"..."} with a
 * serial it makes; it takes "esp8266reboot" and records that it was asked to reboot.
 */
public class Esp8266StandIn {
    private final int mWantedPort;
    private ServerSocket mServer;
    private volatile JSONObject mConfig;
    private volatile String mSerialNumber;
    private volatile boolean mRebootRequested;

    /** port 0 = 任意空闲端口 */
    public Esp8266StandIn(int port) {
        mWantedPort = port;
    }

    public Esp8266StandIn() {
        this(0);
    }

    public void start() throws IOException {
        mServer = new ServerSocket(mWantedPort, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!mServer.isClosed()) {
                    try {
                        final Socket client = mServer.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(client);
                            }
                        }, "esp8266-client").start();
                    } catch (IOException e) {
                        // stop()关闭了server
                    }
                }
            }
        }, "esp8266-accept");
        t.setDaemon(true);
        t.start();
    }

    public void stop() throws IOException {
        if (mServer != null) {
            mServer.close();
        }
    }

    public int getPort() {
        return mServer.getLocalPort();
    }

    /** 最后收到的配置，没有时为null */
    public JSONObject getConfig() {
        return mConfig;
    }

    /** 最后给出的序列号，没有时为null */
    public String getSerialNumber() {
        return mSerialNumber;
    }

    public boolean isRebootRequested() {
        return mRebootRequested;
    }

    // 处理一个连接：每行一条消息
    private void serve(Socket client) {
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = client.getOutputStream();
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.equals("esp8266reboot")) {
                    mRebootRequested = true;
                    continue;
                }
                try {
                    JSONObject jo = new JSONObject(line);
                    // 四项配置都要有
                    jo.getString("ssid");
                    jo.getString("passwd");
                    jo.getString("serverReqStr");
                    jo.getString("btLimitAddr");
                    mConfig = jo;
                    mSerialNumber = makeSerial();
                    JSONObject answer = new JSONObject();
                    answer.put("SerialNumber", mSerialNumber);
                    out.write((answer.toString() + "\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                } catch (JSONException e) {
                    // 不是配置，不回答
                }
            }
            client.close();
        } catch (IOException e) {
            // 对方断开
        }
    }

    // 生成12位十六进制序列号
    private static String makeSerial() {
        byte[] b = new byte[6];
        new SecureRandom().nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02X", x));
        }
        return sb.toString();
    }
}
