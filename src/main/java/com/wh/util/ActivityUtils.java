/*
 * Helpers that check whether an explicit activity resolves and that start activities from the
 * application context.
 */
package com.wh.util;

import android.content.Intent;

/**
 * Activity 相关工具
 */
public final class ActivityUtils {

    private ActivityUtils() {
    }

    // 判断 Activity 是否存在（系统能解析到）
    public static boolean isActivityExists(String pkg, String cls) {
        Intent intent = new Intent();
        intent.setClassName(pkg, cls);
        return Utils.getApp().getPackageManager().resolveActivity(intent, 0) != null;
    }

    // 用 Application 启动 Activity，需要新任务栈
    public static void startActivity(Intent intent) {
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK; the
        // flag is added to the caller's own Intent object.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Utils.getApp().startActivity(intent);
    }
}
