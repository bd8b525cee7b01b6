package com.belrivia.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's HTTP servers (CapServer, DeviceServer, UpdateServer) that the app reaches at
 * CapacitorApp.SERVER_BASE; it runs on 127.0.0.1.
 * CapServer: keeps the records a device stand-in reports per serial number (report) and answers
 * getCapacitorInfo with the newest one; stores the settings commands posted to postCapDevCmd.
 * DeviceServer: stores the files of uploadMultiFile in a given folder under the phone id and answers errorCount.
 * UpdateServer: serves the media list and the files (version file, apk) of a given update folder.
 */
public class MakerServerStandIn {

    private static final String FILES_PATH = "/UpdateServer/files/";

    private final HttpServer mServer;
    private final File mUploadDir;
    private final File mUpdateDir;
    private final Map<String, List<JSONObject>> mRecords = new HashMap<>();
    private final Map<String, List<JSONObject>> mCommands = new HashMap<>();

    /**
     * port 为 0 时取任一空闲端口；uploadDir 存上传的文件，updateDir 放升级文件。
     */
    public MakerServerStandIn(int port, File uploadDir, File updateDir) throws IOException {
        mUploadDir = uploadDir;
        mUpdateDir = updateDir;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/CapServer/interface_capacitor/getCapacitorInfo.html", this::getCapacitorInfo);
        mServer.createContext("/CapServer/interface_capacitor/postCapDevCmd.html", this::postCapDevCmd);
        mServer.createContext("/DeviceServer/interface_capacitor/uploadMultiFile.html", this::uploadMultiFile);
        mServer.createContext("/UpdateServer/interface_noScreen/mediaList.html", this::mediaList);
        mServer.createContext(FILES_PATH, this::serveFile);
    }

    public void start() {
        mServer.start();
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /**
     * 设备上报一条记录。
     */
    public synchronized void report(String serialNumber, JSONObject record) {
        mRecords.computeIfAbsent(serialNumber, k -> new ArrayList<>()).add(record);
    }

    /**
     * 收到的某序列号的设置命令。
     */
    public synchronized List<JSONObject> commands(String serialNumber) {
        return new ArrayList<>(mCommands.getOrDefault(serialNumber, new ArrayList<>()));
    }

    /**
     * 某手机识别码下已保存的文件：文件名 -> 内容。
     */
    public Map<String, String> uploads(String phoneIdCode) throws IOException {
        Map<String, String> result = new TreeMap<>();
        File[] files = new File(mUploadDir, phoneIdCode).listFiles();
        if (files != null) {
            for (File file : files) {
                result.put(file.getName(), new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    // 返回该序列号最新的记录，没有则应答为空
    private void getCapacitorInfo(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseQuery(new String(readBody(exchange), StandardCharsets.UTF_8));
        JSONObject newest = null;
        synchronized (this) {
            List<JSONObject> list = mRecords.get(form.get("SerialNumber"));
            if (list != null && !list.isEmpty()) {
                newest = list.get(list.size() - 1);
            }
        }
        send(exchange, 200, newest == null ? "" : newest.toString(), "application/json; charset=UTF-8");
    }

    // 保存设置命令
    private void postCapDevCmd(HttpExchange exchange) throws IOException {
        String body = new String(readBody(exchange), StandardCharsets.UTF_8);
        String data;
        String describe;
        try {
            JSONObject command = new JSONObject(body);
            synchronized (this) {
                mCommands.computeIfAbsent(command.optString("serialnumber"), k -> new ArrayList<>()).add(command);
            }
            data = "0";
            describe = "ok";
        } catch (JSONException e) {
            data = "1";
            describe = e.getMessage();
        }
        send(exchange, 200, answer("postCapDevCmd", data, describe), "application/json; charset=UTF-8");
    }

    // 解析 multipart，把文件存到 uploadDir/phoneIdCode 下
    private void uploadMultiFile(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        // ISO-8859-1 一字节一字符，便于按文本切分
        String body = new String(readBody(exchange), StandardCharsets.ISO_8859_1);
        String phoneIdCode = null;
        List<String> names = new ArrayList<>();
        List<byte[]> contents = new ArrayList<>();
        for (String part : body.split(Pattern.quote(boundary))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            String content = part.substring(headerEnd + 4);
            if (content.endsWith("\r\n")) {
                content = content.substring(0, content.length() - 2);
            }
            String name = headerValue(headers, "name");
            String filename = headerValue(headers, "filename");
            if (filename != null) {
                names.add(filename);
                contents.add(content.getBytes(StandardCharsets.ISO_8859_1));
            } else if ("phoneIdCode".equals(name)) {
                phoneIdCode = new String(content.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            }
        }
        // 保存文件，记下失败个数
        int errorCount = 0;
        for (int i = 0; i < names.size(); i++) {
            try {
                if (phoneIdCode == null || phoneIdCode.isEmpty()) {
                    throw new IOException("no phoneIdCode");
                }
                File dir = new File(mUploadDir, phoneIdCode);
                dir.mkdirs();
                FileOutputStream out = new FileOutputStream(new File(dir, new File(names.get(i)).getName()));
                out.write(contents.get(i));
                out.close();
            } catch (IOException e) {
                errorCount++;
            }
        }
        send(exchange, 200, answer("errorCount", String.valueOf(errorCount),
                (names.size() - errorCount) + " of " + names.size() + " files stored"),
                "application/json; charset=UTF-8");
    }

    // 列出升级目录中以 mName 开头的文件
    private void mediaList(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String mName = parseQuery(query == null ? "" : query).get("mName");
        JSONArray array = new JSONArray();
        String[] files = mUpdateDir.list();
        if (files != null && mName != null) {
            Arrays.sort(files);
            for (String file : files) {
                if (file.startsWith(mName)) {
                    try {
                        array.put(new JSONObject().put("mName", mName).put("mPath", FILES_PATH + file));
                    } catch (JSONException e) {
                        throw new IOException(e);
                    }
                }
            }
        }
        send(exchange, 200, array.toString(), "application/json; charset=UTF-8");
    }

    // 提供升级目录中的文件
    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(FILES_PATH.length());
        File file = new File(mUpdateDir, new File(name).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String answer(String type, String data, String describe) {
        try {
            return new JSONObject().put("type", type).put("data", data).put("describe", describe).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    // 取 Content-Disposition 中 key="value" 的值
    private static String headerValue(String headers, String key) {
        String token = " " + key + "=\"";
        int start = headers.indexOf(token);
        if (start < 0) {
            token = ";" + key + "=\"";
            start = headers.indexOf(token);
        }
        if (start < 0) {
            return null;
        }
        start += token.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> map = new HashMap<>();
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                map.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = in.read(buf)) != -1) {
            bos.write(buf, 0, len);
        }
        return bos.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String text, String type) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
