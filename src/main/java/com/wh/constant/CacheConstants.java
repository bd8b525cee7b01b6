package com.wh.constant;

/**
 * 缓存相关常量
 */
public interface CacheConstants {
    /**
     * 秒
     */
    public static final int SEC = 1;

    /**
     * 分
     */
    public static final int MIN = 60;

    /**
     * 小时
     */
    public static final int HOUR = 3600;

    /**
     * 一天
     */
    public static final int DAY = 86400;
}
