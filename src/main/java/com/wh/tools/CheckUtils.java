/*
 * Queries ActivityManager for two state checks: whether a service with a given class name is
 * running and whether a given activity is at the top of the most recent task.
 */
package com.wh.tools;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

/**
 * 检查服务与前台 Activity 的状态
 */
public final class CheckUtils {

    private CheckUtils() {
    }

    // 判断服务是否在运行
    public static boolean isServiceWork(Context context, String serviceClassName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> services = am.getRunningServices(Integer.MAX_VALUE);
        for (ActivityManager.RunningServiceInfo info : services) {
            // The argument must be the fully qualified class name; a simple name never matches.
            if (serviceClassName.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // 判断 Activity 是否在前台（栈顶）
    public static boolean isForeground(Context context, String activityClassName) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Only the most recent task is requested, and a null or empty list, or a missing top
        // activity, counts as not in the foreground.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks == null || tasks.isEmpty() || tasks.get(0).topActivity == null) {
            return false;
        }
        return activityClassName.equals(tasks.get(0).topActivity.getClassName());
    }
}
