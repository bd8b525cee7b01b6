/*
 * Robolectric tests for WifiService working against a local MakerServerStandIn. They cover three
 * flows: the service polls the server for reports about one serial number and ShowInfoActivity
 * shows them; changed settings are posted back to the server; and the activity uploads log files.
 * setUp starts a server, puts the app in Wi-Fi mode with a fixed serial and phone id, stores
 * settings, and reports ShowInfoActivity as the top activity. Each new server becomes
 * CapacitorApp.SERVER_BASE, so the app talks to the newest one, while report and commands address
 * the first. Background threads run for real, so waits poll while advancing the main looper.
 */
package com.belrivia.service;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.belrivia.capachomsafe.ShowInfoActivity;
import com.belrivia.capachomsafe.StaticValues;
import com.belrivia.espwifidabt.CapacitorApp;
import com.belrivia.espwifidabt.R;
import com.belrivia.stubs.MakerServerStandIn;
import com.wh.util.PathUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WifiServiceTest {

    private static final String SERIAL = "5CCF7F0A1B2C";
    private static final String PHONE_ID = "0123456789ABCDEF";

    @Rule
    public TemporaryFolder mTmp = new TemporaryFolder();

    /**
     * Servers in start order, with index 0 the one setUp starts; tearDown stops them all.
     */
    private final List<MakerServerStandIn> mServers = new ArrayList<>();
    /**
     * Every activity built is kept here so tearDown can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<ShowInfoActivity>> mActivities = new ArrayList<>();
    /**
     * Stays null in tests that never start the service, which tearDown checks for.
     */
    private ServiceController<WifiService> mService;
    private CapacitorApp mApp;

    @Before
    public void setUp() throws Exception {
        // Started first, so SERVER_BASE already points at it when the activity and service are
        // built.
        server(mTmp.newFolder());
        mApp = (CapacitorApp) RuntimeEnvironment.getApplication();
        mApp.setWifiCommunication(true);
        mApp.setmSerialNumber(SERIAL);
        mApp.setPhoneIdCode(PHONE_ID);
        StaticValues.Version = 2;
        // 保存的设置，其余为 0 (尿布 NB)
        mApp.getSharedPreferences("device", 0).edit().putString("devicecode", "wmyb").putInt("sw_humidity", 1)
                .putInt("val_humidity", 3).putInt("sw_kick_quilt", 1).putInt("val_temperature", 30)
                .putInt("val_rolling_time", 4).putInt("sw_fall_down", 1).commit();
        // ShowInfoActivity 在前台
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(mApp, ShowInfoActivity.class);
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(task));
    }

    @After
    public void tearDown() {
        if (mService != null) {
            mService.destroy();
        }
        mActivities.forEach(a -> a.pause().stop().destroy());
        mServers.forEach(MakerServerStandIn::stop);
    }

    @Test
    public void pollsTheServerAndShowsEachNewReport() throws Exception {
        ShowInfoActivity activity = startScreenAndService();
        // Switches to the sleep tab first; screen() reads views on it below.
        activity.findViewById(R.id.show_info_rel_sleep).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String ml = activity.getString(R.string.humidity_number);
        long now = System.currentTimeMillis();
        // Worked through: wetData 300, temperature 73 and posture 0x04 must show humidity_3, 33
        // ml, 36.5 and baby_lie. The next record (160, 74, 0x08) must show humidity_6, 65 ml, 37.0
        // and baby_left_lie, and its datetime of now + 1 makes it newer.
        report(record(300, 73, 0x04, now));
        String first = R.mipmap.humidity_3 + " " + ml + "33ml 36.5 " + activity.getString(R.string.baby_lie);
        waitFor(() -> screen(activity).equals(first));
        report(record(160, 74, 0x08, now + 1));
        String second = R.mipmap.humidity_6 + " " + ml + "65ml 37.0 " + activity.getString(R.string.baby_left_lie);
        waitFor(() -> screen(activity).equals(second));

        // 超过 4 分钟的记录与重复的记录都不处理
        waitPolled(report(record(250, 80, 0x02, now - 10 * 60 * 1000)), "Time is out of date");
        // This record carries the second record's datetime but different values, and it is still
        // reported as the same data, so those differing values don't make it new.
        waitPolled(report(record(250, 80, 0x02, now + 1)), "The data got is same");
        // The pause and idle give any late update the chance to show; the screen must still show
        // the second record.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(second, screen(activity));
    }

    @Test
    public void changedSettingIsPostedToTheServer() throws Exception {
        SeekBar volume = startScreenAndService().findViewById(R.id.seekbar_volume);
        // Waits for the service to broadcast hsWifiAdr before the slider is moved.
        waitFor(() -> shadowOf(mApp).getBroadcastIntents().stream()
                .anyMatch(i -> "android.intent.action.hsWifiAdr".equals(i.getAction())));
        shadowOf(Looper.getMainLooper()).idle();
        volume.setProgress(7);
        shadowOf(volume).getOnSeekBarChangeListener().onStopTrackingTouch(volume);
        // The server keeps the posted commands per serial; the first one is compared as JSON text.
        waitFor(() -> !mServers.get(0).commands(SERIAL).isEmpty());
        // Expected body: pantscodenumber 0, the values stored in setUp, 0 for the switches that
        // were not stored, and volume 7 from the slider.
        JSONObject expected = new JSONObject("{phoneidcode:'" + PHONE_ID + "',serialnumber:'" + SERIAL
                + "',pantscodenumber:0,urinewetremind:1,urinewetdata:3,kickquiltsw:1,temperature:30,"
                + "wakeupremind:0,frequencyofmotion:4,fallsleepremind:0,wakeupfall:1,volume:7}");
        assertEquals(expected.toString(), mServers.get(0).commands(SERIAL).get(0).toString());
    }

    @Test
    public void uploadLogEmptiesTheFolderOnlyWhenAllFilesAreStored() throws Exception {
        File[] logs = writeLogs();
        // Building the activity is enough to start the upload; the wait ends when both files are
        // gone.
        mActivities.add(Robolectric.buildActivity(ShowInfoActivity.class).setup());
        waitFor(() -> !logs[0].exists() && !logs[1].exists());
        // Uploads are kept per phone id, keyed by file name, with the file's contents as value.
        Map<String, String> stored = mServers.get(0).uploads(PHONE_ID);
        assertEquals("E/x: crash-1.txt", stored.get("crash-1.txt"));
        assertEquals("E/x: err-2.txt", stored.get("err-2.txt"));

        // 服务器存不下文件 (errorCount 不为 0) 时日志保留
        server(new File(mTmp.newFile(), "upload"));
        // Rewrites the same two paths, so logs still refers to these files.
        writeLogs();
        mActivities.add(Robolectric.buildActivity(ShowInfoActivity.class).setup());
        // A fixed 2 s wait, since nothing gets deleted and so there is no event to wait for.
        Thread.sleep(2000);
        assertTrue(logs[0].exists() && logs[1].exists());
    }

    private void server(File uploadDir) throws Exception {
        MakerServerStandIn server = new MakerServerStandIn(0, uploadDir, mTmp.newFolder());
        server.start();
        mServers.add(server);
        CapacitorApp.SERVER_BASE = server.getBaseUrl();
    }

    // 日志目录中的两个文件
    private static File[] writeLogs() throws Exception {
        // A fixed location under external storage, so every call writes the same two paths.
        File dir = new File(PathUtils.getExtStoragePath() + "/belrivia");
        dir.mkdirs();
        File[] files = {new File(dir, "crash-1.txt"), new File(dir, "err-2.txt")};
        for (File file : files) {
            Files.write(file.toPath(), ("E/x: " + file.getName()).getBytes("UTF-8"));
        }
        return files;
    }

    // 打开 Wi-Fi 模式的主界面，再启动它请求的 WifiService
    private ShowInfoActivity startScreenAndService() {
        ActivityController<ShowInfoActivity> controller = Robolectric.buildActivity(ShowInfoActivity.class).setup();
        mActivities.add(controller);
        // The service is built from the intent ShowInfoActivity asked to start, and its command
        // runs once; idle then runs the work posted during startup.
        Intent started = shadowOf(mApp).getNextStartedService();
        assertEquals(WifiService.class.getName(), started.getComponent().getClassName());
        mService = Robolectric.buildService(WifiService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    private JSONObject report(JSONObject record) {
        // Puts the record on the first server under SERIAL; returning it lets waitPolled search
        // the log for its JSON.
        mServers.get(0).report(SERIAL, record);
        return record;
    }

    /**
     * Fixed values apart from the four arguments; datetime is epoch milliseconds, so now minus ten
     * minutes serves as the stale case.
     */
    private static JSONObject record(int wet, int temperature, int posture, long datetime) throws Exception {
        return new JSONObject().put("serialnumber", SERIAL).put("devicename", "LN-200c").put("wetData", wet)
                .put("accX", 10).put("accY", 20).put("accZ", 30).put("buckle", 1).put("batteryVoltage", 90)
                .put("temperature", temperature).put("sleepPosture", posture).put("staticFlag", 0)
                .put("datetime", datetime);
    }

    // 湿度图、尿量、体温、睡姿
    private static String screen(ShowInfoActivity activity) {
        // The image is compared by the resource id it was created from, followed by the three
        // texts joined with spaces, matching the strings the first test builds.
        return shadowOf(((ImageView) activity.findViewById(R.id.iv_humidity)).getDrawable()).getCreatedFromResId()
                + " " + ((TextView) activity.findViewById(R.id.btn_measure)).getText()
                + " " + ((TextView) activity.findViewById(R.id.tv_temperature)).getText()
                + " " + ((TextView) activity.findViewById(R.id.tv_pituring)).getText();
    }

    // 等服务取到这条记录并记下处理结果
    private static void waitPolled(JSONObject record, String verdict) throws InterruptedException {
        // Finds the first log entry whose text equals the record's JSON, then looks from there on
        // for a line that starts with the verdict; returns false until both appear.
        waitFor(() -> {
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(WifiService.TAG);
            for (int i = 0; i < logs.size(); i++) {
                if (logs.get(i).msg.equals(record.toString())) {
                    return logs.subList(i, logs.size()).stream().anyMatch(l -> l.msg.startsWith(verdict));
                }
            }
            return false;
        });
    }

    // 后台线程真实运行：空转主线程直到条件成立，最多 8 秒
    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // idleFor(100 ms) advances the simulated clock, so delayed main-thread work comes due, and
        // the 20 ms sleep gives real threads time; the 8 s deadline is measured in wall-clock
        // time.
        long deadline = System.currentTimeMillis() + 8000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }
}
