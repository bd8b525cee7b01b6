package com.belrivia.capachomsafe;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ListView;

import com.belrivia.data.DeviceManager;
import com.belrivia.espwifidabt.CapacitorApp;
import com.belrivia.espwifidabt.MainActivity;
import com.belrivia.espwifidabt.R;
import com.belrivia.stubs.MakerServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BabyMainActivityTest {
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private CapacitorApp mApp;
    private MakerServerStandIn mServer;

    @Before
    public void setUp() throws Exception {
        mApp = (CapacitorApp) RuntimeEnvironment.getApplication();
        mServer = prepare(mTmp);
    }

    // 手机有 BLE，单例与静态值重置，ShowInfoActivity 上传日志到替身服务器
    public static MakerServerStandIn prepare(TemporaryFolder tmp) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Nulling the singleton fields forces fresh instances, since static fields can keep values
        // from an earlier test.
        ReflectionHelpers.setStaticField(HolloBluetooth.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DeviceManager.class, "mDeviceManager", null);
        StaticValues.Version = 2;
        // Both folders are created under the rule's temporary root; the base URL is read only
        // after start.
        MakerServerStandIn server = new MakerServerStandIn(0, tmp.newFolder(), tmp.newFolder());
        server.start();
        // Static, so it stays in effect until reassigned; ShowInfoActivityTest sets it again in
        // its own setUp.
        CapacitorApp.SERVER_BASE = server.getBaseUrl();
        return server;
    }

    // 有期限地等待，期间运行主线程
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // The condition runs before the deadline check, so it is evaluated at least once and its
        // last value decides the assertion.
        long deadline = System.currentTimeMillis() + 5000;
        boolean ok;
        while (!(ok = done.getAsBoolean()) && System.currentTimeMillis() < deadline) {
            // Idling runs queued main-thread work such as delivered broadcasts, and the sleep
            // gives background threads time between checks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(ok);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    // 传感器的广播记录 (StaticValues 的格式)：angle 在 8..10，data 从 11 起
    public static byte[] sensorRecord(byte[] angle, byte[] data) {
        // 31 bytes: a fixed 8-byte header, angle at 8..10, data from 11, two fixed bytes at 22 and
        // 23, and a 7-character device name at 24..30. Data longer than 11 bytes is overwritten
        // from index 22 on, and more than 20 bytes throws.
        byte[] r = new byte[31];
        System.arraycopy(new byte[] {2, 1, 6, 18, (byte) 0xFF, 'L', 'N', 'T'}, 0, r, 0, 8);
        System.arraycopy(angle, 0, r, 8, 3);
        System.arraycopy(data, 0, r, 11, data.length);
        r[22] = 8;
        r[23] = 9;
        System.arraycopy("LN-200c".getBytes(), 0, r, 24, 7);
        return r;
    }

    public static void scan(String address, byte[] record) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Delivers the record to the one LE scan callback the activity registered, with signal
        // strength -40.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(adapter.getRemoteDevice(address), -40, record);
    }

    /**
     * Checks the intent targets ShowInfoActivity and carries the expected name and address extras.
     */
    private static void assertOpens(Intent intent, String name, String address) {
        assertEquals(ShowInfoActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(name, intent.getStringExtra(ShowInfoActivity.EXTRAS_DEVICE_NAME));
        assertEquals(address, intent.getStringExtra(ShowInfoActivity.EXTRAS_DEVICE_ADDRESS));
    }

    @Test
    public void listsScannedSensorsAndPickOpensShowInfoWhichSavesIt() {
        // setup takes the activity through create, start and resume, so its scan callback is
        // registered before scan is called.
        BabyMainActivity activity = Robolectric.buildActivity(BabyMainActivity.class).setup().get();
        byte[] rec = sensorRecord(new byte[3], new byte[] {1, 0, 2, 60, 73, 0, 0});
        // Only this address gets a name on the system side; the other listed device has none.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55")).setName("Baby A");
        scan("00:11:22:33:44:55", rec);
        // The same address scanned twice still yields one row.
        scan("00:11:22:33:44:55", rec);
        // 其它设备的记录、过短的记录不列出
        byte[] other = rec.clone();
        // Only byte 7 of the header differs, which is enough for the record to be left out.
        other[7] = 'X';
        scan("00:11:22:33:44:77", other);
        // Dropping the last byte leaves 30 bytes, which the screen does not list.
        scan("00:11:22:33:44:88", Arrays.copyOf(rec, 30));
        scan("00:11:22:33:44:66", rec);
        // Idle so that list updates posted to the main thread are applied before counting.
        shadowOf(Looper.getMainLooper()).idle();

        ListView list = (ListView) activity.findViewById(R.id.lv_devices);
        // Two rows remain, the ...55 and ...66 devices.
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Baby A\n00:11:22:33:44:55", list.getAdapter().getItem(0));
        // 系统不知道名字时用记录里的设备名
        list.performItemClick(null, 1, 1);
        Intent show = shadowOf(activity).getNextStartedActivity();
        assertOpens(show, "LN-200c", "00:11:22:33:44:66");
        // Picking stores the address in StaticValues.deviceAddress and finishes the pick screen.
        assertEquals("00:11:22:33:44:66", StaticValues.deviceAddress);
        assertTrue(activity.isFinishing());

        // Opening ShowInfoActivity with the started intent saves the device, and loadConfig reads
        // it back.
        Robolectric.buildActivity(ShowInfoActivity.class, show).setup();
        mApp.loadConfig();
        assertEquals("LN-200c", mApp.getmDeviceName());
        assertEquals("00:11:22:33:44:66", mApp.getmDeviceAddress());
    }

    // 软件重启: 新进程从保存的配置开始，直接回到保存的传感器
    private void assertComesBackToSavedSensor(Intent relaunch) {
        assertEquals(MainActivity.class.getName(), relaunch.getComponent().getClassName());
        // Clearing the in-memory name and reboot flag before loadConfig makes the checks depend
        // only on what was persisted, as in a fresh process.
        mApp.setmDeviceName("");
        mApp.setRebootFlag(false);
        mApp.loadConfig();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, relaunch).setup().get();
        // MainActivity routes to BabyMainActivity, which has to skip the list and open the saved
        // sensor at once.
        BabyMainActivity baby = Robolectric.buildActivity(BabyMainActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        assertOpens(shadowOf(baby).getNextStartedActivity(), "Baby A", "00:11:22:33:44:55");
        assertTrue(baby.isFinishing());
        // 下次正常启动又列出传感器
        assertFalse(mApp.isRebootFlag());
    }

    @Test
    public void softRebootComesBackStraightToSavedSensor() throws InterruptedException {
        // Opening the monitor screen for Baby A saves it as the current sensor.
        Intent show = new Intent(mApp, ShowInfoActivity.class)
                .putExtra(ShowInfoActivity.EXTRAS_DEVICE_NAME, "Baby A")
                .putExtra(ShowInfoActivity.EXTRAS_DEVICE_ADDRESS, "00:11:22:33:44:55");
        Robolectric.buildActivity(ShowInfoActivity.class, show).setup();
        // A control broadcast with msgType 17 triggers the soft restart that is checked next.
        mApp.sendBroadcast(new Intent("android.intent.action.hsControlCmdFromShow").putExtra("msgType", 17));
        shadowOf(Looper.getMainLooper()).idle();
        assertComesBackToSavedSensor(shadowOf(mApp).getNextStartedActivity());

        // 收到 10 次以上的错误数据也软件重启
        shadowOf(mApp).clearNextStartedActivities();
        // A one-element array lets the lambda hand the intent out.
        Intent[] relaunch = new Intent[1];
        waitFor(() -> {
            // Flag byte 2 marks a bad packet; one is sent per poll until more than 10 in a row
            // cause a relaunch within waitFor's 5 seconds.
            mApp.sendBroadcast(new Intent("android.intent.action.hsCapData")
                    .putExtra("data", new byte[] {2, 0, 0, 0, 0, 0, 0}).putExtra("angle", new byte[3]));
            relaunch[0] = shadowOf(mApp).getNextStartedActivity();
            return relaunch[0] != null;
        });
        assertComesBackToSavedSensor(relaunch[0]);
    }
}
