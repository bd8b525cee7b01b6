/*
 * Robolectric tests for the keep-alive pieces: DaemonService, the DaemoJobService job, a broadcast
 * receiver and the binder interface. The tests write a saved configuration to "capConfig" and fake
 * which services are running through the shadow ActivityManager. They then read the starts, stops
 * and broadcasts that the shadow application records. DaemonService keeps static scan state that
 * survives between tests, so it is reset before each test, and again mid-test when a second daemon
 * is built. The daemon works on its own thread, so waits use real time while idling the main
 * looper.
 */
package com.belrivia.service;

import android.app.ActivityManager;
import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.belrivia.capachomsafe.ShowInfoActivity;
import com.belrivia.capachomsafe.StaticValues;
import com.belrivia.espwifidabt.CapacitorApp;
import com.belrivia.stubs.MakerServerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {

    /**
     * The shared Robolectric application; its shadow records every start, stop and broadcast.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    // 守护服务的扫描状态是静态的，测试之间保留
    @Before
    public void resetDaemonScan() {
        ReflectionHelpers.setStaticField(DaemonService.class, "firstScan", true);
        ReflectionHelpers.setStaticField(DaemonService.class, "dieCount", 0);
    }

    /**
     * appExitCheck 2 leaves the daemon running and 1 makes it stop itself, as the two halves of
     * the second test show; mStaticValues 2 is the value the first test sees copied into
     * StaticValues.Version.
     */
    private void saveConfig(boolean wifi, int appExitCheck) {
        mApp.getSharedPreferences("capConfig", 0).edit().putBoolean("isWifiCommunication", wifi)
                .putString("mSerialNumber", "SN0001").putString("phoneIdCode", "0123456789ABCDEF")
                .putString("mDeviceName", "LN-200c").putString("mDeviceAddress", "AA:BB:CC:DD:EE:FF")
                .putInt("mAppExitCheck", appExitCheck).putInt("mStaticValues", 2).commit();
    }

    /**
     * Replaces the whole list the ActivityManager reports; with no arguments, nothing is reported
     * as running.
     */
    private void setRunning(Class<?>... services) {
        List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
        for (Class<?> service : services) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(mApp, service);
            running.add(info);
        }
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
    }

    // 空闲主线程直到条件成立，最多 5 秒
    private boolean await(BooleanSupplier done) throws InterruptedException {
        // Returns the final result instead of failing, so each caller decides what to assert.
        for (long end = System.currentTimeMillis() + 5000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return done.getAsBoolean();
    }

    private void broadcast(String action, int msgType) {
        mApp.sendBroadcast(new Intent(action).putExtra("msgType", msgType));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks every recorded broadcast and keeps the latest match, or null if there is none.
     */
    private Intent lastBroadcast(String action) {
        Intent found = null;
        for (Intent it : shadowOf(mApp).getBroadcastIntents()) {
            found = action.equals(it.getAction()) ? it : found;
        }
        return found;
    }

    private String started() {
        // Each call removes one queued start, oldest first, so successive calls read the starts in
        // order; returns null once the queue is empty.
        Intent it = shadowOf(mApp).getNextStartedService();
        return it == null ? null : it.getComponent().getClassName();
    }

    private String stopped() {
        // There is no null check, so this throws if nothing was stopped.
        return shadowOf(mApp).getNextStoppedService().getComponent().getClassName();
    }

    @Test
    public void daemonRestartsSavedModeServiceAnswersKeyDataAndStopsOn138() throws Exception {
        saveConfig(true, 2);
        // Zeroed so that the later check proves the daemon restored the value from the saved
        // config.
        StaticValues.Version = 0;
        ServiceController<DaemonService> daemon = Robolectric.buildService(DaemonService.class).create();
        // A non-zero notification id means the service went to the foreground.
        assertTrue(shadowOf(daemon.get()).getLastForegroundNotificationId() != 0); // 前台服务
        assertTrue(await(() -> shadowOf(mApp).peekNextStartedService() != null));
        setRunning(WifiService.class); // 服务起来了，守护不再重启它
        assertEquals(WifiService.class.getName(), started());
        assertEquals(2, StaticValues.Version);
        // The daemon broadcasts the saved serial, phone id, device name and address; they are
        // joined with spaces here so one assertion compares all four.
        Intent adr = lastBroadcast("android.intent.action.hsWifiAdr");
        assertEquals("SN0001 0123456789ABCDEF LN-200c AA:BB:CC:DD:EE:FF", adr.getStringExtra("SerialNumber") + " "
                + adr.getStringExtra("PhoneIdCode") + " " + adr.getStringExtra("DevName") + " " + adr.getStringExtra("DevAddress"));

        shadowOf(mApp).clearBroadcastIntents();
        // After commands 7 and 9, the daemon must have answered with both the Bluetooth address
        // and the Wi-Fi key data.
        broadcast("android.intent.action.hsControlCmdFromDaemon", 7);
        broadcast("android.intent.action.hsControlCmdFromDaemon", 9);
        assertEquals("AA:BB:CC:DD:EE:FF", lastBroadcast("android.intent.action.hsBluetoothAdr").getStringExtra("DevAddress"));
        assertEquals("SN0001", lastBroadcast("android.intent.action.hsWifiAdr").getStringExtra("SerialNumber"));

        // msgType 138 makes the daemon stop itself.
        broadcast("android.intent.action.hsStopDaemon", 138);
        assertTrue(shadowOf(daemon.get()).isStoppedBySelf());
        daemon.destroy();
    }

    @Test
    public void daemonKeepsRunningServiceUpAndStopsWhenAppWasExited() throws Exception {
        // Bluetooth mode, with BluetoothService already reported running when the daemon starts.
        saveConfig(false, 2);
        setRunning(BluetoothService.class);
        ServiceController<DaemonService> daemon = Robolectric.buildService(DaemonService.class).create();
        // 服务在运行但守护没有键值数据：向它要 (msgType 7)；服务停了就重启它
        assertTrue(await(() -> lastBroadcast("android.intent.action.hsControlCmd") != null));
        assertEquals(7, lastBroadcast("android.intent.action.hsControlCmd").getIntExtra("msgType", -1));
        // Now nothing is running, so the daemon's next check restarts the saved mode's service.
        setRunning();
        assertTrue(await(() -> shadowOf(mApp).peekNextStartedService() != null));
        assertEquals(BluetoothService.class.getName(), started());
        broadcast("android.intent.action.hsStopDaemon", 16);
        daemon.destroy();
        shadowOf(Looper.getMainLooper()).idle(); // 线程已结束：处理它最后投递的重启消息

        // Second half: the static state is reset and appExitCheck set to 1 before a fresh daemon
        // is built, and earlier starts are cleared so started() sees only this daemon's.
        resetDaemonScan();
        saveConfig(false, 1);
        shadowOf(mApp).clearStartedServices();
        daemon = Robolectric.buildService(DaemonService.class).create();
        DaemonService exited = daemon.get();
        assertTrue(await(() -> shadowOf(exited).isStoppedBySelf()));
        // The daemon stopped itself without starting the mode service.
        assertNull(started());
        daemon.destroy();
    }

    @Test
    public void scheduledJobRestartsDaemon() throws Exception {
        File tmp = Files.createTempDirectory("keepalive").toFile();
        MakerServerStandIn server = new MakerServerStandIn(0, tmp, tmp);
        server.start();
        CapacitorApp.SERVER_BASE = server.getBaseUrl();
        try {
            // Creating and destroying ShowInfoActivity is enough to schedule the job; the finally
            // block stops the server even if that throws.
            Robolectric.buildActivity(ShowInfoActivity.class).create().destroy();
        } finally {
            server.stop();
        }
        // Job id 1 must target DaemoJobService and be periodic and persisted, so it survives a
        // device reboot.
        JobInfo job = shadowOf((JobScheduler) mApp.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(DaemoJobService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic() && job.isPersisted());
        shadowOf(mApp).clearStartedServices();

        DaemoJobService jobService = Robolectric.buildService(DaemoJobService.class).create().get();
        // onStartJob returns false, meaning no work is left running, and starts DaemonService
        // because none is listed as running.
        assertFalse(jobService.onStartJob(null));
        assertEquals(DaemonService.class.getName(), started());
        setRunning(DaemonService.class);
        // With DaemonService now listed as running, a second call starts nothing.
        jobService.onStartJob(null);
        assertNull(started());
    }

    @Test
    public void receiverStartsStopsAndRevivesDaemon() {
        // Sent in order: the start action starts BluetoothService, the stop action stops it, and
        // the kill action starts DaemonService; started() pops those starts in the same order.
        broadcast("NotifyServiceStart", 0);
        broadcast("NotifyServiceStop", 0);
        broadcast("sbr.service.kill", 0);
        assertEquals(BluetoothService.class.getName(), started());
        assertEquals(BluetoothService.class.getName(), stopped());
        assertEquals(DaemonService.class.getName(), started());
        // 还有服务在运行时不拉起守护
        setRunning(WifiService.class);
        broadcast("sbr.service.kill", 0);
        assertNull(started());
    }

    @Test
    public void binderInterfaceStartsAndStopsModeService() throws RemoteException {
        ServiceController<DaemonService> daemon = Robolectric.buildService(DaemonService.class).create();
        broadcast("android.intent.action.hsStopDaemon", 16);
        // The stub comes straight from the daemon's onBind.
        IBinder stub = daemon.get().onBind(null);
        // 不带本地接口的 binder：asInterface 给出 Proxy，调用经 transact 传到服务
        IServiceInterface proxy = IServiceInterface.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                return stub.transact(code, data, reply, flags);
            }
        });
        // The flag picks the service: true then start gives WifiService, stop stops it, and false
        // then start gives BluetoothService.
        proxy.setCommunicationType(true);
        proxy.startService();
        proxy.stopService();
        proxy.setCommunicationType(false);
        proxy.startService();
        assertEquals(WifiService.class.getName(), started());
        assertEquals(WifiService.class.getName(), stopped());
        assertEquals(BluetoothService.class.getName(), started());
        daemon.destroy();
    }
}
