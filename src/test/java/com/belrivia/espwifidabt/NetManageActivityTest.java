package com.belrivia.espwifidabt;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.belrivia.capachomsafe.HolloBluetooth;
import com.belrivia.stubs.Esp8266StandIn;
import com.wh.net.WifiAdmin;
import com.wh.net.tcp.ClientSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetManageActivityTest {
    private static final String ROUTER = "HomeNet";
    private static final String ESP = "ESP_1A2B3C";

    private Esp8266StandIn mEsp;
    private CapacitorApp mApp;
    private WifiManager mWifi;
    private NetManageActivity mActivity;

    @Before
    public void setUp() throws Exception {
        mApp = (CapacitorApp) RuntimeEnvironment.getApplication();
        mEsp = new Esp8266StandIn();
        mEsp.start();
        // These are static fields, so the values carry over to later tests in the same process;
        // setUp assigns them again each time.
        ClientSocket.ESP_HOST = "127.0.0.1";
        ClientSocket.ESP_PORT = mEsp.getPort();
        // 3000 ms fits well inside the 10000 ms that the happy-path test allows for the whole
        // confirm sequence.
        WifiAdmin.mConnectWaitMs = 3000;
        // 单例留着上一个测试的蓝牙适配器
        Field f = HolloBluetooth.class.getDeclaredField("mInstance");
        f.setAccessible(true);
        f.set(null, null);
        // Both the BLE feature and the scan list must be set before buildActivity, which is why
        // the fault test changes the scan list between builds.
        shadowOf(mApp.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        mWifi = (WifiManager) mApp.getSystemService(Context.WIFI_SERVICE);
        shadowOf(mWifi).setScanResults(Arrays.asList(ap(ROUTER, "[WPA2-PSK-CCMP][ESS]"), ap(ESP, "[ESS]")));
    }

    @After
    public void tearDown() throws Exception {
        mEsp.stop();
    }

    /**
     * Fills in only the SSID and capabilities string; every other field keeps its default.
     */
    private static ScanResult ap(String ssid, String caps) {
        ScanResult r = new ScanResult();
        r.SSID = ssid;
        r.capabilities = caps;
        return r;
    }

    // 打开界面，送来两个LN-200传感器和一个别的设备的广播
    private void openAndScan() {
        mActivity = Robolectric.buildActivity(NetManageActivity.class).setup().get();
        // 去掉权限请求的intent
        shadowOf(mApp).clearNextStartedActivities();
        // getSingleLeScanCallback returns the one registered LE callback, so records are pushed
        // straight into the activity as if the radio had heard them.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothAdapter.LeScanCallback cb = shadowOf(adapter).getSingleLeScanCallback();
        // Both records are 31 zero bytes with ASCII copied in: "LNT" at offset 5 and "LN-200c" at
        // 24 for the first; a 1 at index 21 and "LN-200H" at offset 9 for the second.
        byte[] c = new byte[31];
        System.arraycopy("LNT".getBytes(), 0, c, 5, 3);
        System.arraycopy("LN-200c".getBytes(), 0, c, 24, 7);
        byte[] h = new byte[31];
        h[21] = 1;
        System.arraycopy("LN-200H".getBytes(), 0, h, 9, 7);
        // "LN-200c" starts at 24 and is 7 bytes long, so it ends at index 30; changing that last
        // byte makes a record that differs from the first only there.
        byte[] other = c.clone();
        other[30] = 'x';
        cb.onLeScan(adapter.getRemoteDevice("11:22:33:44:55:66"), -40, c);
        cb.onLeScan(adapter.getRemoteDevice("AA:BB:CC:DD:EE:01"), -40, h);
        cb.onLeScan(adapter.getRemoteDevice("01:02:03:04:05:06"), -40, other);
    }

    private <T extends View> T view(int id) {
        return (T) mActivity.findViewById(id);
    }

    private String msg() {
        return ((TextView) view(R.id.tv_dispaly_EspMsg)).getText().toString();
    }

    /**
     * Runs pending main-looper work and sleeps 20 ms between checks, so results posted from other
     * threads get delivered; fails with "timed out" once ms have passed.
     */
    private void waitFor(BooleanSupplier done, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    // 蓝牙扫描10秒后结束，列出找到的传感器和"不绑定"
    private void waitScanEnd() throws InterruptedException {
        // The spinner's adapter stays null until the scan ends, so its presence is the signal;
        // 15000 ms leaves room past the 10 s scan.
        Spinner bt = view(R.id.spinBtAddr);
        waitFor(() -> bt.getAdapter() != null, 15000);
    }

    /**
     * Selects entry 1 of the device SSID spinner, not entry 0, before clicking confirm.
     */
    private void confirm(String passwd) {
        ((EditText) view(R.id.etRouterPasswd)).setText(passwd);
        ((Spinner) view(R.id.spinDevSSID)).setSelection(1);
        view(R.id.btnConfirm).performClick();
    }

    @Test
    public void confirmSendsConfigSavesSerialRebootsAndRelaunches() throws Exception {
        CapacitorApp.SERVER_BASE = "http://127.0.0.1:9";
        openAndScan();
        EditText server = view(R.id.et_sevIpAddr);
        assertEquals(CapacitorApp.SERVER_BASE, server.getText().toString());
        assertFalse(server.isEnabled());
        // performLongClick returns true only when a long-click listener handled it, and only after
        // that does the field become editable.
        assertTrue(view(R.id.lay_sevIpAddr).performLongClick());
        assertTrue(server.isEnabled());
        server.setText("http://127.0.0.1:18080");
        waitScanEnd();
        Spinner bt = view(R.id.spinBtAddr);
        // Three entries: the two LN-200 records plus the extra entry; the altered third record is
        // not listed. Index 1 is the AA:BB:CC:DD:EE:01 device, which the config later carries as
        // "AABBCCDDEE01" with the colons dropped.
        assertEquals(3, bt.getAdapter().getCount());
        bt.setSelection(1);
        confirm("secret12");

        // Both the reboot request and the relaunch must have happened, because the serial and SSID
        // checks below rely on the whole sequence having run.
        waitFor(() -> mEsp.isRebootRequested() && shadowOf(mApp).peekNextStartedActivity() != null, 10000);
        JSONObject config = mEsp.getConfig();
        assertEquals(ROUTER, config.getString("ssid"));
        assertEquals("secret12", config.getString("passwd"));
        assertEquals("http://127.0.0.1:18080", config.getString("serverReqStr"));
        assertEquals("AABBCCDDEE01", config.getString("btLimitAddr"));
        assertEquals(mEsp.getSerialNumber(), mApp.getSharedPreferences("capConfig", 0).getString("mSerialNumber", ""));
        // getSSID wraps the name in double quotes, so this checks that the phone is back on the
        // router after configuring the module.
        assertEquals("\"" + ROUTER + "\"", mWifi.getConnectionInfo().getSSID());
        assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void confirmStopsOnEachInputFault() throws Exception {
        // 这两个界面的扫描什么也找不到: 一个没有传感器，一个连wifi也没有
        NetManageActivity none = Robolectric.buildActivity(NetManageActivity.class).setup().get();
        // Clearing the list between the two builds gives noWifi an empty scan, while none was
        // built with both networks; the list is restored for the activity openAndScan builds.
        shadowOf(mWifi).setScanResults(Collections.emptyList());
        NetManageActivity noWifi = Robolectric.buildActivity(NetManageActivity.class).setup().get();
        shadowOf(mWifi).setScanResults(Arrays.asList(ap(ROUTER, "[WPA2-PSK-CCMP][ESS]"), ap(ESP, "[ESS]")));
        openAndScan();
        // Pressed before waitScanEnd, so the scan-in-progress message appears instead of any other
        // check.
        view(R.id.btnConfirm).performClick();
        assertEquals("蓝牙扫描暂未完成，请等候...", msg());
        waitScanEnd();

        confirm("");
        assertEquals("密码为空，请输入密码！", ShadowToast.getTextOfLatestToast());
        // The button stays enabled after a rejected input, so the user can try again.
        assertTrue(view(R.id.btnConfirm).isEnabled());

        // ESP_的ssid已被系统保存且不能改
        WifiConfiguration saved = new WifiConfiguration();
        saved.SSID = "\"" + ESP + "\"";
        // addNetwork returns the new network id; denying update permission on that id leaves the
        // saved ESP network unchangeable for the app.
        shadowOf(mWifi).setUpdateNetworkPermission(mWifi.addNetwork(saved), false);
        confirm("secret12");
        waitFor(() -> msg().contains("已被系统保存"), 5000);
        assertNull(mEsp.getConfig());

        // none and noWifi were built at the start, so their scans have long run; mActivity is
        // swapped so that view() and confirm() act on them.
        mActivity = none;
        waitScanEnd();
        confirm("secret12");
        assertEquals("蓝牙地址为空，请选择！", ShadowToast.getTextOfLatestToast());

        mActivity = noWifi;
        confirm("secret12");
        assertEquals("请让手机先连上路由器！", ShadowToast.getTextOfLatestToast());
    }
}
