/*
 * Gives the absolute gap between two timestamps in whole units.
 */
package com.wh.util;

/**
 * 时间工具
 */
public final class TimeUtils {

    private TimeUtils() {
    }

    // 两个时间戳的差值（绝对值），按 unit 毫秒为单位
    public static long getTimeSpan(long millis1, long millis2, int unit) {
        // Division truncates: 5000 and 1500 with unit 1000 give 3; unit 0 throws
        // ArithmeticException.
        return Math.abs(millis1 - millis2) / unit;
    }
}
