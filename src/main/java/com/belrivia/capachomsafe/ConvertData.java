/*
 * Formats a byte array as upper-case hex text, two digits per byte, optionally separated by single
 * spaces.
 */
package com.belrivia.capachomsafe;

/**
 * 字节数据转换。
 */
public class ConvertData {

    // 字节数组转成十六进制文本，用于日志
    public static String bytesToHexString(byte[] src, boolean withSpace) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < src.length; i++) {
            if (withSpace && i > 0) {
                sb.append(' ');
            }
            // The mask turns a negative byte into 0..255, so -1 gives "FF"; with spaces {0x0A,
            // 0xFF} gives "0A FF", and an empty array gives "".
            sb.append(String.format("%02X", src[i] & 0xFF));
        }
        return sb.toString();
    }
}
