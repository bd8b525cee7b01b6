/*
 * Runs as a foreground Android service that scans over Bluetooth LE for one device, whose name and
 * address arrive by broadcast, and copies sensor bytes out of that device's advertising record to
 * raise humidity, temperature, posture and roll-count alarms. A monitor thread loops every 500 ms.
 * It asks the handler to restart a companion daemon service, requests the device address while it
 * is unknown, and tracks whether ShowInfoActivity is in the foreground. That foreground flag
 * decides whether each packet is broadcast to the activity or evaluated here by capInfoHandle,
 * which can bring the activity up when an alarm is set. The cancelScan runnable restarts the scan
 * every 8 seconds, and a second thread wakes each minute, or when notified, to turn the roll count
 * into a wake-up alarm. CommandReceiver handles control, device-info, advertising and screen-state
 * broadcasts.
 */
package com.belrivia.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.belrivia.capachomsafe.ConvertData;
import com.belrivia.capachomsafe.HolloBluetooth;
import com.belrivia.capachomsafe.ShowInfoActivity;
import com.belrivia.capachomsafe.StaticValues;
import com.belrivia.data.DeviceManager;
import com.belrivia.espwifidabt.CapacitorApp;
import com.belrivia.espwifidabt.R;
import com.wh.tools.CheckUtils;
import com.wh.util.LogUtils;

public class BluetoothService extends Service {
    public static final String TAG = "BluetoothServiceT8";

    /**
     * Stays null until btStart succeeds, and btStart refuses to run while it is set. cancelScan
     * clears it to force a fresh init. scanLeDevice, cancelScan, sendAdvFun and onDestroy use it
     * directly, so they rely on btStart having run first.
     */
    private HolloBluetooth mble = null;
    /**
     * Created while the service is being constructed, so it binds to the main looper and the
     * cancelScan runnable it posts runs on the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Kept apart from mHandler so that removeCallbacks(sendAdvFun) and the scan cycle cannot
     * cancel each other's posts.
     */
    private Handler mHandlerAdv = new Handler();
    /**
     * Both this period and adv_count are overwritten by each sendAdvDataCount call, so the initial
     * values only matter before the first advertising request.
     */
    private long SEND_PERIOD = 500;// 广播发送间隔(毫秒)
    private int adv_count = 5;// 广播次数
    /**
     * Each scan runs this many milliseconds before cancelScan stops and restarts it; cancelScan
     * then reposts itself with the same delay.
     */
    private static final long SCAN_PERIOD = 8000;

    /**
     * An empty string means the device is still unknown, and MonitorThread keeps requesting key
     * data while either of these two fields is empty. onLeScan only accepts records whose address
     * equals mDeviceAddress.
     */
    private String mDeviceName = "";
    private String mDeviceAddress = "";
    private String mSerialNumber = "";
    private String mPhoneIdCode = "";
    /**
     * Payload handed to every advertising round that sendAdvFun runs. It is replaced when a new
     * request arrives.
     */
    private byte[] advData;
    /**
     * Sized in onCreate from StaticValues.Version. Its length decides how many record bytes
     * onLeScan copies, and capInfoHandle reads indexes 0, 1, 2, 4 and 5 of it.
     */
    private byte[] mData;
    /**
     * Three signed axis bytes taken from the three record bytes just before the data position.
     * They are compared against x, y and z to count rolls.
     */
    private byte[] angleData = {0, 0, 0};
    private Context mContext;
    /**
     * Rewritten by MonitorThread on every loop. It starts true, so packets are broadcast to the
     * activity until the first foreground check has run.
     */
    private boolean showInfoActivityIsForeground = true;
    // screen_status :1 亮屏,2 灭屏,3 解锁
    private byte screen_status = 1;
    /**
     * Ends the MonitorThread loop. stopService, onDestroy and the stop-thread and stop-service
     * commands clear it, and no code sets it back to true, so a stopped monitor stays stopped for
     * this instance.
     */
    public boolean threadFlag = true;
    private boolean isWifiCommunication = false;
    // 蓝牙扫描失败发生次数
    private int btScanErrorCount = 0;

    /**
     * These three actions, together with the screen actions, make up the filter CommandReceiver is
     * registered with in onCreate.
     */
    private static final String BT_INFO_ACTION = "android.intent.action.hsBluetoothAdr";// 定义蓝牙信息广播
    private static final String CMD_ACTION = "android.intent.action.hsControlCmd";
    private static final String BT_ADVER_ACTION = "android.intent.action.hsBluetoothAdverData";// 发送广播数据

    /**
     * Registered in onCreate and unregistered first thing in onDestroy.
     */
    CommandReceiver cmdReceiver;
    private MonitorThread monitorThread;

    /**
     * Codes carried in the msgType extra. CommandReceiver acts on 16, 1, 7 and 8, and
     * MonitorThread sends 7 in its own outgoing requests.
     */
    static final int CMD_STOP_SERVICE = 1; // 退出服务
    static final int CMD_SEND_DATA = 2; // 发送数据
    static final int CMD_SYSTEM_EXIT = 3; // 系统退出
    static final int CMD_SHOW_TOAST = 4; // 显示toast消息
    static final int CMD_GET_NAME_ADDR = 7; // 请求蓝牙信息
    static final int CMD_STOP_ADVER = 8; // 停止蓝牙广播
    static final int CMD_GET_WIFI_DEVSN = 9; // 获取 WIFI 设备序列号
    static final int CMD_STOP_THREAD = 16;// 停止线程
    static final int CMD_SOFT_REBOOT = 17; // 软件重启

    /**
     * Obtained and initialised in onCreate. It supplies every alarm switch and threshold, and init
     * is called again after each advertising request.
     */
    public DeviceManager parmManager;

    /**
     * Loaded from the capConfig preferences (default 2) and copied into StaticValues.Version
     * before mData is sized.
     */
    private int mStaticValues = 2; // 模板编号

    /**
     * Reference angles for roll detection. An x of 0 means no reference yet, so the next packet
     * only seeds the values. A reading whose first axis is 0 leaves it unset again.
     */
    private int x = 0;
    private int y = 0;
    private int z = 0;
    /**
     * Incremented by capInfoHandle workers and reset to 0 by checkSleepThread after every wait,
     * whether that wait timed out or was notified.
     */
    private int rolling_time = 0;// 翻身次数
    /**
     * Monitor used by capInfoHandle to wake checkSleepThread before its one-minute timeout
     * expires.
     */
    private final Object obj = new Object();
    /**
     * Cleared in onDestroy. The loop only checks it after a wait returns, so the thread can stay
     * alive up to a minute longer.
     */
    private boolean checkSleepThreadFlag = true;// 此值为功能开关，如果要停止此功能则赋值false

    // 信息处理
    private static boolean hasTempratureAlarm; // 提被踢
    /**
     * Static, so every capInfoHandle worker thread reads and writes the same set of flags.
     */
    private static boolean hasPostureAlarm; // 疑似跌倒，趴睡
    private static boolean hasWakeUpAlarm; // 磨翻身
    private static boolean hasHumidityAlarm; // 湿度超报警
    /**
     * Set when any of the four alarm flags is set, and checked at the end of capInfoHandle to
     * decide whether to bring up the activity.
     */
    private boolean hasErrorAlarm = false; // 是否报警
    // 创建Handler

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            // MonitorThread sends what 1 while the daemon is not running. Handling it here moves
            // the service start and the broadcast onto the main thread.
            if (msg.what == 1) {// 检测Daemon启用
                startDaemonService();
                sendBtInfoToDaemon();
            }
        }
    };

    // 启动后台daemonService 服务
    private void startDaemonService() {
        // Checks again because the daemon may have started between the monitor's check and this
        // message being handled. The call goes straight to this service's own stub, which calls
        // startService for DaemonService.
        if (!CheckUtils.isServiceWork(this,
                "com.belrivia.service.DaemonService")) {
            try {
                Log.d(TAG, "DaemonService booting...");
                aidlDaemonService.startService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    private void sendBtInfoToDaemon() {
        // Nothing is sent until both name and address are known, so the daemon only ever receives
        // a complete pair.
        if (!mDeviceAddress.equals("") && !mDeviceName.equals("")) {
            Intent it = new Intent(); // sendToDaemon
            it.setAction("android.intent.action.hsBluetoothKeyData");
            it.putExtra("DevName", mDeviceName);
            it.putExtra("DevAddress", mDeviceAddress);
            it.putExtra("Communication", isWifiCommunication);
            sendBroadcast(it);

        }
    }

    @Override
    public void onTrimMemory(int level) {
        // On every trim level, the daemon is started if it is missing, and a kill action is
        // broadcast. setPackage limits that broadcast to receivers inside this app.
        startDaemonService();
        Intent it = new Intent(); // sendToDaemon
        it.setAction("sbr.service.kill");
        it.setPackage(getPackageName());
        mContext.sendBroadcast(it);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The cast works because AIDL Stub classes extend Binder. Binding clients get the same
        // object that startDaemonService calls locally.
        return (IBinder) aidlDaemonService;
    }

    /**
     * Each method acts on DaemonService through the base context. stopService and startService are
     * the only two that change anything.
     */
    private IServiceInterface aidlDaemonService = new IServiceInterface.Stub() {
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean,
                               float aFloat, double aDouble, String aString) throws RemoteException {

        }

        @Override
        public void stopService() throws RemoteException {
            Intent intent = new Intent(getBaseContext(), DaemonService.class);
            getBaseContext().stopService(intent);
        }

        @Override
        public void setCommunicationType(boolean IsWifiCom)
                throws RemoteException {
            Log.d(TAG,
                    "setCommunicationType(boolean wifiCommunication) is called!");
        }

        @Override
        public void startService() throws RemoteException {
            Intent intent = new Intent(getBaseContext(), DaemonService.class);
            getBaseContext().startService(intent);
        }
    };

    public void notificationDefine() {

        // On Android O and later, a notification must name an existing channel. The channel is
        // created here before the builder below uses the same ID.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANEL_ID = "com.belrivia.cn";
            String CHANEL_NAME = "Channel One";
            NotificationChannel notificationChannel = new NotificationChannel(
                    CHANEL_ID, CHANEL_NAME, NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel
                    .setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        Notification.Builder builder = new Notification.Builder(
                getApplicationContext());
        Intent nfIntent = new Intent(this, ShowInfoActivity.class);
        // Tapping the notification opens ShowInfoActivity. FLAG_IMMUTABLE satisfies the Android 12
        // rule that a PendingIntent must state its mutability.
        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_IMMUTABLE))
                .setLargeIcon(
                        BitmapFactory.decodeResource(this.getResources(),
                                R.mipmap.ic_launcher))

                .setContentTitle("温馨提示：BluetoothService")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText("请不要关闭此通知，否则后台服务可能接收不到尿布湿的数据。").setWhen(System.currentTimeMillis());

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            String CHANEL_ID = "com.belrivia.cn";
            builder.setChannelId(CHANEL_ID);
        }
        Notification notification = builder.build();
        // Puts the service in the foreground under notification ID 1. onDestroy removes it with
        // stopForeground(true).
        startForeground(1, notification);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate is here! ");
        mContext = this;

        // The receiver is registered before any scanning, so a device-info broadcast can set the
        // address that onLeScan filters on.
        cmdReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(CMD_ACTION);
        filter.addAction(BT_INFO_ACTION);
        filter.addAction(BT_ADVER_ACTION);
        // 屏幕亮屏，灭屏队列
        // 屏幕亮屏
        filter.addAction(Intent.ACTION_SCREEN_ON);
        // 屏幕灭屏
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        // 用户解锁
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // On Android 13 and later, RECEIVER_NOT_EXPORTED accepts only broadcasts from this app
        // plus system broadcasts such as the screen actions. Earlier versions instead require
        // senders to hold the app's receiver permission.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cmdReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cmdReceiver, filter, CapacitorApp.RECEIVER_PERMISSION, null);
        }

        monitorThread = new MonitorThread();
        monitorThread.start();

        notificationDefine();

        // The configuration must be loaded before the switch below, because the version it stores
        // decides the mData length.
        loadConfig();
        StaticValues.Version = mStaticValues;
        // Version 1 uses an 8-byte payload and versions 0, 2 and 3 use 7. onLeScan copies exactly
        // mData.length bytes, so this length sets how much of each record is read.
        if (StaticValues.Version == 0) {
            mData = new byte[7];
        } else if (StaticValues.Version == 1) {
            mData = new byte[8];
        } else if (StaticValues.Version == 2) {
            mData = new byte[7];
        } else if (StaticValues.Version == 3) {
            mData = new byte[7];
        }
        LogUtils.e(TAG, "StaticValues.Version = " + StaticValues.Version);
        // DeviceManager must be initialised before any packet reaches capInfoHandle, which queries
        // it for every switch and threshold.
        parmManager = DeviceManager.getInstance();
        parmManager.init(mContext);

        //翻身检测服务，每分钟检测一次体姿变化
        checkSleepThread();
    }

    private void loadConfig() {
        Log.d(TAG, "loadConfig is called !");
        // Reads the private capConfig file. A missing key falls back to template 2.
        SharedPreferences settings = getSharedPreferences("capConfig",
                MODE_PRIVATE);

        mStaticValues = settings.getInt("mStaticValues", 2); // 默认为2
        Log.d(TAG, "mStaticValues = " + mStaticValues);

    }

    /**
     * Guarded by the mble check, so repeat calls (from onStartCommand or a new device-info
     * broadcast) do not re-initialise or start a second scan cycle.
     */
    private void btStart() {
        Log.d(TAG, "Bt scan start. ");
        if (mble != null) {
            Log.d(TAG, "mble is init yet,can't restart btStart()!");
            return;
        }

        mble = HolloBluetooth.getInstance(getApplicationContext());
        if (mble == null) {
            Log.d(TAG, "mble HolloBluetooth.getInstance(getApplicationContext() Fail !");
            return;
        }
        Log.d(TAG, "mble.initBLE() will run !");
        mble.initBLE();
        // The callback is registered before the scan starts, so the first results already reach
        // mLeScanCallback.
        mble.setScanCallBack(mLeScanCallback);
        // Starting the scan also posts cancelScan, which keeps the 8-second restart cycle running
        // from now on.
        scanLeDevice(true);
        Log.d(TAG, "btStart() end. ");
    }

    @Override
    @SuppressLint("WrongConstant")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 服务启动后，开始扫描设备

        Log.d(TAG, "onStartCommand is here! ");
        // Scanning starts only on the first start command. Later starts just pass through, and
        // btStart's own guard covers the same case.
        if (mble == null) {
            btStart();
        }
        return super.onStartCommand(intent, Service.START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy is called ! ");
        super.onDestroy();
        unregisterReceiver(cmdReceiver);
        // Clearing the flag before join lets the monitor loop end after its current 500 ms sleep.
        threadFlag = false;
        // join is retried after an interruption, so onDestroy does not continue until
        // MonitorThread has really exited.
        boolean retry = true;
        while (retry) {
            try {
                monitorThread.join();
                retry = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The callback is detached first, then scanLeDevice(false) removes the pending cancelScan,
        // so the scan cycle cannot restart itself after teardown.
        mble.setScanCallBack(null);
        scanLeDevice(false);

        // The sleep-check thread notices this only after its current wait returns.
        checkSleepThreadFlag = false;
        stopForeground(true);

        Intent it = new Intent(); // sendToDaemon
        // The same package-limited kill broadcast that onTrimMemory sends.
        it.setAction("sbr.service.kill");
        it.setPackage(getPackageName());
        mContext.sendBroadcast(it);
    }

    private void stopDaemonService() {
        // Asks the daemon to stop through a broadcast carrying msgType 138. Handling that
        // broadcast is up to its receiver.
        Intent it = new Intent(); // sendToDaemon
        it.setAction("android.intent.action.hsStopDaemon");
        it.putExtra("msgType", 138);
        sendBroadcast(it);
    }

    /**
     * Called by the stop-service command. stopSelf leads to onDestroy, which performs the rest of
     * the teardown.
     */
    public void stopService() {
        Log.d(TAG, "stopService is called ! ");
        threadFlag = false;
        stopDaemonService();
        stopSelf();
    }

    private void scanLeDevice(final boolean enable) {
        // When enabling, cancelScan is posted before the scan starts. When disabling, it is
        // removed first, so no restart is left pending after the scan stops.
        if (enable) {
            // BLE 限定最长扫描时间，通常为5-10秒
            mHandler.postDelayed(cancelScan, SCAN_PERIOD);
            mble.startLeScan();

        } else {
            mHandler.removeCallbacks(cancelScan);
            mble.stopLeScan();
        }
    }

    private void sendBroadcastCallStartUp() {
        // Starts ShowInfoActivity directly rather than broadcasting. FLAG_ACTIVITY_NEW_TASK is
        // needed because a service has no task of its own. It does nothing while the activity is
        // in the foreground.
        if (!showInfoActivityIsForeground) {
            Intent intent = new Intent(this, ShowInfoActivity.class);
            // 在新的任务中启动
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            Log.d(TAG, "sendBroadcastCallStartUp ShowInfoActivity!");
            return;
        }

    }

    // 数据处理
    private void capInfoHandle() {
        // Each packet is handled on a new thread, so several workers can run at once and share the
        // static alarm flags, rolling_time and the mData array that onLeScan keeps overwriting.
        new Thread() {
            public void run() {
                int humiditybi;
                // The alarm flags are cleared on every packet, so an alarm only lasts while the
                // current packet still triggers it. The wake-up alarm comes from checkSleepThread
                // and is cleared once a packet has used it. Several of these flags are static and
                // shared with the other worker threads started by this method.
                hasErrorAlarm = false;
                hasPostureAlarm = false;
                hasTempratureAlarm = false;
                hasHumidityAlarm = false;
                // A zero in byte 0 skips all sensor checks. The alarms stay cleared except a
                // pending wake-up alarm, which is still used below.
                if (mData[0] == 0) {
                    LogUtils.e(TAG, "夹子已经松开！");
                } else {
                    //磨翻身
                    int key_wake_up = parmManager.getsw_wake_up();
                    // For every switch read in this method, a value of 1 or 2 enables the check
                    // and any other value disables it.
                    if (key_wake_up == 1 || key_wake_up == 2) {
                        //如果启用此态势则启用磨翻身
                        //先判中轴级别
                        if (x == 0) {
                            //赋初值
                            x = angleData[0];
                            y = angleData[1];
                            z = angleData[2];
                        } else {
                            //超过中轴级别
                            if ((Math.abs(angleData[0] - x) > 50) || (Math.abs(angleData[1] - y) > 50) || (Math.abs(angleData[2] - z) > 50)) {
                                rolling_time++;

                                // Reaching the configured count wakes checkSleepThread at once
                                // instead of at its next timeout.
                                if (rolling_time >= parmManager.getval_rolling_time()) {
                                    //超过设置值了，唤醒检测线程
                                    synchronized (obj) {
                                        obj.notify();
                                    }
                                }
                                x = angleData[0];
                                y = angleData[1];
                                z = angleData[2];
                            }
                        }
                    }
                    //湿度
                    int humidity = ((mData[2] & 0xFF) << 8) + (mData[1] & 0xFF);
                    // A zero reading is mapped to 0 directly, which also keeps the two divisions
                    // below from dividing by zero.
                    if (humidity != 0) {
                        // Example: 300 gives 24000/300 = 80, which is not below 50, so 80 - 30 =
                        // 50. A value of 480 gives exactly 50 and then 20, while 481 drops to the
                        // other formula, 101760/481 = 211, minus 192 = 19.
                        humiditybi = 24000 / humidity;
                        if (humiditybi < 50) {
                            humiditybi = 101760 / humidity - 192;
                        } else {
                            humiditybi = humiditybi - 30;
                        }

                        // Readings above 530 make 101760/humidity smaller than 192, so the result
                        // goes negative and is clamped here. For example, 600 gives 169 - 192 =
                        // -23, which becomes 0.
                        if (humiditybi < 0) {
                            humiditybi = 0;
                        }
                    } else {
                        humiditybi = 0;
                    }


                    // Converts the value into a percentage step. With code number 0, the 50 from
                    // the example above lands between 42 and 66 and becomes 30.
                    humiditybi = humidityPercent(humiditybi);

                    int key_humidity = parmManager.getsw_humidity();
                    // Levels 1 to 4 raise the alarm at 25, 50, 75 and 100 percent. Level 0 and
                    // unknown levels never raise it. Level 4 needs the top step, which
                    // humidityPercent only returns at or above its last threshold.
                    switch (parmManager.getval_humidity()) {
                        case 0://niao shi
                            hasHumidityAlarm = false;
                            break;
                        case 1:// 通知
                            if (humiditybi >= 25 && (key_humidity == 1 || key_humidity == 2)) {
                                hasHumidityAlarm = true;
                            }
                            break;
                        case 2: //警告
                            if (humiditybi >= 50 && (key_humidity == 1 || key_humidity == 2)) {
                                hasHumidityAlarm = true;
                            }
                            break;
                        case 3: //呼叫
                            if (humiditybi >= 75 && (key_humidity == 1 || key_humidity == 2)) {
                                hasHumidityAlarm = true;
                            }
                            break;
                        case 4: //立刻起床
                            if (humiditybi >= 100 && (key_humidity == 1 || key_humidity == 2)) {
                                hasHumidityAlarm = true;
                            }
                            break;
                        default:
                            hasHumidityAlarm = false;
                            break;
                    }
                    //提被踢
                    int val_temperature = mData[4] & 0xFF;

                    int key_kick_quilt = parmManager.getsw_kick_quilt();
                    if (val_temperature / 2 < parmManager.getval_temperature() && (key_kick_quilt == 1 || key_kick_quilt == 2)) {
                        hasTempratureAlarm = true;
                    }


                    //疑似跌倒，趴睡
                    byte val_posture = mData[5];
                    if ((val_posture & 0x01) == 1) {
                        //bit1 疑似趴睡
                        int key_face_down_sleep = parmManager.getsw_face_down_sleep();
                        if (key_face_down_sleep == 1 || key_face_down_sleep == 2) {
                            hasPostureAlarm = true;
                        }
                    } else if ((val_posture >> 4 & 0x01) == 1) {
                        //bit4 跌倒报警
                        int key_fall_down = parmManager.getsw_fall_down();
                        if (key_fall_down == 1 || key_fall_down == 2) {
                            hasPostureAlarm = true;
                        }
                    } else if ((val_posture >> 5 & 0x01) == 1) {
                        //bit5 已经起身
                        //缺少态势，需要产品和产品确定后，代码中加入
                    }
                }


                // The wake-up flag joins the others even when the clip branch skipped the sensor
                // checks.
                if (hasTempratureAlarm || hasPostureAlarm || hasWakeUpAlarm || hasHumidityAlarm) {
                    hasErrorAlarm = true;
                }
                // Consumed here, so one wake-up alarm from checkSleepThread triggers at most one
                // packet's alarm handling.
                hasWakeUpAlarm = false;

                // On alarm with the activity hidden, the activity is started and this worker then
                // sleeps one second. Only this worker thread is delayed.
                if (hasErrorAlarm) {
                    if (!showInfoActivityIsForeground) {
                        sendBroadcastCallStartUp();
                        //加延时1秒
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }.start();
    }

    // 蓝牙设备连接监听
    HolloBluetooth.OnHolloBluetoothCallBack bleCallBack = new HolloBluetooth.OnHolloBluetoothCallBack() {

        @Override
        public void OnHolloBluetoothState(int state) {
            if (state == 3) {
                new Runnable() {

                    @Override
                    public void run() {
                        Log.v(TAG, "蓝牙已断开");
                        mble.startLeScan();
                    }
                };

            }
        }

        @Override
        public void OnReceiveData(byte[] data) {
            int i;
            String tmp = "buflen:" + data.length;
            for (i = 0; i < data.length; i++) {
                tmp += " " + Integer.toHexString(data[i] & 0xff);
            }

            Log.v(TAG, " recvData  = " + tmp);
        }
    };


    /**
     * Runs on the main thread every SCAN_PERIOD. It stops the scan, pauses 200 ms (which blocks
     * the main thread), then restarts, so results keep arriving instead of ending after one
     * 8-second window.
     */
    Runnable cancelScan = new Runnable() {
        @Override
        public void run() {
            mHandler.removeCallbacks(cancelScan);
            mble.stopLeScan();
            // 停止扫描后延时再重新扫描
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            // Only consecutive failures are counted, because any successful restart resets the
            // counter below.
            if (!mble.startLeScan()) {
                LogUtils.e(TAG, "mble.startLeScan() is fail !");
                btScanErrorCount++;

                // With no adapter, the scan state is torn down and mble cleared so that btStart's
                // guard lets it build a fresh instance.
                if (mble.mBluetoothAdapter == null) {
                    LogUtils.e(TAG, "mBluetoothAdapter is null in mble.startLeScan()!");
                    // 处理scan异常
                    scanLeDevice(false);

                    mble = null;
                    btStart();
                } else if (!mble.mBluetoothAdapter.isEnabled()) {
                    // 重新打开蓝牙
                    Log.d(TAG, "Bt is reopen !");
                    // If the adapter exists but is switched off, it is turned back on, and the
                    // restart is tried again on the next cycle.
                    mble.mBluetoothAdapter.enable();
                }
            } else {
                btScanErrorCount = 0;
            }

            // Reposted whatever the outcome, so the cycle only ends when scanLeDevice(false)
            // removes it.
            mHandler.postDelayed(cancelScan, SCAN_PERIOD);
            //连续扫描失败超过10次，关闭蓝牙
            if (btScanErrorCount > 10) {
                LogUtils.e(TAG, "Bt scan error, time is great 10 times !");
                btScanErrorCount = 0;
                if (mble.mBluetoothAdapter != null) mble.mBluetoothAdapter.disable();
                Log.d(TAG, "Bt is close !");
            }
        }
    };

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, int rssi,
                             byte[] scanRecord) {

            // Records from any other address are ignored, and with an empty address no record
            // matches.
            if (device.getAddress().equals(mDeviceAddress)) {
                int getwholeDatelength = StaticValues.getwholeDatelength();
                // Records shorter than the expected full length are dropped before any indexing.
                // The copy below also relies on StaticValues giving a data position of at least 3.
                if (scanRecord.length < getwholeDatelength) {
                    return;
                }
                Log.d(TAG, ConvertData.bytesToHexString(scanRecord, true));

                int dataPosition = StaticValues.getDataPosition();
                // Example: with a data position of 20 and a 7-byte mData, record bytes 20 to 26
                // fill mData[0] to mData[6], and bytes 17, 18 and 19 become the three axis values.
                for (int i = dataPosition; i < mData.length + dataPosition; i++) {
                    mData[i - dataPosition] = scanRecord[i];

                }
                // 测试 x,y,z轴
                angleData[0] = scanRecord[dataPosition - 3];
                angleData[1] = scanRecord[dataPosition - 2];
                angleData[2] = scanRecord[dataPosition - 1];

                // In the background, packets are handled here. In the foreground they are
                // broadcast to the activity. When the screen is off, the check below also runs
                // capInfoHandle for a packet that went to the activity.
                if (!showInfoActivityIsForeground) {
                    capInfoHandle();
                } else {
                    Intent it = new Intent();
                    it.setAction("android.intent.action.hsCapData");
                    it.putExtra("data", mData);
                    it.putExtra("angle", angleData);
                    sendBroadcast(it);
                }

                // screen_status is 2 only between a screen-off event and the next screen-on or
                // unlock event.
                if (showInfoActivityIsForeground && screen_status == 2) {//screen_status :1 亮屏,2 灭屏,3 解锁
                    capInfoHandle();
                }
            }
        }
    };

    private class CommandReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Runs on the main thread. CMD_ACTION commands are told apart by the msgType extra,
            // which defaults to -1 when absent.
            String action = intent.getAction();
            if (CMD_ACTION.equalsIgnoreCase(action)) {
                int msgType = intent.getIntExtra("msgType", -1);
                if (msgType == CMD_STOP_THREAD) {
                    threadFlag = false;
                    Log.d(TAG, "Receive command is stop thread .");
                }
                if (msgType == CMD_STOP_SERVICE) {
                    threadFlag = false;
                    Log.d(TAG, "Receive command is stopService .");
                    try {
                        Thread.sleep(200);
                        stopService();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if (msgType == CMD_GET_NAME_ADDR) {
                    // This reply matches sendBtInfoToDaemon and is sent only when both the name
                    // and the address are non-empty.
                    if (!mDeviceAddress.equals("") && !mDeviceName.equals("") && mDeviceName != null) {
                        Intent it1 = new Intent(); // sendTo DaemonService
                        it1.setAction("android.intent.action.hsBluetoothKeyData");
                        it1.putExtra("DevName", mDeviceName);
                        it1.putExtra("DevAddress", mDeviceAddress);
                        it1.putExtra("Communication", isWifiCommunication);
                        sendBroadcast(it1);

                    }
                }

                if (msgType == CMD_STOP_ADVER) {
                    // Stops advertising at once, but leaves any sendAdvFun rounds still queued on
                    // mHandlerAdv.
                    mble.stopAdvertising();
                }
            } else if (BT_INFO_ACTION.equalsIgnoreCase(action)) {
                // Both fields are replaced by the extras. btStart only initialises on its first
                // call, so later broadcasts just change the address onLeScan filters on.
                mDeviceName = intent.getStringExtra("DevName");
                mDeviceAddress = intent.getStringExtra("DevAddress");
                Log.d(TAG, "Receive broadcast will be start bt ! mDeviceName:"
                        + mDeviceName + " mDeviceAddress:" + mDeviceAddress);
                // 启动Bt 扫描
                btStart();
            } else if (BT_ADVER_ACTION.equalsIgnoreCase(action)) {
                byte[] adverData = intent.getByteArrayExtra("AdverData");
                // Advertises the payload every 500 ms for 10 rounds, about 5 seconds, then reloads
                // DeviceManager.
                sendAdvDataCount(adverData, 500, 10);
                parmManager.init(mContext);
            } else if (Intent.ACTION_SCREEN_ON.equals(action)) { // 开屏
                Log.d(TAG, "ACTION_SCREEN_ON");
                // Only the screen-off state, 2, changes behaviour, through the extra capInfoHandle
                // call in onLeScan.
                screen_status = 1;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) { // 锁屏
                Log.d(TAG, "ACTION_SCREEN_OFF");
                screen_status = 2;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) { // 解锁
                Log.d(TAG, "ACTION_USER_PRESENT");
                screen_status = 3;
            }
        }
    }

    /**
     * Cancels any pending round, then replaces the period, payload and count, so a new request
     * restarts the sequence. The first round runs one period after the call. For example, 500 and
     * 10 give rounds at 500, 1000 and so on up to 5000 ms.
     */
    public void sendAdvDataCount(byte[] adverData, int period, int count) {
        mHandlerAdv.removeCallbacks(sendAdvFun);
        SEND_PERIOD = period;
        advData = adverData;
        adv_count = count;
        mHandlerAdv.postDelayed(sendAdvFun, SEND_PERIOD);
    }

    Runnable sendAdvFun = new Runnable() {
        @Override
        public void run() {
            // Each round restarts advertising with the same payload. When the count reaches 0,
            // that same round stops advertising and schedules nothing more.
            mble.startAdvertising(advData);
            adv_count--;
            if (adv_count <= 0) {
                mHandlerAdv.removeCallbacks(sendAdvFun);
                mble.stopAdvertising();
            } else {
                mHandlerAdv.postDelayed(sendAdvFun, SEND_PERIOD);
            }
        }
    };

    public class MonitorThread extends Thread {
        private final String daemServ = "com.belrivia.service.DaemonService";
        final String showInfoAct = "com.belrivia.capachomsafe.ShowInfoActivity";

        public void run() {
            while (threadFlag) {
                // When the daemon is missing, the start is handed to the handler on the main
                // thread rather than done from this thread.
                if (!CheckUtils.isServiceWork(BluetoothService.this, daemServ)) {
                    Message message = Message.obtain();
                    message.what = 1;
                    handler.sendMessage(message);
                }

                // Where the request goes depends on the foreground flag from the previous loop,
                // because the flag is refreshed further down. The first loop uses the initial
                // value, true.
                if (mDeviceAddress.equals("") || mDeviceName.equals("")) {

                    if (showInfoActivityIsForeground) {
                        Intent it = new Intent();
                        it.setAction("android.intent.action.hsControlCmdFromShow");
                        // The request goes to whichever side is active.
                        it.putExtra("msgType", CMD_GET_NAME_ADDR);
                        sendBroadcast(it);
                        Log.d(TAG, "Ask showInfoActivity for key data!");
                    } else {
                        Intent it = new Intent();
                        it.setAction("android.intent.action.hsControlCmdFromDaemon");
                        it.putExtra("msgType", CMD_GET_NAME_ADDR);
                        sendBroadcast(it);
                        Log.d(TAG, "Ask DaemonService for key data!");
                    }

                }

                // CheckUtils.isForeground ShowInfoActivity
                if (CheckUtils.isForeground(BluetoothService.this, showInfoAct)) {
                    showInfoActivityIsForeground = true;
                } else {
                    showInfoActivityIsForeground = false;
                }


                try {
                    // Sets the polling rate, and it is the longest time onDestroy's join waits for
                    // the loop to see the cleared flag.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 检测睡觉轮番体姿变化
     */
    public void checkSleepThread() {
        new Thread() {
            public void run() {
                // Each loop waits up to 60000 ms or until capInfoHandle notifies, then compares
                // the roll count with the configured value and resets the count to 0.
                while (checkSleepThreadFlag) {
                    synchronized (obj) {
                        try {
                            //最大等待1分钟
                            obj.wait(1000 * 60);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }

                    }

                    //比较实际翻身次数和设定翻身次数
                    if (rolling_time >= parmManager.getval_rolling_time()) {
                        //达到设定次数，开始报警
                        hasWakeUpAlarm = true;
                    }
                    rolling_time = 0;

                }
            }
        }.start();
    }

    /**
     * 通过采样值，计算湿度百分比
     */
    private int humidityPercent(int key_adc) {
        // The code number picks one of five 12-step threshold tables. The result is the step for
        // the highest threshold the input reaches, 0 below the first threshold and 100 at or above
        // the last.
        int code_number = parmManager.getCodeNumber();
        int per = 0;

        if (code_number == 0) {
            per = 0;
            int[] levels = {12, 24, 30, 42, 66, 90, 110, 130, 140, 160, 200, 240};
            if (key_adc < levels[11]) {
                if (key_adc >= levels[10]) {
                    per = 90;
                } else if (key_adc >= levels[9]) {
                    per = 80;
                } else if (key_adc >= levels[8]) {
                    per = 75;
                } else if (key_adc >= levels[7]) {
                    per = 70;
                } else if (key_adc >= levels[6]) {
                    per = 60;
                } else if (key_adc >= levels[5]) {
                    per = 50;
                } else if (key_adc >= levels[4]) {
                    per = 40;
                } else if (key_adc >= levels[3]) {
                    per = 30;
                } else if (key_adc >= levels[2]) {
                    per = 25;
                } else if (key_adc >= levels[1]) {
                    per = 20;
                } else if (key_adc >= levels[0]) {
                    per = 10;
                } else {
                    per = 0;
                }
            } else {
                per = 100;
            }
        } else if (code_number == 1) {

            // This table is identical to the one for code number 0, so the two codes give the same
            // result.
            per = 0;
            int[] levels = {12, 24, 30, 42, 66, 90, 110, 130, 140, 160, 200, 240};
            if (key_adc < levels[11]) {
                if (key_adc >= levels[10]) {
                    per = 90;
                } else if (key_adc >= levels[9]) {
                    per = 80;
                } else if (key_adc >= levels[8]) {
                    per = 75;
                } else if (key_adc >= levels[7]) {
                    per = 70;
                } else if (key_adc >= levels[6]) {
                    per = 60;
                } else if (key_adc >= levels[5]) {
                    per = 50;
                } else if (key_adc >= levels[4]) {
                    per = 40;
                } else if (key_adc >= levels[3]) {
                    per = 30;
                } else if (key_adc >= levels[2]) {
                    per = 25;
                } else if (key_adc >= levels[1]) {
                    per = 20;
                } else if (key_adc >= levels[0]) {
                    per = 10;
                } else {
                    per = 0;
                }
            } else {
                per = 100;
            }
        } else if (code_number == 2) {

            per = 0;
            // Example: an input of 100 reaches 90 but not 118, so this table returns 50.
            int[] levels = {16, 32, 40, 50, 70, 90, 118, 146, 160, 184, 232, 280};
            if (key_adc < levels[11]) {
                if (key_adc >= levels[10]) {
                    per = 90;
                } else if (key_adc >= levels[9]) {
                    per = 80;
                } else if (key_adc >= levels[8]) {
                    per = 75;
                } else if (key_adc >= levels[7]) {
                    per = 70;
                } else if (key_adc >= levels[6]) {
                    per = 60;
                } else if (key_adc >= levels[5]) {
                    per = 50;
                } else if (key_adc >= levels[4]) {
                    per = 40;
                } else if (key_adc >= levels[3]) {
                    per = 30;
                } else if (key_adc >= levels[2]) {
                    per = 25;
                } else if (key_adc >= levels[1]) {
                    per = 20;
                } else if (key_adc >= levels[0]) {
                    per = 10;
                } else {
                    per = 0;
                }
            } else {
                per = 100;
            }
        } else if (code_number == 3) {
            per = 0;
            // Example: an input of 300 equals the last threshold, so this table returns 100, while
            // 299 returns 90.
            int[] levels = {20, 40, 50, 60, 80, 100, 132, 164, 180, 204, 252, 300};
            if (key_adc < levels[11]) {
                if (key_adc >= levels[10]) {
                    per = 90;
                } else if (key_adc >= levels[9]) {
                    per = 80;
                } else if (key_adc >= levels[8]) {
                    per = 75;
                } else if (key_adc >= levels[7]) {
                    per = 70;
                } else if (key_adc >= levels[6]) {
                    per = 60;
                } else if (key_adc >= levels[5]) {
                    per = 50;
                } else if (key_adc >= levels[4]) {
                    per = 40;
                } else if (key_adc >= levels[3]) {
                    per = 30;
                } else if (key_adc >= levels[2]) {
                    per = 25;
                } else if (key_adc >= levels[1]) {
                    per = 20;
                } else if (key_adc >= levels[0]) {
                    per = 10;
                } else {
                    per = 0;
                }
            } else {
                per = 100;
            }
        } else if (code_number == 4) {
            per = 0;
            // This table has the widest range. For example, an input of 400 reaches 339 but not
            // 480, so it returns 90.
            int[] levels = {24, 48, 60, 68, 88, 118, 149, 196, 230, 259, 339, 480};
            if (key_adc < levels[11]) {
                if (key_adc >= levels[10]) {
                    per = 90;
                } else if (key_adc >= levels[9]) {
                    per = 80;
                } else if (key_adc >= levels[8]) {
                    per = 75;
                } else if (key_adc >= levels[7]) {
                    per = 70;
                } else if (key_adc >= levels[6]) {
                    per = 60;
                } else if (key_adc >= levels[5]) {
                    per = 50;
                } else if (key_adc >= levels[4]) {
                    per = 40;
                } else if (key_adc >= levels[3]) {
                    per = 30;
                } else if (key_adc >= levels[2]) {
                    per = 25;
                } else if (key_adc >= levels[1]) {
                    per = 20;
                } else if (key_adc >= levels[0]) {
                    per = 10;
                } else {
                    per = 0;
                }
            } else {
                per = 100;
            }
        }

        // A code number outside 0 to 4 matches no branch, so the result stays 0 and the humidity
        // alarm levels 1 to 4 are never reached.
        return per;
    }


}
