/*
 * Drives WifiManager for the setup flow: scan and read results, reduce them to unique SSIDs,
 * derive a network's cipher type from its capabilities string, and join a network. connect builds
 * a WifiConfiguration for that cipher type. It overwrites an already saved entry for the SSID or
 * adds a new one, enables it, then blocks the caller while polling until the phone reports that
 * SSID or mConnectWaitMs runs out. SSIDs are always handled without quotes outside this class;
 * quotes are added only when building configurations and removed when reading the system's values.
 */
package com.wh.net;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Wi-Fi helper over WifiManager: scan, list SSIDs, read the joined SSID and join a network
 * (the ESP_ device's AP or the router) by SSID, cipher type and password.
 */
public class WifiAdmin {
    /** 等待连上网络的最长时间（毫秒），测试可以改小 */
    public static long mConnectWaitMs = 15000;
    private static final long POLL_MS = 200;

    private WifiManager mWifiManager;

    public enum WifiCipherType {
        WIFI_CIPHER_OPEN, WIFI_CIPHER_WEP, WIFI_CIPHER_WPA, WIFI_CIPHER_INVALID
    }

    public WifiAdmin(Context context) {
        mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    public void startScan() {
        mWifiManager.startScan();
    }

    // 当前连接的SSID（无引号），没有连接时为""
    public String getWifiConnectedSsid() {
        WifiInfo info = mWifiManager.getConnectionInfo();
        // Returns "" when nothing is joined, because the system then reports UNKNOWN_SSID or null;
        // a joined name arrives quoted, for example "\"Home\"", and becomes Home.
        if (info == null || info.getSSID() == null || WifiManager.UNKNOWN_SSID.equals(info.getSSID())) {
            return "";
        }
        return stripQuotes(info.getSSID());
    }

    public List<ScanResult> getWifiList() {
        List<ScanResult> list = mWifiManager.getScanResults();
        // 没有扫描结果时返回空表
        return list == null ? new ArrayList<ScanResult>() : list;
    }

    // 去掉空的和重复的SSID，保持顺序
    public static ArrayList<String> getSsidList(List<ScanResult> list) {
        ArrayList<String> ssids = new ArrayList<String>();
        for (ScanResult result : list) {
            // Results with a null or empty SSID (hidden networks) are dropped, and an SSID seen on
            // several access points is kept once, at its first position.
            if (result.SSID != null && !result.SSID.isEmpty() && !ssids.contains(result.SSID)) {
                ssids.add(result.SSID);
            }
        }
        return ssids;
    }

    // 根据扫描结果的capabilities判断加密方式
    public WifiCipherType getWifiCipherType(String ssid) {
        for (ScanResult result : getWifiList()) {
            if (ssid.equals(result.SSID)) {
                // The first scan result with this SSID decides. "WEP" is tested before
                // "WPA"/"PSK", so "[WPA2-PSK-CCMP][ESS]" gives WPA and "[ESS]" gives OPEN. An SSID
                // missing from the results gives INVALID, for which createConfig returns null, so
                // connect returns -1.
                String cap = result.capabilities == null ? "" : result.capabilities;
                if (cap.contains("WEP")) {
                    return WifiCipherType.WIFI_CIPHER_WEP;
                } else if (cap.contains("WPA") || cap.contains("PSK")) {
                    return WifiCipherType.WIFI_CIPHER_WPA;
                }
                return WifiCipherType.WIFI_CIPHER_OPEN;
            }
        }
        return WifiCipherType.WIFI_CIPHER_INVALID;
    }

    /**
     * Joins the network; 1 joined, -1 failed or not joined in time, -2 the SSID is saved by the system
     * and its entry can't be changed.
     */
    public int connect(String ssid, WifiCipherType type, String password) throws InterruptedException {
        WifiConfiguration config = createConfig(ssid, type, password);
        if (config == null) {
            return -1;
        }
        int netId;
        WifiConfiguration saved = findSaved(ssid);
        if (saved != null) {
            // 已保存的网络：改写它，被系统拒绝则返回-2
            config.networkId = saved.networkId;
            netId = mWifiManager.updateNetwork(config);
            if (netId == -1) {
                return -2;
            }
        } else {
            netId = mWifiManager.addNetwork(config);
            if (netId == -1) {
                return -1;
            }
        }
        // Passing true disables the other saved networks, so the phone attaches only to this one.
        if (!mWifiManager.enableNetwork(netId, true)) {
            return -1;
        }
        mWifiManager.reconnect();
        // 等待手机连上该网络
        long end = System.currentTimeMillis() + mConnectWaitMs;
        while (!ssid.equals(getWifiConnectedSsid())) {
            if (System.currentTimeMillis() >= end) {
                return -1;
            }
            Thread.sleep(POLL_MS);
        }
        return 1;
    }

    private WifiConfiguration findSaved(String ssid) {
        List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
        if (configs == null) {
            return null;
        }
        for (WifiConfiguration c : configs) {
            if (c.SSID != null && ssid.equals(stripQuotes(c.SSID))) {
                return c;
            }
        }
        return null;
    }

    // 按加密方式生成配置
    private WifiConfiguration createConfig(String ssid, WifiCipherType type, String password) {
        WifiConfiguration config = new WifiConfiguration();
        // The system expects an ASCII SSID wrapped in double quotes; findSaved and
        // getWifiConnectedSsid strip them again before comparing.
        config.SSID = "\"" + ssid + "\"";
        switch (type) {
            case WIFI_CIPHER_OPEN:
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                break;
            case WIFI_CIPHER_WEP:
                // A quoted WEP key is read as an ASCII key rather than hex digits; both open and
                // shared-key authentication are allowed.
                config.wepKeys[0] = "\"" + password + "\"";
                config.wepTxKeyIndex = 0;
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
                config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
                break;
            case WIFI_CIPHER_WPA:
                // The quoted pre-shared key is treated as an ASCII passphrase.
                config.preSharedKey = "\"" + password + "\"";
                config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                break;
            default:
                return null;
        }
        return config;
    }

    private static String stripQuotes(String s) {
        // The length guard keeps a lone "\"" from being cut to an empty string; it is returned
        // unchanged.
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }
}
