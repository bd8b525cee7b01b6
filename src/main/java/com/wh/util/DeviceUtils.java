/*
 * Returns the Wi-Fi MAC address, tried first from WifiManager's connection info, then from the
 * wlan0 interface, and otherwise DEFAULT_MAC.
 */
package com.wh.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.net.SocketException;

/**
 * 设备信息
 */
public final class DeviceUtils {

    // 系统不给真实地址时返回的默认 MAC
    private static final String DEFAULT_MAC = "02:00:00:00:00:00";

    private DeviceUtils() {
    }

    // 取 Wi-Fi 的 MAC 地址，取不到时返回默认值
    public static String getMacAddress() {
        String mac = getMacByWifiInfo();
        // A value equal to DEFAULT_MAC is treated as no answer, because it is the placeholder the
        // system returns when it withholds the real address.
        if (mac != null && !DEFAULT_MAC.equals(mac)) {
            return mac;
        }
        mac = getMacByInterface();
        if (mac != null) {
            return mac;
        }
        return DEFAULT_MAC;
    }

    // 从 WifiManager 的连接信息读取
    private static String getMacByWifiInfo() {
        WifiManager wm = (WifiManager) Utils.getApp().getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            return null;
        }
        WifiInfo info = wm.getConnectionInfo();
        return info == null ? null : info.getMacAddress();
    }

    // 从 wlan0 网卡读取
    private static String getMacByInterface() {
        try {
            NetworkInterface ni = NetworkInterface.getByName("wlan0");
            if (ni == null) {
                return null;
            }
            byte[] addr = ni.getHardwareAddress();
            if (addr == null || addr.length == 0) {
                return null;
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : addr) {
                if (sb.length() > 0) {
                    sb.append(':');
                }
                // %02x on a byte prints it unsigned in lower case, so {0x02, (byte) 0xAB} becomes
                // "02:ab"; this path's case can differ from the WifiInfo path.
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (SocketException e) {
            return null;
        }
    }
}
