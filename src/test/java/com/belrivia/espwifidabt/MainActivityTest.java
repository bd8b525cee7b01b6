/*
 * Robolectric tests for app start. They cover MainActivity's routing to the sensor pick, network
 * setup or monitor screen, the stopping of running services, crash and error logging to files, the
 * saved language, and the message screen's permissions, lock-screen window flags and wallpaper
 * background. launch builds MainActivity, checks it finishes at once and returns the intent it
 * started. WallpaperShadow stands in for WallpaperManager in the one test configured with it, and
 * throws without storage permission.
 */
package com.belrivia.espwifidabt;

import android.Manifest;
import android.app.ActivityManager;
import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.WindowManager;

import com.belrivia.capachomsafe.BabyMainActivity;
import com.belrivia.capachomsafe.ShowInfoActivity;
import com.wh.crash.CrashHandler;
import com.wh.util.LogUtils;
import com.wh.util.PathUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The initializer runs for each test instance, after Robolectric has set up the application.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    private Intent launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        return shadowOf(activity).getNextStartedActivity();
    }

    // 日志目录下以 prefix 开头的唯一文件的内容
    private String logFile(String prefix) throws Exception {
        // This is the folder LogUtils uses when no directory is set. Exactly one match is
        // required, so each prefix must be written once during the test.
        File[] files = new File(PathUtils.getExtStoragePath() + "/belrivia").listFiles((d, n) -> n.startsWith(prefix));
        assertEquals(1, files.length);
        return new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void freshInstallRoutesToSensorPickAndSavesPhoneId() {
        Intent next = launch();
        assertEquals(BabyMainActivity.class.getName(), next.getComponent().getClassName());
        String id = RuntimeEnvironment.getApplication().getSharedPreferences("capConfig", 0).getString("phoneIdCode", "");
        // The id is passed as the assertion message so a failure shows it; it must be 16 uppercase
        // hex characters.
        assertTrue(id, id.matches("[0-9A-F]{16}"));
    }

    @Test
    public void wifiModeWithoutSerialRoutesToNetManage() {
        ((CapacitorApp) RuntimeEnvironment.getApplication()).setWifiCommunication(true);
        assertEquals(NetManageActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void savedWifiModeWithSerialRoutesToMonitorAndKeepsPhoneId() {
        // Saved wifi mode, serial number and existing phone id; loadConfig pulls them into the
        // application before launch.
        mApp.getSharedPreferences("capConfig", 0).edit().putBoolean("isWifiCommunication", true)
                .putString("mSerialNumber", "SN0001").putString("phoneIdCode", "0123456789ABCDEF").commit();
        ((CapacitorApp) mApp).loadConfig();
        assertEquals(ShowInfoActivity.class.getName(), launch().getComponent().getClassName());
        // The existing phone id is kept, not regenerated.
        assertEquals("0123456789ABCDEF", mApp.getSharedPreferences("capConfig", 0).getString("phoneIdCode", ""));
    }

    @Test
    public void runningServicesAreToldToStopAndStopped() {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (String name : new String[] {"WifiService", "BluetoothService", "DaemonService"}) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(mApp, "com.belrivia.service." + name);
            running.add(info);
        }
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
        launch();
        StringBuilder done = new StringBuilder();
        for (Intent it : shadowOf(mApp).getBroadcastIntents()) {
            // substring(22) drops the "android.intent.action." prefix, so msgType 16 on
            // hsControlCmd reads "hsControlCmd16".
            done.append(it.getAction().substring(22)).append(it.getIntExtra("msgType", -1)).append(' ');
        }
        for (Intent it; (it = shadowOf(mApp).getNextStoppedService()) != null; ) {
            // substring(21) drops the 21-character package prefix the three fake services share.
            done.append(it.getComponent().getShortClassName().substring(21)).append(' ');
        }
        // Two hsControlCmd broadcasts and one hsStopDaemon, all with msgType 16, then stop
        // requests for Bluetooth, Wifi and Daemon services, in that order.
        assertEquals("hsControlCmd16 hsControlCmd16 hsStopDaemon16 BluetoothService WifiService DaemonService ",
                done.toString());
    }

    // 启动时装好的崩溃处理：写文件后交给原来的处理器；文件日志已打开
    @Test
    public void crashesAndErrorLogsGoToFilesInLogFolder() throws Exception {
        // The handler must already be installed when the application starts.
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        Throwable[] handedOn = new Throwable[1];
        // A capturing handler is set and init is run again, so CrashHandler passes crashes on to
        // it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn[0] = e);
        CrashHandler.getInstance().init(mApp);
        try {
            Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); }, "crasher");
            crashing.start();
            crashing.join(5000);
        } finally {
            // Setting null and running init again leaves CrashHandler installed without the
            // capturing handler for later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
            CrashHandler.getInstance().init(mApp);
        }
        assertTrue(handedOn[0] instanceof IllegalStateException);
        String crash = logFile("crash-");
        // The crash file names the thread and includes the exception and its message.
        assertTrue(crash, crash.contains("Thread: crasher") && crash.contains("IllegalStateException: boom"));
        // Arguments are joined with spaces into "no data 3", written to the err- file because
        // startup turned file logging on.
        LogUtils.e("Tag", "no data", 3);
        assertTrue(logFile("err-").contains("E/Tag: no data 3"));
    }

    @Test
    public void savedLanguageChoiceIsAppliedAtStart() {
        mApp.getSharedPreferences("language_choice", 0).edit().putInt("id", 1).commit();
        // onCreate runs again so the stored choice id 1 is read and applied.
        mApp.onCreate();
        assertEquals(Locale.SIMPLIFIED_CHINESE, mApp.getResources().getConfiguration().locale);
    }

    // Robolectric 的 ShadowWallpaperManager 在 SDK 35 上引用 SDK 36 的类，一加载就失败：用这个代替
    @Implements(WallpaperManager.class)
    public static class WallpaperShadow {
        /**
         * A fixed instance, so the test can compare the window background by identity.
         */
        static final Drawable WALLPAPER = new ColorDrawable(0xFF336699);

        @Implementation
        protected Drawable getDrawable() {
            if (RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("READ_EXTERNAL_STORAGE"); // 8.1 起读壁纸要此权限
            }
            return WALLPAPER;
        }
    }

    @Test
    @Config(shadows = WallpaperShadow.class)
    public void messageScreenAsksMissingPermissionsOpensOverKeyguardOnWallpaper() {
        // Location is granted first; storage is not granted yet, and the first build must just not
        // throw.
        shadowOf(mApp).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // 读存储权限还没给时也要打开
        Robolectric.buildActivity(MessageActivity.class).setup();
        shadowOf(mApp).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Second build, now with storage permission, so the wallpaper can be read.
        MessageActivity activity = Robolectric.buildActivity(MessageActivity.class).setup().get();
        List<String> asked = Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        assertTrue(asked.contains(Manifest.permission.BLUETOOTH_ADMIN));
        // A permission already granted is not requested again.
        assertFalse(asked.contains(Manifest.permission.ACCESS_FINE_LOCATION));
        int wanted = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        // Masking with wanted checks that all four flags are set and ignores any others.
        assertEquals(wanted, activity.getWindow().getAttributes().flags & wanted);
        // The background is the very drawable the shadow returns.
        assertSame(WallpaperShadow.WALLPAPER, shadowOf(activity.getWindow()).getBackgroundDrawable());
    }
}
