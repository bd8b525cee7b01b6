/*
 * Reports whether a service with the given fully qualified class name is among the running
 * services that ActivityManager lists, using the application obtained through Utils.
 */
package com.wh.util;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 服务相关工具
 */
public final class ServiceUtils {

    private ServiceUtils() {
    }

    // 判断服务是否在运行
    public static boolean isServiceRunning(String className) {
        ActivityManager am = (ActivityManager) Utils.getApp().getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE asks for the whole list without a size cap.
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            // Exact, case-sensitive match on the full class name of each running service.
            if (className.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }
}
