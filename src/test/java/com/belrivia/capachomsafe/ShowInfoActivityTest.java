/*
 * Robolectric tests for the monitoring screen. They cover decoding sensor packets of both
 * versions, alarm dialogs with their sound and switches, restarting after bad packets, the no-data
 * message, and back-button and exit handling. Each test stores settings in the "device"
 * preferences through start, builds the activity, then injects packets as hsCapData broadcasts
 * with send or feed. send blocks until the temperature view shows the value carried in the packet,
 * so every assertion after it sees a fully processed packet. Media players are shadowed so alarm
 * sound state can be read from mPlayer, and tearDown destroys the activity unless the test already
 * has.
 */
package com.belrivia.capachomsafe;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.belrivia.espwifidabt.CapacitorApp;
import com.belrivia.espwifidabt.MainActivity;
import com.belrivia.espwifidabt.R;
import com.belrivia.fragment.UrineCheckFragment;
import com.belrivia.service.BluetoothService;
import com.belrivia.service.DaemonService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Collections;
import java.util.Timer;
import java.util.TimerTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowInfoActivityTest {
    private Application mApp;
    private ActivityController<ShowInfoActivity> mController;
    private ShowInfoActivity mActivity;
    private MediaPlayer mPlayer;
    /**
     * Incremented before each feed, so the first packet carries 41, shown as 20.5.
     */
    private int mTemp = 40; // 每包体温字节不同，显示出来即该包已解析

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // These statics are reset here because earlier tests in the same run may have changed
        // them.
        CapacitorApp.SERVER_BASE = "http://127.0.0.1:9";
        CapacitorApp.EngineeringModel = false;
        StaticValues.Version = 2;
        // Every data source reports a 1000 ms duration and no preparation delay, so alarm sounds
        // can play; the create listener keeps the latest player in mPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> mPlayer = player);
    }

    @After
    public void tearDown() {
        if (mController != null) {
            mController.destroy();
        }
    }

    // 先存 "device" 设置 (键, 值 ...)，再打开监测界面
    private void start(Object... settings) {
        // devicecode is always stored; settings must alternate String keys and Integer values, or
        // the casts throw.
        SharedPreferences.Editor edit = mApp.getSharedPreferences("device", 0).edit().putString("devicecode", "wmyb");
        for (int i = 0; i < settings.length; i += 2) {
            edit.putInt((String) settings[i], (Integer) settings[i + 1]);
        }
        edit.commit();
        mController = Robolectric.buildActivity(ShowInfoActivity.class).setup();
        mActivity = mController.get();
        // Drops activities started during setup, so later checks see only what the test triggers.
        shadowOf(mApp).clearNextStartedActivities();
    }

    private void send(byte[] data, String until) {
        // The angle extra is three zero bytes; only data varies between packets.
        mApp.sendBroadcast(new Intent("android.intent.action.hsCapData").putExtra("data", data).putExtra("angle", new byte[3]));
        long deadline = System.currentTimeMillis() + 5000;
        // Idles the main looper and yields to other threads until the temperature text matches,
        // failing after 5 seconds.
        while (!text(R.id.tv_temperature).equals(until)) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
    }

    // Version 2 包: 标志, 电容(低,高), 电量, 体温, 睡姿, 校验
    private void feed(int flag, int cap, int pose) {
        mTemp++;
        // Capacitance is split low byte first, so 600 becomes 88, 2, and battery stays at 87. The
        // expected text is mTemp / 2 with ".5" for odd values: 41 gives "20.5" and 42 gives
        // "21.0".
        send(new byte[] {(byte) flag, (byte) cap, (byte) (cap >> 8), 87, (byte) mTemp, (byte) pose, 0}, mTemp / 2 + "." + mTemp % 2 * 5);
    }

    private String text(int id) {
        return ((TextView) mActivity.findViewById(id)).getText().toString();
    }

    private int image(int id) {
        // Returns the resource id the drawable was created from, to compare with R.mipmap ids.
        return shadowOf(((ImageView) mActivity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog alarm() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Null when no dialog was shown or the latest one has been dismissed.
        return d != null && d.isShowing() ? d : null;
    }

    private void assertAlarm(String name, int button) {
        // Checks the title and that the sound is playing, presses the given button, then checks
        // that the dialog and the sound have both stopped.
        assertEquals(name, ((TextView) alarm().findViewById(R.id.tv_name)).getText().toString());
        assertTrue(mPlayer.isPlaying());
        alarm().findViewById(button).performClick();
        assertNull(alarm());
        assertFalse(mPlayer.isPlaying());
    }

    @Test
    public void version2PacketShowsHumidityVolumeBatteryTemperatureAndPosture() {
        start("CCfactor", 2);
        click(R.id.show_info_rel_sleep);
        click(R.id.show_info_rel_setting);
        // Capacitance 220 with CCfactor 2 should give humidity level 4 and 63 ml; battery byte 87
        // shows 70%, and posture 0x04 shows supine.
        feed(1, 220, 0x04); // 体温 20.5 已显示
        assertEquals(R.mipmap.humidity_4, image(R.id.iv_humidity));
        assertEquals("尿量：63ml", text(R.id.btn_measure));
        assertEquals("70%", text(R.id.tv_battery));
        assertEquals("仰卧", text(R.id.tv_pituring));
        assertEquals(R.mipmap.img_message_53x, image(R.id.iv_posture1));
        // 正好落在表上的电容值也要换算出尿量，不能留着上一包的值
        feed(1, 200, 0x04);
        assertEquals(R.mipmap.humidity_5, image(R.id.iv_humidity));
        assertEquals("尿量：70ml", text(R.id.btn_measure));
    }

    @Test
    public void version1PacketTakesItsOwnBytePositions() {
        // Static; setUp sets it back to 2 for the next test.
        StaticValues.Version = 1;
        start("CCfactor", 2);
        click(R.id.show_info_rel_sleep);
        click(R.id.show_info_rel_setting);
        // 标志, 电量(低,高), 电容(低,高), 睡姿(低,高), 体温
        send(new byte[] {1, (byte) 900, 900 >> 8, (byte) 220, 0, 5, 0, 16}, "31.0");
        assertEquals("尿量：63ml", text(R.id.btn_measure));
        assertEquals("趴睡", text(R.id.tv_pituring));
        assertEquals("96%", text(R.id.tv_battery));
    }

    @Test
    public void urineAlarmOverLevelSnoozesAndSwitchesOff() {
        // Humidity alarm on with threshold setting 2, which the inline comments treat as 50%.
        start("CCfactor", 2, "sw_humidity", 1, "val_humidity", 2);
        feed(1, 220, 0); // 40% < 50%
        assertNull(alarm());
        feed(1, 200, 0); // 50%
        // 稍后提醒: 告诉传感器延时，延时内不再提醒
        assertAlarm("尿湿提醒", R.id.ok_btn_time);
        // Takes the last AdverData broadcast, the one sent by the snooze button; get fails if none
        // was sent.
        Intent adver = shadowOf(mApp).getBroadcastIntents().stream()
                .filter(i -> "android.intent.action.hsBluetoothAdverData".equals(i.getAction())).reduce((a, b) -> b).get();
        assertEquals(ShowInfoActivity.DELAY, adver.getByteArrayExtra("AdverData")[1]);
        feed(1, 200, 0);
        assertNull(alarm());
        mActivity.isHumidityAlarmArmed = true; // 延时线程睡 2 分钟后做的就是这一步
        feed(1, 200, 0);
        // 确定: 关闭该提醒并保存
        assertAlarm("尿湿提醒", R.id.ok_btn_ok);
        // 确定 saves sw_humidity as 0, so later wet packets raise no alarm.
        assertEquals(0, mApp.getSharedPreferences("device", 0).getInt("sw_humidity", -1));
        feed(1, 200, 0);
        assertNull(alarm());
    }

    @Test
    public void urineAlarmClosesItselfWhenDryAgain() {
        start("CCfactor", 2, "sw_humidity", 1, "val_humidity", 2);
        feed(1, 200, 0); // 50%
        assertTrue(alarm() != null);
        feed(1, 220, 0); // 40%
        // Five seconds of looper time let the screen close the open alarm after the dry packet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertNull(alarm());
        // 界面还没建好的尿湿页收到电容值
        new UrineCheckFragment().setVoltage(600);
    }

    @Test
    public void quiltFaceDownAndFallAlarmsFollowTheirSwitches() {
        // Kick-quilt threshold of 30 degrees, while fed temperatures stay near 20 to 22, so only
        // the switches decide.
        start("sw_kick_quilt", 1, "val_temperature", 30, "sw_face_down_sleep", 1, "sw_fall_down", 1);
        feed(1, 600, 0); // 20.5° < 30°
        assertAlarm("踢被提醒", R.id.ok_btn_ok);
        feed(1, 600, 0x01);
        assertAlarm("趴睡窒息危险", R.id.ok_btn_ok);
        // After 确定, the same posture raises no new dialog.
        feed(1, 600, 0x01);
        assertNull(alarm());
        // Posture 0x10 raises the fall alarm, answered with snooze.
        feed(1, 600, 0x10);
        assertAlarm("起身跌落危险", R.id.ok_btn_time);
    }

    @Test
    public void badPacketsInARowRebootAndSilenceShowsNoDataMessage() {
        start();
        // i == 10 is the one good packet and resets the run, so the relaunch follows only the bad
        // packets i = 11..21; the check at the top of each round proves none came earlier.
        for (int i = 0; i < 22; i++) {
            // 10 个错包, 1 个好包, 再 11 个错包才重启
            assertNull(shadowOf(mApp).getNextStartedActivity());
            feed(i == 10 ? 1 : 2, 600, 0);
        }
        assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        // The reboot flag is set on the application along with the relaunch.
        assertTrue(((CapacitorApp) mApp).isRebootFlag());
        // No packets arrive after the loop: at 59 seconds of silence there is no no-data toast,
        // and at 60 there is.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertFalse(ShadowToast.getTextOfLatestToast().toString().contains("没有接收到"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ShadowToast.getTextOfLatestToast().toString().contains("没有接收到"));
    }

    @Test
    public void backReturnsFromHelpElseAsksBeforeExit() throws InterruptedException {
        start();
        click(R.id.show_info_rel_setting);
        click(R.id.linelay_help);
        assertTrue(mActivity.findViewById(R.id.iv_helpdoc).isShown());
        // The first back leaves help for the settings view.
        mActivity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(mActivity.findViewById(R.id.tv_version).isShown());
        assertFalse(mActivity.findViewById(R.id.iv_helpdoc).isShown());
        // 退出对话框: 返回保留，退出停服务并记下
        mActivity.onBackPressed();
        // btn_back only closes the dialog, and no service is stopped.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_back).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(mApp).getNextStoppedService());
        mActivity.onBackPressed();
        // 守护服务还在: 等它停下时界面不卡住
        ActivityManager.RunningServiceInfo daemon = new ActivityManager.RunningServiceInfo();
        daemon.service = new ComponentName(mApp, DaemonService.class);
        // DaemonService is reported running, and a Timer thread reports it gone after 2 seconds.
        ShadowActivityManager am = shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE));
        am.setServices(Collections.singletonList(daemon));
        new Timer().schedule(new TimerTask() {
            public void run() {
                am.setServices(Collections.emptyList());
            }
        }, 2000);
        long clicked = System.currentTimeMillis();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_close_app).performClick();
        // Closing must return within a second even though the daemon stays listed for two.
        assertTrue(System.currentTimeMillis() - clicked < 1000);
        mController = null; // 退出时界面自己调了 onDestroy
        assertEquals(BluetoothService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        // Exit records mAppExitCheck = 1 in capConfig.
        assertEquals(1, mApp.getSharedPreferences("capConfig", 0).getInt("mAppExitCheck", -1));
        // The hsCapData receiver has to be unregistered within waitFor's 5 seconds, which outlasts
        // the timer's 2.
        BabyMainActivityTest.waitFor(() -> shadowOf(mApp).getReceiversForIntent(new Intent("android.intent.action.hsCapData")).isEmpty());
    }
}
