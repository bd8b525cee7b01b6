package com.belrivia.service;

import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrivia.capachomsafe.ShowInfoActivity;
import com.belrivia.espwifidabt.CapacitorApp;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.belrivia.capachomsafe.BabyMainActivityTest.prepare;
import static com.belrivia.capachomsafe.BabyMainActivityTest.scan;
import static com.belrivia.capachomsafe.BabyMainActivityTest.sensorRecord;
import static com.belrivia.capachomsafe.BabyMainActivityTest.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private static final String ADDR = "00:11:22:33:44:55";
    // data: 有效, 电容 480, 电量, 体温 73/2, 体位 0, 校验
    private static final byte[] DATA = {1, (byte) 0xE0, 1, 60, 73, 0, 0};
    /**
     * Changing the first value to 90 and back is what the wake-up test sends as two rolls.
     */
    private static final byte[] ANGLE = {10, 20, 30};
    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();
    private CapacitorApp mApp;
    private MakerServerStandIn mServer;
    private ServiceController<BluetoothService> mService;

    @Before
    public void setUp() throws Exception {
        mApp = (CapacitorApp) RuntimeEnvironment.getApplication();
        mServer = prepare(mTmp);
    }

    @After
    public void tearDown() {
        // Null when a test failed before startMonitoring built the service.
        if (mService != null) {
            mService.destroy();
        }
        mServer.stop();
    }

    // 前台的 Activity
    private void setTop(String activity) {
        // Only topActivity is filled in, and the list holds just this one task.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(mApp, activity);
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
    }

    /**
     * Collects every broadcast so far with the given action, oldest first.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> list = new ArrayList<>();
        for (Intent it : shadowOf(mApp).getBroadcastIntents()) {
            if (action.equals(it.getAction())) {
                list.add(it);
            }
        }
        return list;
    }

    private int capData() {
        return broadcasts("android.intent.action.hsCapData").size();
    }

    // 选中的传感器在 ShowInfoActivity 前台显示，它启动的 BluetoothService 问到地址后记录变成 hsCapData
    private ShowInfoActivity startMonitoring() throws InterruptedException {
        setTop(ShowInfoActivity.class.getName());
        Intent show = new Intent(mApp, ShowInfoActivity.class)
                .putExtra(ShowInfoActivity.EXTRAS_DEVICE_NAME, "LN-200c")
                .putExtra(ShowInfoActivity.EXTRAS_DEVICE_ADDRESS, ADDR);
        ShowInfoActivity activity = Robolectric.buildActivity(ShowInfoActivity.class, show).setup().get();
        // The service is built from the very intent the activity asked to start, so whatever the
        // activity put into it reaches onStartCommand.
        Intent service = shadowOf(mApp).getNextStartedService();
        assertEquals(BluetoothService.class.getName(), service.getComponent().getClassName());
        mService = Robolectric.buildService(BluetoothService.class, service).create().startCommand(0, 1);
        // A record is resent on every poll until the first hsCapData appears, so the wait doesn't
        // depend on when the service starts accepting records.
        waitFor(() -> {
            scan(ADDR, sensorRecord(ANGLE, DATA));
            return capData() > 0;
        });
        return activity;
    }

    @Test
    public void recordOfPickedSensorIsShownOthersChangeNothing() throws Exception {
        ShowInfoActivity activity = startMonitoring();
        Intent packet = broadcasts("android.intent.action.hsCapData").get(0);
        // The broadcast carries the record's data and angle bytes unchanged.
        assertArrayEquals(DATA, packet.getByteArrayExtra("data"));
        assertArrayEquals(ANGLE, packet.getByteArrayExtra("angle"));
        TextView temperature = (TextView) activity.findViewById(R.id.tv_temperature);
        waitFor(() -> "36.5".contentEquals(temperature.getText()));

        int count = capData();
        // The first address differs from ADDR only in its last octet. The second keeps ADDR but is
        // cut to 30 bytes. Neither may add a broadcast.
        scan("00:11:22:33:44:66", sensorRecord(ANGLE, DATA));
        scan(ADDR, Arrays.copyOf(sensorRecord(ANGLE, DATA), 30));
        assertEquals(count, capData());
    }

    @Test
    public void settingsChangeIsAdvertisedTenTimesAt500ms() throws Exception {
        ShowInfoActivity activity = startMonitoring();
        SeekBar volume = (SeekBar) activity.findViewById(R.id.seekbar_volume);
        // Progress 7 must land at index 10 of the advertisement, the same position the settings
        // test checks.
        volume.setProgress(7);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> adver = broadcasts("android.intent.action.hsBluetoothAdverData");
        byte[] sent = adver.get(adver.size() - 1).getByteArrayExtra("AdverData");
        assertEquals(7, sent[10]);

        ShadowBluetoothLeAdvertiser advertiser = Shadow.extract(BluetoothAdapter.getDefaultAdapter().getBluetoothLeAdvertiser());
        // After 500 ms the advertiser carries the sent bytes as manufacturer data under id 0x4E4C.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertArrayEquals(sent, advertiser.getLastAdvertisingData().getManufacturerSpecificData().get(0x4E4C));
        // At 500 + 4000 = 4500 ms one request is still active. At 5000 ms, ten periods of 500 ms,
        // the count must drop to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4000));
        assertEquals(1, advertiser.getAdvertisementRequestCount());
        // 第 10 次后停止广播
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(0, advertiser.getAdvertisementRequestCount());
    }

    @Test
    public void alarmInBackgroundOpensShowInfo() throws Exception {
        // 用户打开了趴睡报警
        mApp.getSharedPreferences("device", 0).edit().putString("devicecode", "wmyb")
                .putInt("sw_face_down_sleep", 1).commit();
        startMonitoring();
        toBackground();

        // A copy, so DATA stays unchanged for every other record.
        byte[] faceDown = DATA.clone();
        faceDown[5] = 1;
        assertOpensShowInfo(faceDown);
    }

    @Test
    public void rollingOverInBackgroundRaisesWakeUpAlarm() throws Exception {
        mApp.getSharedPreferences("device", 0).edit().putString("devicecode", "wmyb")
                .putInt("sw_wake_up", 1).putInt("val_rolling_time", 2).commit();
        startMonitoring();
        toBackground();
        // 翻身两次: 检查线程被唤醒，置起磨翻身报警
        for (byte[] angle : new byte[][] {ANGLE, {90, 20, 30}, ANGLE}) {
            scan(ADDR, sensorRecord(angle, DATA));
            // The 200 ms real-time pause gives the service's own thread time to see each angle
            // change.
            Thread.sleep(200);
        }
        assertOpensShowInfo(DATA);
    }

    private void toBackground() throws InterruptedException {
        // "home" is only a component name other than ShowInfoActivity.
        setTop("home");
        // 服务发现画面不在前台后，记录不再变成 hsCapData
        waitFor(() -> {
            // Finished once a record no longer raises the count.
            int count = capData();
            scan(ADDR, sensorRecord(ANGLE, DATA));
            return capData() == count;
        });
        // Starts made while the screen was in front are cleared, so assertOpensShowInfo sees only
        // a start caused by the alarm.
        shadowOf(mApp).clearNextStartedActivities();
    }

    private void assertOpensShowInfo(byte[] data) throws InterruptedException {
        // A one-element array lets the lambda hand the found intent back, since a lambda can't
        // assign a local variable.
        Intent[] start = new Intent[1];
        waitFor(() -> {
            scan(ADDR, sensorRecord(ANGLE, data));
            start[0] = shadowOf(mApp).getNextStartedActivity();
            return start[0] != null;
        });
        assertEquals(ShowInfoActivity.class.getName(), start[0].getComponent().getClassName());
        // FLAG_ACTIVITY_NEW_TASK is required when an activity is started from a service context
        // rather than an activity.
        assertTrue((start[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
