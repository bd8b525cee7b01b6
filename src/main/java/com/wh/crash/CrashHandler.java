/*
 * Installs itself as the process-wide default uncaught-exception handler. On a crash it appends
 * the time, package, thread and stack trace to a timestamped text file in a folder under external
 * storage, then hands the exception to the handler that was installed before it. init must be
 * called first to supply the context and capture that previous handler.
 */
package com.wh.crash;

import android.content.Context;
import android.util.Log;

import com.wh.util.PathUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局异常处理：崩溃时把堆栈写入日志目录下的 TXT 文件，再交给原来的处理器
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandler";
    private static final CrashHandler mInstance = new CrashHandler();

    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private Context mContext;

    private CrashHandler() {
    }

    public static CrashHandler getInstance() {
        return mInstance;
    }

    // 设为默认异常处理器，已设置过时不重复接管
    public void init(Context context) {
        mContext = context;
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Skipping the swap when this handler is already installed stops a second init from
        // storing itself as mDefaultHandler, which would make uncaughtException call itself
        // forever.
        if (current != this) {
            mDefaultHandler = current;
            Thread.setDefaultUncaughtExceptionHandler(this);
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        saveCrashInfo(thread, ex);
        // Passing the exception on lets the previous handler finish the crash as before, for
        // example by ending the process.
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, ex);
        }
    }

    // 写入 crash-<时间>.txt
    private void saveCrashInfo(Thread thread, Throwable ex) {
        Date now = new Date();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(now);
        // Both strings come from the same Date, so the file name and the "Time:" line match. The
        // file name has one-second resolution and the stream opens in append mode, so two crashes
        // in the same second share one file.
        String fileTime = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US).format(now);
        File dir = new File(PathUtils.getExtStoragePath() + "/belrivia");
        dir.mkdirs();
        File file = new File(dir, "crash-" + fileTime + ".txt");
        // PrintWriter swallows write errors, so the catch only sees failures opening the file,
        // such as when mkdirs could not create the folder.
        try (PrintWriter pw = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(file, true), StandardCharsets.UTF_8))) {
            pw.println("Time: " + time);
            pw.println("Package: " + mContext.getPackageName());
            pw.println("Thread: " + thread.getName() + " (id " + thread.getId() + ")");
            ex.printStackTrace(pw);
        } catch (IOException e) {
            Log.e(TAG, "save crash info failed: " + e);
        }
    }
}
