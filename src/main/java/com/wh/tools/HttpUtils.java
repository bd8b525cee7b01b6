/*
 * Opens POST connections with timeouts and a content type, writes UTF-8 bodies and reads whole
 * responses as UTF-8 text. doPostAsyn runs one request on a new thread per call and hands the
 * result, or null on any failure, to the callback. openPost and readBody are also used directly by
 * the file upload code with its own timeout.
 */
package com.wh.tools;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP 请求工具：在新线程里 POST，结果交给回调。
 */
public class HttpUtils {

    private static final int TIMEOUT = 5000;

    /**
     * 请求完成的回调，失败时 result 为 null。
     */
    public interface CallBack {
        void onRequestComplete(String result);
    }

    /**
     * 异步 POST：isJson 为 true 时 params 作为 JSON 发送，否则作为表单发送。
     */
    public static void doPostAsyn(final String url, final String params, final CallBack callBack,
                                  final boolean isJson) {
        new Thread() {
            @Override
            public void run() {
                // The callback runs on this background thread, so a caller that updates views must
                // switch to the UI thread itself.
                String result = doPost(url, params, isJson);
                if (callBack != null) {
                    callBack.onRequestComplete(result);
                }
            }
        }.start();
    }

    // 同步 POST，返回应答内容，失败返回 null
    private static String doPost(String url, String params, boolean isJson) {
        HttpURLConnection conn = null;
        try {
            conn = openPost(url, TIMEOUT, isJson ? "application/json;charset=UTF-8"
                    : "application/x-www-form-urlencoded;charset=UTF-8");
            // 写请求体
            byte[] body = (params == null ? "" : params).getBytes("UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body);
            out.flush();
            out.close();
            // readBody throws for HTTP error statuses, which the catch turns into a null result.
            return readBody(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // 打开一个 POST 连接，设好超时和内容类型
    public static HttpURLConnection openPost(String url, int timeout, String contentType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("POST");
        // The same value limits both connecting and each read, in milliseconds.
        conn.setConnectTimeout(timeout);
        conn.setReadTimeout(timeout);
        conn.setDoOutput(true);
        conn.setUseCaches(false);
        conn.setRequestProperty("Content-Type", contentType);
        return conn;
    }

    // 读取全部应答内容
    public static String readBody(HttpURLConnection conn) throws IOException {
        InputStream in = conn.getInputStream();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int len;
        while ((len = in.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        in.close();
        // The response is always decoded as UTF-8, whatever charset the server declares.
        return bos.toString("UTF-8");
    }
}
