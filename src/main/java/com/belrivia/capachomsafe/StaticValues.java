package com.belrivia.capachomsafe;

/**
 * 传感器模板编号、当前选中的传感器和广播记录的格式。
 * 记录格式 (BLE 广播包，各版本相同):
 *   0..2    flags AD
 *   3       厂商数据 AD 的长度，4 = 0xFF
 *   5..7    'L','N','T'
 *   8..10   x,y,z 角度
 *   11..    数据 (Version 1 为 8 字节，其它 7 字节)，厂商数据到 21 为止
 *   22      设备名 AD 的长度，23 = 0x09
 *   24..30  设备名 "LN-200c"
 */
public class StaticValues {
    // 模板编号
    public static int Version = 2;
    // 当前选中的传感器
    public static String deviceName = "", deviceAddress = "";

    // 第一个数据字节的位置，角度在它前面 3 字节
    public static int getDataPosition() {
        // Angles sit at 8..10, so data starts at 8 + 3 = 11.
        return 11;
    }

    // 记录的最短长度 (到设备名结束)
    public static int getwholeDatelength() {
        // The last name byte is 30, so 30 + 1 = 31, the size of a legacy advertising packet.
        return 31;
    }
}
