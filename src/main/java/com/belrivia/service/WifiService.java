/*
 * Polls a server every 1.5 s for the latest reading of one device and acts on it as a foreground
 * service. Each JSON reply is unpacked into a 7-byte data array and a 3-byte angle array. Stale or
 * repeated readings are dropped. Otherwise they are broadcast to ShowInfoActivity when it is in
 * front, or checked for alarms on a worker thread that may bring it forward. A broadcast receiver
 * supplies key data and settings. A 500 ms monitor thread and a 60 s sleep-check thread share the
 * serial number, data arrays, foreground flag, alarm flags and roll counter as plain fields.
 */
package com.belrivia.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.belrivia.capachomsafe.ShowInfoActivity;
import com.belrivia.data.DeviceManager;
import com.belrivia.espwifidabt.CapacitorApp;
import com.belrivia.espwifidabt.R;
import com.wh.tools.CheckUtils;
import com.wh.tools.HttpUtils;
import com.wh.util.ActivityUtils;
import com.wh.util.LogUtils;
import com.wh.util.TimeUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * 后台服务程序，定时从服务器获取数据之后再分发。
 */
public class WifiService extends Service {
    public static final String TAG = "WifiServiceT8";

    /***********************************
     * Action constants
     ***********************************/
    private static final String WIFI_ADVER_ACTION = "android.intent.action.hsWifiAdverData";
    /**
     * Both actions are handled by CommandReceiver: WIFI_INFO_ACTION carries the key data and
     * restarts polling, and WIFI_ADVER_ACTION carries settings that are posted to the server.
     */
    private static final String WIFI_INFO_ACTION = "android.intent.action.hsWifiAdr";
    private static final String CMD_ACTION = "android.intent.action.hsControlCmd";

    /**
     * Codes travel in the "msgType" int extra. The receiver acts on 1, 7, 8 and 16, and the
     * monitor thread sends 9 outward when it asks for key data.
     */
    static final int CMD_STOP_SERVICE = 1;
    static final int CMD_SEND_DATA = 2;
    static final int CMD_SYSTEM_EXIT = 3;
    static final int CMD_GET_NAME_ADDR = 7;
    static final int CMD_STOP_ADVER = 8;
    static final int CMD_GET_WIFI_DEVSN =9;
    static final int CMD_STOP_THREAD = 16;

    /**
     * Set to the service itself in onCreate and used for DeviceManager.init and the final kill
     * broadcast.
     */
    private Context mContext;
    /**
     * Built with the no-argument constructor while the service is being created, so it uses the
     * main looper and the poll runnable always runs on the main thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Filled by the WIFI_INFO_ACTION broadcast. The serial number and name are also overwritten by
     * every parsed poll reply. Polling and posting only go out while the serial number is
     * non-empty.
     */
    private String mDeviceName = "";
    private String mDeviceAddress = "";
    private String mSerialNumber = "";
    private String mPhoneIdCode = ""; //移动设备编号


    /**
     * Allocated as 7 bytes in onCreate. Index 0 is the buckle, 1 and 2 are the low and high bytes
     * of the wet value, then come battery, temperature, posture bits and the static flag. The same
     * instance is broadcast and read by the alarm thread.
     */
    private byte[] mData; // MCU 全部数据
    private byte[] angleData = {0, 0, 0}; //MCU 原始数据中的三个轴角度数据

    /********************************
     * Network instructions
     *********************************/
    private final String getCapacitorUrl = CapacitorApp.SERVER_BASE + "/CapServer/interface_capacitor/getCapacitorInfo.html";
    private final String postCapCmdUrl = CapacitorApp.SERVER_BASE + "/CapServer/interface_capacitor/postCapDevCmd.html";

    /**
     * Never reassigned in this class, so every key-data broadcast reports true.
     */
    private boolean isWifiCommunication = true;
    /**
     * Rewritten every 500 ms by MonitorThread. It chooses between broadcasting a reading and
     * running the alarm check, and it also decides where the key-data request is sent.
     */
    private boolean showInfoActivityIsForeground = true; //判断主界面是否处理前台
    private static final long TIME_PERIOD = 1500; //网络数据传输周期 1.5秒
    /**
     * Written by CommandReceiver. MonitorThread only tests for 2, in which case it brings
     * ShowInfoActivity forward.
     */
    private byte screen_status = 1; //屏幕状态 1:亮屏 2:熄屏 3:解锁
    CommandReceiver cmdReceiver;
    /**
     * onDestroy joins this thread after clearing threadFlag, so the loop must keep re-checking
     * that flag.
     */
    private MonitorThread monitorThread;

    public DeviceManager parmManager;

    /**
     * Loop condition of MonitorThread. It is cleared by onDestroy, stopService and the stop-thread
     * and stop-service commands, and nothing in this class sets it back to true.
     */
    public boolean threadFlag = true;

    /**
     * Reference angles for roll detection. An x of 0 means no reference has been taken, so the
     * next reading is stored instead of compared.
     */
    private int x = 0;
    private int y = 0;
    private int z = 0;
    /**
     * Counts large angle jumps since checkSleepThread last reset it, which happens at the end of
     * each wait.
     */
    private int rolling_time = 0;
    /**
     * Monitor shared by the alarm thread, which notifies when the roll count reaches its
     * threshold, and the sleep-check thread, which waits on it for up to 60 s.
     */
    private final Object obj = new Object();
    private boolean checkSleepThreadFlag = true;

    /**
     * Static, so the timestamp of the last handled reading lasts as long as the process, even if
     * the service is created again.
     */
    private static long preDatetime; //记录上一次的时间戳
    /**
     * The alarm check resets the posture, temperature and humidity flags each time. The wake-up
     * flag is set only by the sleep-check thread and cleared after one alarm check has read it.
     */
    private static boolean hasPostureAlarm;    //姿态报警
    private static boolean hasTempratureAlarm; //体温报警
    private static boolean hasWakeUpAlarm;     //唤醒报警
    private static boolean hasHumidityAlarm;   //湿度报警
    private boolean hasErrorAlarm = false;     //判断有没有报警（四种任一报警即可）


    /**
     * Runs on the main thread. MonitorThread posts what == 1 whenever DaemonService is not found,
     * so starting it and re-sending the key data happen here instead of on the worker thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        //主线程中有效
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                /**
                 * 请求相关服务
                 */
                startDaemonService();
                sendWifiInfoToDaemon();
            }
        }
    };

    //daemon 单实例远程服务
    private IServiceInterface aidlDaemonService = new IServiceInterface.Stub() {

        // Binder stub returned from onBind. startDaemonService also calls it as a local object, so
        // its methods run directly in this process without any IPC.
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
        }

        @Override
        public void stopService() throws RemoteException {
            Intent in = new Intent(getBaseContext(), DaemonService.class);
            getBaseContext().stopService(in);
        }

        // Only logs; the argument is ignored.
        @Override
        public void setCommunicationType(boolean iswifi) throws RemoteException {
            Log.d(TAG, "setCommunicationType(boolean wifiCommunication) is called!");

        }

        @Override
        public void startService() throws RemoteException {
            // Starts DaemonService through the base context. Repeated calls while it runs just
            // deliver another start command.
            Intent in = new Intent(getBaseContext(), DaemonService.class);
            getBaseContext().startService(in);
        }
    };

    /**
     * 发送广播
     */
    private void sendWifiInfoToDaemon() {
        // mDeviceAddress is set only by the WIFI_INFO_ACTION broadcast, so nothing is sent until
        // that has arrived. The CMD_GET_NAME_ADDR reply sends the same extras but checks the
        // serial number instead.
        if (!mDeviceAddress.equals("") && !mDeviceName.equals("")) {
            Intent intent = new Intent();
            intent.setAction("android.intent.action.hsWifiKeyData");
            intent.putExtra("DevName", mDeviceName);
            intent.putExtra("DevAddress", mDeviceAddress);
            intent.putExtra("SerialNumber", mSerialNumber);
            intent.putExtra("Communication", isWifiCommunication);
            intent.putExtra("PhoneIdCode", mPhoneIdCode);
            sendBroadcast(intent);
        }
    }

    /**
     * 内存紧张时检查守护服务是否在运行。
     */
    @Override
    public void onTrimMemory(int level) {
        // Every trim level, whatever its value, leads to the daemon check.
        startDaemonService();
    }

    /**
     * 检察服务是否在运行，不是则启动它。
     */
    private void startDaemonService() {
        // The service is matched by its class name as a string. Renaming DaemonService means
        // changing this string and the one in MonitorThread.
        if (!CheckUtils.isServiceWork(this, "com.belrivia.service.DaemonService")) {
            try {
                Log.d(TAG, "DaemonService booting...");
                aidlDaemonService.startService();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return (IBinder) aidlDaemonService;
    }

    /**
     * 发送通知
     * 提示用户设定。
     */
    public void notificationDefine() {
        // Channels exist from API 26. The id created here must match the one set on the builder
        // further down, or the notification has no channel on those versions.
        if (Build.VERSION.SDK_INT >= 26) {
            //创建通道
            String CHANNEL_ONE_ID = "com.belrivia.cn";
            String CHANNEL_ONE_NAME = "Channel One";
            NotificationChannel notificationChannel
                    = new NotificationChannel(CHANNEL_ONE_ID,
                    CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);

            notificationChannel.enableLights(true);//开启通知指示灯
            notificationChannel.setLightColor(Color.RED);//指示灯颜色
            notificationChannel.setShowBadge(true);//显示角标
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            //创建通知渠道
            mNotifyMgr.createNotificationChannel(notificationChannel);
        }

        Notification.Builder mNotifyBuilder = new Notification.Builder(getApplicationContext());
        //设置通知点击后跳转 到 ShowInfoActivity
        Intent intent = new Intent(this, ShowInfoActivity.class);
        // From API 31 a PendingIntent must declare mutability, and this one is never modified.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        mNotifyBuilder.setContentIntent(pIntent)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher))
                .setContentTitle("温馨提示：WifiService") //标题
                .setSmallIcon(R.mipmap.ic_launcher)//小图标 和 app 图标一致
                .setContentText("请不要关闭此通知，否则后台服务可能接收不到尿布湿的数据。")
                .setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= 26) {
            mNotifyBuilder.setChannelId("com.belrivia.cn");
        }
        // Called from onCreate, so the service turns foreground before any polling starts.
        startForeground(1, mNotifyBuilder.build());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate is here! ");
        mContext = WifiService.this;
        /**
         * 注册广播接收器
         */
        cmdReceiver = new CommandReceiver();
        IntentFilter cmdFilter = new IntentFilter();
        cmdFilter.addAction(CMD_ACTION);
        cmdFilter.addAction(WIFI_INFO_ACTION);
        cmdFilter.addAction(WIFI_ADVER_ACTION);
        cmdFilter.addAction(Intent.ACTION_SCREEN_ON);
        cmdFilter.addAction(Intent.ACTION_SCREEN_OFF);
        cmdFilter.addAction(Intent.ACTION_USER_PRESENT);
        // From API 33 the receiver is registered as not exported, so it gets this app's own
        // broadcasts plus the system screen broadcasts. Older versions require
        // CapacitorApp.RECEIVER_PERMISSION from senders instead.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(cmdReceiver, cmdFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cmdReceiver, cmdFilter, CapacitorApp.RECEIVER_PERMISSION, null);
        }

        // onReceive and the poll both run on the main thread, which is busy in onCreate.
        // Allocating mData after registering the receiver therefore still happens before any reply
        // or broadcast can use it.
        monitorThread = new MonitorThread();
        monitorThread.start();
        notificationDefine();
        mData = new byte[7];

        //设备管理对象
        parmManager = DeviceManager.getInstance();
        // The alarm check and sleep-check thread read their switches and thresholds from this
        // manager, so it is initialised before checkSleepThread starts.
        parmManager.init(mContext);

        checkSleepThread(); //开启检查滚动次数线程
    }

    @Override
    @SuppressLint("WrongConstant")
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d(TAG, "onStartCommand is here! ");
        // Every start command restarts the poll timer with the current serial number.
        wifiStart();
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy is called ! ");
        super.onDestroy();
        // Receivers registered in onCreate must be unregistered here, or the system reports the
        // leak.
        unregisterReceiver(cmdReceiver);
        threadFlag = false; //结束工作线程
        checkSleepThreadFlag = false;
        boolean retry = true;
        // join is retried until it completes, so the main thread may block while the monitor
        // finishes its current 500 ms pass. The sleep-check thread is not joined and stops after
        // its current wait.
        while (retry) {
            try {
                monitorThread.join();
                retry = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        getCapDataTimer(false);
        stopForeground(true);

        // Limited to this package by setPackage.
        Intent intent = new Intent();//关闭进程
        intent.setAction("sbr.service.kill");
        intent.setPackage(getPackageName());
        mContext.sendBroadcast(intent);
    }

    private void stopDaemonService() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.hsStopDaemon");
        intent.putExtra("msgType", 138); // 0x8a
        sendBroadcast(intent);
    }

    /**
     * A separate, argument-free method, not Context.stopService. It clears the monitor loop flag,
     * asks DaemonService to stop by broadcast, then stops this service.
     */
    public void stopService() {
        Log.d(TAG, "stopService is here ! ");
        /**
         * 1.结束守护服务
         * 2.结束本身
         */
        threadFlag = false;
        stopDaemonService();
        stopSelf();
    }

    //启动wifi
    private void wifiStart() {
        Log.d(TAG, "Wifi start. ");
        // Removing the pending runnable before posting means repeated calls never leave two poll
        // chains running.
        getCapDataTimer(false);
        getCapDataTimer(true);
    }

    //定时器 1.5秒周期
    private void getCapDataTimer(boolean isRun) {
        if (isRun) {
            mHandler.postDelayed(runnable, TIME_PERIOD);
        } else {
            mHandler.removeCallbacks(runnable);
        }
    }

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // The query string is rebuilt on each tick so that a serial number changed by a reply
            // or broadcast is used on the next poll.
            String params = "Index=getCapacitorDada" + "&SerialNumber=" + mSerialNumber;
            // Removing itself before the single repost keeps exactly one tick pending. The chain
            // keeps running even while the serial number is empty or the request throws.
            mHandler.removeCallbacks(runnable);
            try {
                if ((mSerialNumber != null) && (!mSerialNumber.equals(""))) {
                    HttpUtils.doPostAsyn(getCapacitorUrl, params, mWifiCallback,false);
                } else {
                    LogUtils.e(TAG, "Error serialNumber is null !!!");
                }
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(TAG, "HttpUtils.doPostAsyn fail!");
                mHandler.postDelayed(this, TIME_PERIOD);
                return;
            }
            mHandler.postDelayed(this, TIME_PERIOD);
        }
    };

    /**
     * 网络请求回调。
     */
    HttpUtils.CallBack mWifiCallback = new HttpUtils.CallBack() {
        @Override
        public void onRequestComplete(String result) {
            // A null or empty reply leaves every field untouched.
            if ((result != null) && (!result.equals(""))) {
                Log.d(TAG,result);
            } else {
                Log.e(TAG, "mWifiCallback Rev data is empty! ");
                return;
            }
            long datetime = 0;
            try {
                // Any missing key throws JSONException and the reading is dropped. Values assigned
                // before that key keep their new contents.
                JSONObject object = new JSONObject(result);
                mSerialNumber = object.getString("serialnumber");
                mDeviceName = object.getString("devicename");
                int wetData = object.getInt("wetData");
                // The casts keep the low 8 bits, so a server value of 200 becomes -56. The angle
                // comparison in the alarm check works on these signed values.
                angleData[0] = (byte) object.getInt("accX");
                angleData[1] = (byte) object.getInt("accY");
                angleData[2] = (byte) object.getInt("accZ");
                mData[0] = (byte) object.getInt("buckle");
                // The wet value is split into its low and high bytes. For 291 (0x0123), mData[1] =
                // 0x23 and mData[2] = 0x01, and any bits above 16 are lost.
                mData[1] = (byte) (wetData & 0xFF);
                mData[2] = (byte) ((wetData >> 8) & 0xFF);
                mData[3] = (byte) object.getInt("batteryVoltage");
                mData[4] = (byte) object.getInt("temperature");
                mData[5] = (byte) object.getInt("sleepPosture");
                mData[6] = (byte) object.getInt("staticFlag");

                datetime = object.getLong("datetime");

            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
            long currentDatetime = System.currentTimeMillis();
            // The reply timestamp is compared with the phone clock in units of 60000 ms. A span
            // above 4 ends processing before preDatetime changes.
            long timeSpanMin = TimeUtils.getTimeSpan(currentDatetime, datetime, 60000);
            if (timeSpanMin > 4) {
                LogUtils.e(TAG, "Time is out of date, greater than 4 minutes.");
                return;
            }
            // With unit 1, any difference from the last handled timestamp counts as a new reading.
            // Since polls repeat every 1.5 s, an unchanged device timestamp is seen many times and
            // handled only once.
            long timeSpan = TimeUtils.getTimeSpan(datetime, preDatetime, 1);
            if (timeSpan != 0) {
                preDatetime = datetime; //已经接收过的数据，不处理。
                // The foreground flag may be up to one monitor pass (500 ms) old when this choice
                // is made.
                if (!showInfoActivityIsForeground) {
                    //主界面不是前台，做出错误处理
                    capInfoHandle(); //异常处理
                    Log.d(TAG, "capInfoHandle() is called !");
                } else {
                    //主界面是前台，广播尿布湿信息
                    Intent intent = new Intent();
                    intent.setAction("android.intent.action.hsCapData");
                    intent.putExtra("data", mData);
                    intent.putExtra("angle",angleData);
                    sendBroadcast(intent);
                    Log.d(TAG, "Send broadcast to showInfoActivity.");
                }
            } else {
                LogUtils.e(TAG, "The data got is same, don't handle !");
            }
        }
    };


    /**
     * Reply handler for the settings posted by startAdvertising. It logs any non-empty reply and
     * returns early if type, data or describe cannot be read.
     */
    HttpUtils.CallBack mCommandCallback = new HttpUtils.CallBack() {
        @Override
        public void onRequestComplete(String result) {
            if ((result != null) && (!result.equals(""))) {
                LogUtils.e(TAG, result);
            } else {
                return;
            }
            try {
                JSONObject object = new JSONObject(result);
                String type = object.getString("type");
                String data = object.getString("data");
                String describe = object.getString("describe");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }
        }
    };

    /**
     * Runs on the main thread. The command, key-data and settings actions are tested one after
     * another, not as alternatives, and the screen actions form their own chain.
     */
    private class CommandReceiver extends BroadcastReceiver {
        CommandReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (CMD_ACTION.equalsIgnoreCase(action)) {
                int msgType = intent.getIntExtra("msgType", -1);
                // Only the monitor loop stops. Polling and the sleep-check thread keep running.
                if (msgType == CMD_STOP_THREAD) {
                    threadFlag = false;
                    Log.d(TAG, "Receive command is stop thread .");
                }
                if (msgType == CMD_STOP_SERVICE) {
                    threadFlag = false;
                    Log.d(TAG, "Receive command is stopService .");
                    try {
                        // The 200 ms pause blocks the main thread before stopService runs.
                        Thread.sleep(200);
                        stopService();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
                if (msgType == CMD_GET_NAME_ADDR) {
                    // Replies with the current key data, gated on the serial number rather than
                    // the name and address checked by sendWifiInfoToDaemon.
                    if (mSerialNumber != null && !mSerialNumber.equals("")) {
                        Intent intent1 = new Intent();
                        intent1.setAction("android.intent.action.hsWifiKeyData");
                        intent1.putExtra("DevName", mDeviceName);
                        intent1.putExtra("DevAddress", mDeviceAddress);
                        intent1.putExtra("SerialNumber", mSerialNumber);
                        intent1.putExtra("Communication", isWifiCommunication);
                        intent1.putExtra("PhoneIdCode", mPhoneIdCode);
                        sendBroadcast(intent1);
                    }
                }

                if (msgType == CMD_STOP_ADVER) {
                    stopAdvertising();
                }
            }

            if (WIFI_INFO_ACTION.equalsIgnoreCase(action)) {

                // A missing extra makes the field null. The serial-number checks in the poll and
                // monitor test for null before equals.
                mDeviceName = intent.getStringExtra("DevName");
                mDeviceAddress = intent.getStringExtra("DevAddress");
                mSerialNumber = intent.getStringExtra("SerialNumber");
                mPhoneIdCode = intent.getStringExtra("PhoneIdCode");

                Log.d(TAG, "Receive broadcast will be start wifi ! "
                        + "mDeviceName:" + mDeviceName
                        + " mDeviceAddress:" + mDeviceAddress);
                // Restarting the timer makes the next poll use the serial number just received.
                wifiStart();
            }

            if (WIFI_ADVER_ACTION.equalsIgnoreCase(action)) {

                // startAdvertising reads indexes 0 to 10, so the extra must hold at least 11
                // bytes. DeviceManager is initialised again after the post has been queued.
                byte[] data = intent.getByteArrayExtra("AdverData");
                startAdvertising(data);
                parmManager.init(mContext);
            }

            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                Log.d(TAG, "ACTION_SCREEN_ON");
                screen_status = 1;
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                Log.d(TAG, "ACTION_SCREEN_OFF");
                screen_status = 2;
            } else if (Intent.ACTION_USER_PRESENT.equals(action)) {
                Log.d(TAG, "ACTION_USER_PRESENT");
                screen_status = 3;
            }
        }
    }

    private void stopAdvertising() {

    }

    //发送
    private void startAdvertising(byte[] data) {
        // Unpacks the settings array into named fields, sends them as one JSON object, and posts
        // it only while a serial number is known.
        byte pantsCodeNumber = data[0];
        byte urineWetRemind = data[1];
        // Byte 2 is the low half and byte 3 the high half, both taken as unsigned. For data[2] =
        // 0x34 and data[3] = 0x12 the result is 0x1234, or 4660.
        int urineWetData = (data[3] & 0xFF) << 8 | (data[2] & 0xFF); //低位补齐
        byte kickQuiltSw = data[4];
        byte temperature = data[5];
        byte wakeupRemind = data[6];
        byte frequencyOfMotion = data[7];
        byte fallSleepRemind = data[8];
        byte wakeupFall = data[9];
        byte volume = data[10];

        JSONObject object = new JSONObject();
        try {
            object.put("phoneidcode", mPhoneIdCode);
            object.put("serialnumber", mSerialNumber);
            object.put("pantscodenumber", pantsCodeNumber);
            object.put("urinewetremind", urineWetRemind);
            object.put("urinewetdata", urineWetData);
            object.put("kickquiltsw", kickQuiltSw);
            object.put("temperature", temperature);
            object.put("wakeupremind", wakeupRemind);
            object.put("frequencyofmotion", frequencyOfMotion);
            object.put("fallsleepremind", fallSleepRemind);
            object.put("wakeupfall", wakeupFall);
            object.put("volume", volume);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        try {
            // The body is JSON text, unlike the form-style query string sent by the poll.
            String params_post = object.toString();
            Log.d(TAG, "send command to server: " + params_post);
            if ((mSerialNumber != null) && (!mSerialNumber.equals(""))) {
                HttpUtils.doPostAsyn(postCapCmdUrl, params_post, mCommandCallback,true);
            } else {
                LogUtils.e(TAG, "Error serialNumber is null !!!");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 启动 ShowInfoActivity
     */
    private void sendBroadcastCallStartUp() {
        // Starts the activity directly rather than by broadcast. FLAG_ACTIVITY_NEW_TASK is
        // required to start an activity from a service context.
        if (!showInfoActivityIsForeground) {  //自启动 ShowInfoActivity
            Intent startActivityIntent = new Intent(this, ShowInfoActivity.class);// 启动信息处理界面
            startActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(startActivityIntent);
            Log.d(TAG, "sendBroadcastCallStartUp ShowInfoActivity!");
        }
    }

    /**
     * 异常处理
     */
    private void capInfoHandle() {
        // A new thread is started for every fresh reading while ShowInfoActivity is in the
        // background. It reads mData and angleData directly from the fields that later replies
        // overwrite.
        new Thread() {
            @Override
            public void run() {
                // The wake-up flag is not reset here, because it belongs to the sleep-check
                // thread.
                hasErrorAlarm = false;
                hasPostureAlarm = false;   //姿态报警
                hasTempratureAlarm = false;//体温报警
                hasHumidityAlarm = false;  //湿度报警

                byte flag = mData[0];

                // A buckle byte of 0 skips every check below, but a pending wake-up alarm is still
                // consumed after this block.
                if (0 == flag){
                    LogUtils.e(TAG,"夹子已经松开！");
                } else{
                    int sw_wake_up = parmManager.getsw_wake_up();
                    // Every alarm switch in this method counts as enabled when its value is 1 or
                    // 2.
                    if(sw_wake_up ==1||sw_wake_up ==2 ){

                        // A change of more than 50 on any axis counts one roll and becomes the new
                        // reference. From x = 10 to 70 the change is 60, so it counts. From -100
                        // to 100 in the signed bytes the change is 200.
                        if(x==0){
                            x = angleData[0];
                            y = angleData[1];
                            z = angleData[2];

                        } else if ((Math.abs(angleData[0] - x) > 50) || (Math.abs(angleData[1] - y) > 50) || (Math.abs(angleData[2] - z) > 50)){

                            rolling_time ++;

                            // Reaching the threshold wakes the sleep-check thread early, which
                            // then raises the wake-up alarm and resets the count.
                            if (rolling_time >= parmManager.getval_rolling_time()){
                                synchronized (obj) {
                                    obj.notify();
                                }
                            }
                            x = angleData[0];
                            y = angleData[1];
                            z = angleData[2];
                        }
                    }


                    // The mask undoes sign extension of the high byte. For (byte) 0x81 the shift
                    // gives -32512, which masks to 0x8100, and the low byte is then added as
                    // unsigned.
                    int wetdata = (mData[2] << 8) & 0xFFFF;
                    wetdata += mData[1] & 0xFF;

                    int humValue = 0;
                    // A zero wet value keeps humValue at 0 and avoids dividing by zero. For 240:
                    // 24000 / 240 = 100, at least 50, so 70. For 500: 48 is below 50, so 101760 /
                    // 500 - 192 = 11. For 600: 169 - 192 = -23, clamped to 0.
                    if (wetdata != 0){
                        humValue = 24000 / wetdata;
                        if (humValue < 50){
                            humValue = 101760 / wetdata - 192;
                        } else {
                            humValue = humValue - 30;
                        }
                        if (humValue < 0) humValue = 0;
                    }

                    // For humValue 70 with code number 0 this returns 40.
                    int hum = humidityPercent(humValue);

                    int sw_humidity = parmManager.getsw_humidity();
                    // Settings 1 to 4 require 25, 50, 75 or 100 percent, each only with the
                    // humidity switch on. Any other setting leaves the alarm off.
                    switch (parmManager.getval_humidity()) {
                        case 1:
                            if ((hum >= 25)
                                    && ((sw_humidity == 1) || (sw_humidity == 2)))
                                hasHumidityAlarm = true;
                            break;
                        case 2:
                            if ((hum >= 50)
                                    && ((sw_humidity == 1) || (sw_humidity == 2)))
                                hasHumidityAlarm = true;
                            break;
                        case 3:
                            if ((hum >= 75)
                                    && ((sw_humidity == 1) || (sw_humidity == 2)))
                                hasHumidityAlarm = true;
                            break;
                        case 4:
                            if ((hum >= 100)
                                    && ((sw_humidity == 1) || (sw_humidity == 2)))
                                hasHumidityAlarm = true;
                            break;
                        default:
                            hasHumidityAlarm = false;
                            break;
                    }

                    // The raw byte is read as unsigned and halved with integer division, so 73
                    // becomes 36. The alarm fires when the result is below the configured value
                    // and the switch is on.
                    int temperature = (mData[4] & 0xFF)/2;

                    int sw_kick_quilt = parmManager.getsw_kick_quilt();
                    //冰袋 && 蹬被子
                    if ((temperature < parmManager.getval_temperature())
                            && ((sw_kick_quilt == 1) || (sw_kick_quilt == 2)) ){
                        hasTempratureAlarm = true;
                    }

                    byte sleepPosture = mData[5];
                    // Bit 0 is face-down and bit 4 is fall. For 0x11 only the face-down switch is
                    // consulted, because fall is checked only when bit 0 is clear.
                    byte facedown_sleep = (byte)(sleepPosture & 0x01); //俯睡
                    byte fall_down = (byte)((sleepPosture >> 4) & 0x01); //摔倒

                    if (facedown_sleep == 1){
                        int sw_face_down_sleep = parmManager.getsw_face_down_sleep();
                        if ((sw_face_down_sleep == 1)
                                || (sw_face_down_sleep == 2)){
                            hasPostureAlarm = true;
                        }
                    } else if (fall_down == 1){
                        int sw_fall_down = parmManager.getsw_fall_down();
                        if ((sw_fall_down == 1)
                                || (sw_fall_down == 2)){
                            hasPostureAlarm = true;
                        }
                    }
                }

                //hasWakeUpAlarm 放在了 检查sleep 线程里面 处理了。
                if (hasTempratureAlarm || hasPostureAlarm || hasWakeUpAlarm || hasHumidityAlarm)
                        hasErrorAlarm = true;
                hasWakeUpAlarm = false; //检查线程置的报警只用一次

                // The 1 s pause holds only this worker thread.
                if (hasErrorAlarm){
                    if (!showInfoActivityIsForeground){
                        sendBroadcastCallStartUp();
                        try {
                            Thread.sleep(1000); //延时1秒
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }

            }//thread run
        }.start();
    }

    //检查rolliing_time 线程
    public void checkSleepThread(){
        // Each pass waits 60 s or until notified, then compares the roll count with the threshold
        // and resets it. The count therefore covers at most one window, and a wake-up alarm lasts
        // until the next alarm check reads it.
        new Thread() {
            @Override
            public void run() {
                while(checkSleepThreadFlag){
                    synchronized (obj) {
                        try {
                            //设定 60秒
                            obj.wait(60*1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                    if (rolling_time >= parmManager.getval_rolling_time()){
                        hasWakeUpAlarm = true;
                    }
                    rolling_time = 0;
                }

            }
        }.start();
    }

    //监控 DaemonService 和前端 Activity 是否存在
    public class MonitorThread extends Thread {
        /**
         * Class names are matched as strings, so renaming either class means changing these
         * values.
         */
        private final String daemServ = "com.belrivia.service.DaemonService";
        private final String showInfoAct = "com.belrivia.capachomsafe.ShowInfoActivity";

        @Override
        public void run() {
            while (threadFlag) {
                // Starting the daemon is handed to the main-thread handler on every 500 ms pass in
                // which it is not running.
                if (!CheckUtils.isServiceWork(WifiService.this, daemServ)) {
                    Message message = Message.obtain();
                    message.what = 1;
                    handler.sendMessage(message);
                }
                // The foreground flag tested here was set on the previous pass, because it is
                // refreshed further down the loop.
                if (mSerialNumber == null || mSerialNumber.equals("")) {
                    if (showInfoActivityIsForeground) {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.hsControlCmdFromShow");
                        intent.putExtra("msgType", CMD_GET_WIFI_DEVSN); // 0x9
                        sendBroadcast(intent);
                        Log.d(TAG, "Ask showInfoActivity for key data!");
                    } else {
                        Intent intent = new Intent();
                        intent.setAction("android.intent.action.hsControlCmdFromDaemon");
                        intent.putExtra("msgType", CMD_GET_WIFI_DEVSN); // 0x9
                        sendBroadcast(intent);
                        Log.d(TAG, "Ask DaemonService for key data!");
                    }
                }

                // This is the only place the foreground flag is written. Polling and the alarm
                // check read it.
                if (CheckUtils.isForeground(WifiService.this, showInfoAct)) {
                    showInfoActivityIsForeground = true;
                } else {
                    showInfoActivityIsForeground = false;
                }

                if (!showInfoActivityIsForeground) {
                    // Only logs; the result changes nothing.
                    if (ActivityUtils.isActivityExists("com.belrivia.espwifidabt", "com.belrivia.capachomsafe.ShowInfoActivity")) {
                        Log.d(TAG, "ShowInfoActivity is exists !");
                    }
                }

                //在主界面不是前台，熄屏时，将主界面置顶。
                if (!showInfoActivityIsForeground && (screen_status == 2)) {
                    Log.d(TAG,"Main UI will set top !");
                    sendBroadcastCallStartUp();
                }

                try {
                    // Sets the 500 ms period of this loop. An interruption only shortens one pass.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 判断湿度，返回湿度百分率
     */
    private int humidityPercent(int val){
        // Maps a raw value to a percentage by step thresholds. Codes 0 and 1 share a table, codes
        // 2 to 4 use higher breakpoints, and any other code returns 0. For 70: code 0 gives 40 (at
        // least 66), code 2 gives 40 (at least 70), and code 4 gives 30 (at least 68).
        int codenumber = parmManager.getCodeNumber();
        if (codenumber == 0) {
            //标准
            int[] humiditySerialStandardNumber = {12, 24, 30, 42, 66, 90, 110,
                    130, 140, 160, 200, 240};
            // Thresholds are tested from largest to smallest, so the first match is the highest
            // step reached. Values at or above the last entry give 100, and values below the first
            // give 0.
            if (val >= humiditySerialStandardNumber[11]) {
                return 100;
            } else if (val >= humiditySerialStandardNumber[10]) {
                return 90;
            } else if (val >= humiditySerialStandardNumber[9]) {
                return 80;
            } else if (val >= humiditySerialStandardNumber[8]) {
                return 75;
            } else if (val >= humiditySerialStandardNumber[7]) {
                return 70;
            } else if (val >= humiditySerialStandardNumber[6]) {
                return 60;
            } else if (val >= humiditySerialStandardNumber[5]) {
                return 50;
            } else if (val >= humiditySerialStandardNumber[4]) {
                return 40;
            } else if (val >= humiditySerialStandardNumber[3]) {
                return 30;
            } else if (val >= humiditySerialStandardNumber[2]) {
                return 25;
            } else if (val >= humiditySerialStandardNumber[1]) {
                return 20;
            } else if (val >= humiditySerialStandardNumber[0]) {
                return 10;
            }
            return 0;
        } else if (codenumber == 1) {
            int[] humiditySerialStandardNumber = {12, 24, 30, 42, 66, 90, 110,
                    130, 140, 160, 200, 240};

            if (val >= humiditySerialStandardNumber[11]) {
                return 100;
            } else if (val >= humiditySerialStandardNumber[10]) {
                return 90;
            } else if (val >= humiditySerialStandardNumber[9]) {
                return 80;
            } else if (val >= humiditySerialStandardNumber[8]) {
                return 75;
            } else if (val >= humiditySerialStandardNumber[7]) {
                return 70;
            } else if (val >= humiditySerialStandardNumber[6]) {
                return 60;
            } else if (val >= humiditySerialStandardNumber[5]) {
                return 50;
            } else if (val >= humiditySerialStandardNumber[4]) {
                return 40;
            } else if (val >= humiditySerialStandardNumber[3]) {
                return 30;
            } else if (val >= humiditySerialStandardNumber[2]) {
                return 25;
            } else if (val >= humiditySerialStandardNumber[1]) {
                return 20;
            } else if (val >= humiditySerialStandardNumber[0]) {
                return 10;
            }
            return 0;
        } else if (codenumber == 2) {
            int[] humiditySerialStandardNumber = {16, 32, 40, 50, 70, 90, 118, 146,
                    160, 184, 232, 280};

            if (val >= humiditySerialStandardNumber[11]) {
                return 100;
            } else if (val >= humiditySerialStandardNumber[10]) {
                return 90;
            } else if (val >= humiditySerialStandardNumber[9]) {
                return 80;
            } else if (val >= humiditySerialStandardNumber[8]) {
                return 75;
            } else if (val >= humiditySerialStandardNumber[7]) {
                return 70;
            } else if (val >= humiditySerialStandardNumber[6]) {
                return 60;
            } else if (val >= humiditySerialStandardNumber[5]) {
                return 50;
            } else if (val >= humiditySerialStandardNumber[4]) {
                return 40;
            } else if (val >= humiditySerialStandardNumber[3]) {
                return 30;
            } else if (val >= humiditySerialStandardNumber[2]) {
                return 25;
            } else if (val >= humiditySerialStandardNumber[1]) {
                return 20;
            } else if (val >= humiditySerialStandardNumber[0]) {
                return 10;
            }
            return 0;
        } else if (codenumber == 3) {
            int[] humiditySerialStandardNumber = {20, 40, 50, 60, 80, 100, 132, 164,
                    180, 204, 252, 300};

            if (val >= humiditySerialStandardNumber[11]) {
                return 100;
            } else if (val >= humiditySerialStandardNumber[10]) {
                return 90;
            } else if (val >= humiditySerialStandardNumber[9]) {
                return 80;
            } else if (val >= humiditySerialStandardNumber[8]) {
                return 75;
            } else if (val >= humiditySerialStandardNumber[7]) {
                return 70;
            } else if (val >= humiditySerialStandardNumber[6]) {
                return 60;
            } else if (val >= humiditySerialStandardNumber[5]) {
                return 50;
            } else if (val >= humiditySerialStandardNumber[4]) {
                return 40;
            } else if (val >= humiditySerialStandardNumber[3]) {
                return 30;
            } else if (val >= humiditySerialStandardNumber[2]) {
                return 25;
            } else if (val >= humiditySerialStandardNumber[1]) {
                return 20;
            } else if (val >= humiditySerialStandardNumber[0]) {
                return 10;
            }
            return 0;
        } else if (codenumber == 4) {
            int[] humiditySerialStandardNumber = {24, 48, 60, 68, 88, 118, 149, 196,
                    230, 259, 339, 480};

            if (val >= humiditySerialStandardNumber[11]) {
                return 100;
            } else if (val >= humiditySerialStandardNumber[10]) {
                return 90;
            } else if (val >= humiditySerialStandardNumber[9]) {
                return 80;
            } else if (val >= humiditySerialStandardNumber[8]) {
                return 75;
            } else if (val >= humiditySerialStandardNumber[7]) {
                return 70;
            } else if (val >= humiditySerialStandardNumber[6]) {
                return 60;
            } else if (val >= humiditySerialStandardNumber[5]) {
                return 50;
            } else if (val >= humiditySerialStandardNumber[4]) {
                return 40;
            } else if (val >= humiditySerialStandardNumber[3]) {
                return 30;
            } else if (val >= humiditySerialStandardNumber[2]) {
                return 25;
            } else if (val >= humiditySerialStandardNumber[1]) {
                return 20;
            } else if (val >= humiditySerialStandardNumber[0]) {
                return 10;
            }
            return 0;
        }
        // An unknown code number always gives 0, so no humidity threshold of 25 or more can be
        // met.
        return 0;
    }
}
