/*
 * Restarts or exits the app by ending its own process, optionally after launching the launcher
 * activity.
 */
package com.wh.util;

import android.app.Application;
import android.content.Intent;
import android.os.Process;

/**
 * App 重启与退出
 */
public final class AppUtils {

    private AppUtils() {
    }

    // 重新启动 App：打开启动页，再结束当前进程
    public static void relaunchApp() {
        Application app = Utils.getApp();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (intent != null) {
            // NEW_TASK with CLEAR_TASK starts the launcher activity in a fresh task. The request
            // is handed to the system before the kill below, so the activity comes up in a new
            // process; without a launch intent the app simply exits.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            app.startActivity(intent);
        }
        Process.killProcess(Process.myPid());
    }

    // 退出 App：结束当前进程
    public static void exitApp() {
        Process.killProcess(Process.myPid());
    }
}
