/*
 * Sends error messages to logcat and, when the shared Config switches it on, appends them to a
 * daily text file. e joins its arguments into one message, logs it, and then calls the
 * synchronized writeToFile. writeToFile resolves the directory through Config, creates it if
 * needed and appends one timestamped line. Config is a single static instance reached through
 * getConfig, so its setters affect every later call from any thread.
 */
package com.wh.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日志工具：输出到 logcat，开关打开时同时写入文件
 */
public final class LogUtils {

    private static final Config mConfig = new Config();

    private LogUtils() {
    }

    public static Config getConfig() {
        return mConfig;
    }

    // 错误日志
    public static void e(String tag, Object... contents) {
        String msg = toMessage(contents);
        Log.e(tag, msg);
        if (mConfig.mLog2FileSwitch) {
            writeToFile(tag, msg);
        }
    }

    private static String toMessage(Object... contents) {
        StringBuilder sb = new StringBuilder();
        for (Object content : contents) {
            // Arguments are separated by one space and null prints as "null", so e("Tag", "no
            // data", 3) logs "no data 3".
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(String.valueOf(content));
        }
        return sb.toString();
    }

    // 追加一行到 <dir>/<prefix>-<yyyy-MM-dd>.txt
    private static synchronized void writeToFile(String tag, String msg) {
        Date now = new Date();
        // Day and timestamp come from the same Date, so each line lands in the file whose name
        // carries its own date.
        String day = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(now);
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(now);
        File dir = new File(mConfig.getDir());
        // The result of mkdirs is ignored; if the directory is still missing, opening the stream
        // throws and is handled by the catch below.
        dir.mkdirs();
        File file = new File(dir, mConfig.mFilePrefix + "-" + day + ".txt");
        // Append mode adds to the file already written that day, and try-with-resources closes the
        // writer after each line.
        try (Writer writer = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8)) {
            writer.write(time + " E/" + tag + ": " + msg + "\n");
        } catch (IOException e) {
            // Write failures end as a logcat warning, so e never throws because of the file.
            Log.w("LogUtils", "write log file failed: " + e);
        }
    }

    /**
     * 日志配置
     */
    public static final class Config {
        private String mDir = null;
        /**
         * Off by default, so only logcat output happens until setLog2FileSwitch(true) is called.
         */
        private boolean mLog2FileSwitch = false;
        private String mFilePrefix = "log";

        private Config() {
        }

        // 日志文件目录
        public void setDir(String dir) {
            mDir = dir;
        }

        // 是否写入文件
        public void setLog2FileSwitch(boolean log2FileSwitch) {
            mLog2FileSwitch = log2FileSwitch;
        }

        // 文件名前缀
        public void setFilePrefix(String filePrefix) {
            mFilePrefix = filePrefix;
        }

        // 未设置时用外部存储下的 belrivia 目录
        private String getDir() {
            return mDir != null ? mDir : PathUtils.getExtStoragePath() + "/belrivia";
        }
    }
}
