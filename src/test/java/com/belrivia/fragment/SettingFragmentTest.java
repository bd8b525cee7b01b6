/*
 * Robolectric tests for the settings page inside ShowInfoActivity. open builds the activity and
 * clicks the settings tab. Each control is then clicked or dragged, and the test reads two
 * results: the value saved in the "device" preferences, and the last advertisement byte array
 * broadcast for the current mode, Bluetooth or Wi-Fi. The static app fields assigned in setUp
 * (server base, engineering flag, version) carry across tests, so each test starts from the same
 * values.
 */
package com.belrivia.fragment;

import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;

import com.belrivia.capachomsafe.ShowInfoActivity;
import com.belrivia.capachomsafe.StaticValues;
import com.belrivia.espwifidabt.CapacitorApp;
import com.belrivia.espwifidabt.MainActivity;
import com.belrivia.espwifidabt.NetManageActivity;
import com.belrivia.espwifidabt.R;
import com.belrivia.service.WifiService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {
    private Application mApp;
    private ActivityController<ShowInfoActivity> mController;
    private ShowInfoActivity mActivity;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        CapacitorApp.SERVER_BASE = "http://127.0.0.1:9";
        CapacitorApp.EngineeringModel = false;
        StaticValues.Version = 2;
        // 存一份全为 0 的设置，DeviceManager 单例从它读起
        mApp.getSharedPreferences("device", 0).edit().putString("devicecode", "wmyb").commit();
    }

    @After
    public void tearDown() {
        // mController is set only by open, and every test calls open first.
        mController.destroy();
    }

    // 打开监测界面并切到设置页
    private void open(boolean wifi) {
        ((CapacitorApp) mApp).setWifiCommunication(wifi);
        // setup runs create, start, resume and visible, so the page takes clicks right away.
        mController = Robolectric.buildActivity(ShowInfoActivity.class).setup();
        mActivity = mController.get();
        click(R.id.show_info_rel_setting);
    }

    private void click(int id) {
        mActivity.findViewById(id).performClick();
        // Runs the work the click posted to the main looper before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Keeps the newest matching broadcast and returns its AdverData extra; get() throws
     * NoSuchElementException when none matched.
     */
    private byte[] lastAdver(String action) {
        return shadowOf(mApp).getBroadcastIntents().stream().filter(i -> action.equals(i.getAction()))
                .reduce((a, b) -> b).get().getByteArrayExtra("AdverData");
    }

    @Test
    public void eachControlIsSavedAndSentAtItsByte() {
        open(false);
        // 控件, 拖到的进度 (-1 为点击), 广播字节位置, 值, 保存的键
        Object[][] controls = {
                {R.id.rel_humidity_75, -1, 2, 3, "val_humidity"},
                {R.id.sw_humidity, -1, 1, 1, "sw_humidity"},
                {R.id.sw_kick_quilt, -1, 4, 1, "sw_kick_quilt"},
                {R.id.sw_wake_up, -1, 6, 1, "sw_wake_up"},
                {R.id.val_temperature, 8, 5, 28, "val_temperature"},
                {R.id.val_rolling_time, 2, 7, 5, "val_rolling_time"},
                {R.id.rel_code_xl, -1, 0, 4, "CCfactor"},
                {R.id.rel_code_l, -1, 0, 3, "CCfactor"},
                {R.id.rel_code_m, -1, 0, 2, "CCfactor"},
                {R.id.rel_code_s, -1, 0, 1, "CCfactor"},
                {R.id.rel_code_nb, -1, 0, 0, "CCfactor"},
                {R.id.btn_danger_asphyxiation, -1, 8, 1, "sw_face_down_sleep"},
                {R.id.btn_danger_asphyxiation, -1, 8, 0, "sw_face_down_sleep"},
                {R.id.btn_up_asphyxiation, -1, 9, 1, "sw_fall_down"},
                {R.id.seekbar_volume, 7, 10, 7, "val_volume"},
        };
        // Rows run in order, so the two btn_danger_asphyxiation rows toggle the same setting to 1
        // and then back to 0. Broadcasts are cleared each time so that lastAdver sees only this
        // control's broadcast. Calling onStopTrackingTouch by hand stands in for the end of a
        // drag. For example, progress 8 on val_temperature must appear as 28 at byte 5, progress 2
        // on val_rolling_time as 5 at byte 7, and volume 7 as 7 at byte 10.
        for (Object[] c : controls) {
            shadowOf(mApp).clearBroadcastIntents();
            if ((Integer) c[1] < 0) {
                click((Integer) c[0]);
            } else {
                SeekBar bar = mActivity.findViewById((Integer) c[0]);
                bar.setProgress((Integer) c[1]);
                shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
            }
            // The row's key doubles as the failure message; the expected int is narrowed to a byte
            // to compare with one array element.
            assertEquals((String) c[4], ((Integer) c[3]).byteValue(), lastAdver("android.intent.action.hsBluetoothAdverData")[(Integer) c[2]]);
            // A default of -1 makes a missing key fail even where 0 is expected.
            assertEquals(c[3], mApp.getSharedPreferences("device", 0).getInt((String) c[4], -1));
        }
        assertTrue(mActivity.findViewById(R.id.iv3_back).isShown());
        assertFalse(mActivity.findViewById(R.id.iv4_back).isShown());
    }

    @Test
    public void openingSettingsKeepsStoredSwitchValues() {
        // 2 是“稍后提醒”时存的开
        mApp.getSharedPreferences("device", 0).edit().putInt("sw_humidity", 2).commit();
        open(false);
        // A stored 2 shows the switch as on, and the second check shows that opening the page does
        // not rewrite it to 1.
        assertTrue(((CompoundButton) mActivity.findViewById(R.id.sw_humidity)).isChecked());
        assertEquals(2, mApp.getSharedPreferences("device", 0).getInt("sw_humidity", -1));
    }

    @Test
    public void wifiModeSetupOpensNetManageAndModeSwitchRelaunches() {
        open(true);
        assertTrue(mActivity.findViewById(R.id.relay_wifi_setup).isShown());
        click(R.id.rel_code_l);
        // In Wi-Fi mode the same code byte goes out on hsWifiAdverData instead: rel_code_l gives 3
        // at index 0, as in the Bluetooth table.
        assertEquals(3, lastAdver("android.intent.action.hsWifiAdverData")[0]);
        click(R.id.btn_wifi_setup);
        assertEquals(NetManageActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        // Each getNextStoppedService call removes one entry, so this empty loop drains the queue
        // until it returns null.
        while (shadowOf(mApp).getNextStoppedService() != null) {
            // Wi-Fi 设置已停过服务，先取走
        }
        click(R.id.btn_wifi_mode);
        // 停的是切换前的 Wi-Fi 服务
        assertEquals(WifiService.class.getName(), shadowOf(mApp).getNextStoppedService().getComponent().getClassName());
        // The default is true, so this passes only if false was actually written.
        assertFalse(mApp.getSharedPreferences("capConfig", 0).getBoolean("isWifiCommunication", true));
        assertEquals(MainActivity.class.getName(), shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void fiveVersionTapsWithinThreeSecondsShowEngineeringPanel() {
        // 开机已过 3 秒 (否则未满的点击记录也算在 3 秒内)，4 下，过 3 秒，再 1 下: 不算
        open(false);
        // idleFor advances the main looper's simulated clock, not real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        for (int i = 0; i < 9; i++) {
            click(R.id.tv_version);
            // Worked through: clicks 0 to 3, then a 3.1 s jump, leave those four outside the
            // window. Clicks 4 to 8 are five inside it, so the panel is visible only after i == 8.
            if (i == 3) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
            }
            assertEquals(i == 8, mActivity.findViewById(R.id.llay_wifi_set).isShown());
        }
        assertTrue(CapacitorApp.EngineeringModel);
        assertTrue(mActivity.findViewById(R.id.llay_debug_mode).getVisibility() == View.VISIBLE);
    }
}
