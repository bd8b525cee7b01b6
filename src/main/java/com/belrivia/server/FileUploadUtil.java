/*
 * Sends one multipart/form-data POST that carries a phoneIdCode text part followed by one "file"
 * part per file, and returns the server's response body. The connection comes from
 * HttpUtils.openPost with a 30-second connect and read timeout. Files are streamed into the
 * request rather than loaded whole. Any exception, including an error status when the body is
 * read, yields null, and the connection is always disconnected.
 */
package com.belrivia.server;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;

import com.wh.tools.HttpUtils;

/**
 * 文件上传：一次 multipart/form-data POST 把文件和手机识别码发给服务器。
 */
public class FileUploadUtil {

    private static final String LINE_END = "\r\n";
    private static final String PREFIX = "--";
    private static final int TIMEOUT = 30000;

    /**
     * 上传文件，返回服务器应答，失败返回 null。
     */
    public String uploadFile(String url, List<File> files, String phoneIdCode) {
        // The current time makes the boundary differ on each call; it is assumed not to occur
        // inside any uploaded file.
        String boundary = "----belrivia" + System.currentTimeMillis();
        HttpURLConnection conn = null;
        try {
            conn = HttpUtils.openPost(url, TIMEOUT, "multipart/form-data; boundary=" + boundary);
            conn.setRequestProperty("Charset", "UTF-8");
            DataOutputStream out = new DataOutputStream(conn.getOutputStream());

            // 文本字段：手机识别码
            out.write((PREFIX + boundary + LINE_END
                    + "Content-Disposition: form-data; name=\"phoneIdCode\"" + LINE_END
                    + "Content-Type: text/plain; charset=UTF-8" + LINE_END
                    + LINE_END
                    + phoneIdCode + LINE_END).getBytes("UTF-8"));

            // 文件字段：每个文件一段
            for (File file : files) {
                out.write((PREFIX + boundary + LINE_END
                        + "Content-Disposition: form-data; name=\"file\"; filename=\"" + file.getName() + "\"" + LINE_END
                        + "Content-Type: application/octet-stream" + LINE_END
                        + LINE_END).getBytes("UTF-8"));
                // Each file is copied in 4096-byte chunks, so memory use does not grow with file
                // size; with an empty list the body holds only the phoneIdCode part.
                InputStream is = new FileInputStream(file);
                byte[] buf = new byte[4096];
                int len;
                while ((len = is.read(buf)) != -1) {
                    out.write(buf, 0, len);
                }
                is.close();
                out.write(LINE_END.getBytes("UTF-8"));
            }
            // The closing delimiter is the boundary with "--" on both sides, for example
            // "--X--\r\n"; without it the server cannot tell where the last part ends.
            out.write((PREFIX + boundary + PREFIX + LINE_END).getBytes("UTF-8"));
            out.flush();
            out.close();

            // HttpUtils.readBody throws for HTTP error statuses, which the catch below turns into
            // null.
            return HttpUtils.readBody(conn);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
