/*
 * Gets the running Application by reflection on ActivityThread.currentApplication(), so the other
 * utilities in this package can reach system services and show toasts without a Context argument.
 */
package com.wh.util;

import android.app.Application;

import java.lang.reflect.Method;

/**
 * 取得当前运行的 Application，供没有 Context 的工具类使用
 */
final class Utils {

    private Utils() {
    }

    // 通过 ActivityThread.currentApplication() 反射取得
    static Application getApp() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            return (Application) method.invoke(null);
        } catch (Exception e) {
            // invoke(null) works because the method is static; any reflection or cast failure
            // surfaces as IllegalStateException with the cause attached.
            throw new IllegalStateException("Can't get the running application", e);
        }
    }
}
