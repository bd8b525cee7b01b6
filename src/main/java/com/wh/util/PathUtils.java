/*
 * Returns the absolute path of the primary external storage directory from Environment.
 */
package com.wh.util;

import android.os.Environment;

/**
 * 路径工具
 */
public final class PathUtils {

    private PathUtils() {
    }

    // 外部存储根目录
    public static String getExtStoragePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }
}
