/*
 * Keeps one of two transport services, Wi-Fi or Bluetooth, running in the background and passes it
 * the stored device identity. MonitorThread polls every 500 ms. Until it first finds either
 * service running, it counts misses; on every third miss it reloads the saved configuration and
 * then either stops this service or asks the Handler to start the configured transport. After that
 * first find, it restarts that transport whenever it stops, and requests key data while identity
 * fields are empty. CommandReceiver updates the shared name, address, serial and mode fields from
 * broadcasts, and the AIDL stub starts or stops whichever service isWifiCommunication selects.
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
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;

import com.belrivia.capachomsafe.ShowInfoActivity;
import com.belrivia.capachomsafe.StaticValues;
import com.belrivia.espwifidabt.CapacitorApp;
import com.belrivia.espwifidabt.R;
import com.wh.tools.CheckUtils;
import com.wh.util.LogUtils;

public class DaemonService extends Service {
    private static final String TAG = "DaemonService";
    static final int CMD_STOP_SERVICE = 1;
    static final int CMD_SEND_DATA = 2;
    static final int CMD_SYSTEM_EXIT = 3;
    /**
     * CMD_STOP_THREAD arrives in an hsStopDaemon broadcast and only clears threadFlag, which ends
     * MonitorThread's loop but leaves the service running.
     */
    static final int CMD_STOP_THREAD = 16;

    /**
     * CMD_GET_NAME_ADDR is sent by getDevKeyInfo and also answered by CommandReceiver;
     * CMD_GET_WIFI_DEVSN is only answered.
     */
    static final int CMD_GET_NAME_ADDR = 7;
    static final int CMD_GET_WIFI_DEVSN = 9;


    /**
     * Selects the transport: true means WifiService, false BluetoothService. It is static, so it
     * is shared by every instance, and it is written by the monitor thread, the receiver,
     * loadConfig and the AIDL setter.
     */
    public static boolean isWifiCommunication = true;
    private CommandReceiver cmdReceiver;
    /**
     * Loop condition for MonitorThread. It is cleared by onDestroy, stopService and both stop
     * commands, and nothing sets it back to true, so a stopped thread is not restarted within this
     * instance.
     */
    private boolean threadFlag = true;
    private MonitorThread monitorThread;
    /**
     * Stays true until the monitor thread first sees either transport service running. Being
     * static, it keeps its value across service instances in the same process. While it is true,
     * onTrimMemory does nothing.
     */
    private static boolean firstScan = true;
    /**
     * Counts monitor passes that found neither service. Static like firstScan, and reset to 0 once
     * it passes 2.
     */
    private static int dieCount;

    /**
     * Identity fields start as empty strings. loadConfig and the key-data broadcasts overwrite
     * them; the broadcasts store null when an extra is absent.
     */
    private String mDeviceName = "";
    private String mDeviceAddress = "";
    private String mSerialNumber= "";
    private String mPhoneIdCode = "";
    /**
     * Loaded from capConfig; a value of 1 makes the monitor thread stop this service instead of
     * restarting a transport.
     */
    private int mAppExitCheck = 0;
    /**
     * Copied into StaticValues.Version before a transport is restarted from saved configuration;
     * defaults to 2 when not stored.
     */
    private int mStaticValues = 2;

    private Context mContext;

    /**
     * Broadcasts the device name and address to this package only. It is skipped in Wi-Fi mode or
     * while either field is empty.
     */
    private void sendBtInfoToBtSev()
    {
        if( isWifiCommunication == true )
            return;

        if( mDeviceAddress.equals("") || mDeviceName.equals("") )
            return;

        Intent bluetoothAdr = new Intent();
        bluetoothAdr.setAction("android.intent.action.hsBluetoothAdr");
        bluetoothAdr.setPackage(getPackageName());
        bluetoothAdr.putExtra("DevName", mDeviceName);
        bluetoothAdr.putExtra("DevAddress", mDeviceAddress);
        sendBroadcast(bluetoothAdr);
    }

    /**
     * Wi-Fi counterpart of sendBtInfoToBtSev that also carries the serial number and phone id
     * code. Only name and address must be non-empty, so an empty serial number is still sent.
     */
    private void sendWifInfoToWifiSev()
    {
        if( isWifiCommunication == false )
            return;

        if( this.mDeviceAddress.equals("") || this.mDeviceName.equals("") )
            return;

        Intent wifiAdr = new Intent();
        wifiAdr.setAction("android.intent.action.hsWifiAdr");
        wifiAdr.setPackage(getPackageName());
        wifiAdr.putExtra("DevName", mDeviceName);
        wifiAdr.putExtra("DevAddress", mDeviceAddress);
        wifiAdr.putExtra("SerialNumber", mSerialNumber);
        wifiAdr.putExtra("PhoneIdCode", mPhoneIdCode);
        sendBroadcast(wifiAdr);
    }

    /**
     * Uses memory-trim callbacks as an extra chance to restart the active transport, but only
     * after the first scan has chosen a mode. Each start method returns early if its service is
     * already running.
     */
    @Override
        public void onTrimMemory(int level) {
            Log.d( TAG, "onTrimMemory(int level) is called !");
            if( firstScan == false) {
                if (isWifiCommunication) {
                    Log.d( TAG, "onTrimMemory() boot wifi !");
                    startWifiService();
                } else {
                    Log.d( TAG, "onTrimMemory() boot bt !");
                    startBluetoothService();
                }
            }
        }

    /**
     * Puts this service in the foreground with notification id 2. On Android 8.0 and later the
     * channel must exist and be set on the builder before startForeground, so it is created first.
     * Tapping the notification opens ShowInfoActivity through an immutable PendingIntent.
     */
    public void notificationDefine()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("com.belrivia.cn", "Channel One", NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.setShowBadge(true);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
        }

        Notification.Builder builder = new Notification.Builder(this.getApplicationContext());
        Intent nfIntent = new Intent(this, ShowInfoActivity.class); //点击后跳转到ShowInfoActivity

        builder.setContentIntent(PendingIntent.getActivity(this, 0, nfIntent, PendingIntent.FLAG_IMMUTABLE))
                .setLargeIcon(BitmapFactory.decodeResource(this.getResources(),R.mipmap.ic_launcher))
                .setContentTitle("DaemonService")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentText("温馨提示：请不要关闭此通知，否则后台服务可能接收不到尿布湿的数据。")
                .setWhen(System.currentTimeMillis());

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { //Android 8.0必须加
            builder.setChannelId("com.belrivia.cn");
        }

        startForeground(2, builder.build()); //前台服务通知
    }

    /**
     * 创建Service
     */
    public void onCreate() {

        // Registers CommandReceiver for the four daemon actions, starts MonitorThread, then goes
        // foreground. onDestroy unregisters the receiver and joins the thread.
        Log.d( TAG, "onCreate() call . ");
        mContext = this;
        cmdReceiver = new CommandReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.hsStopDaemon");
        filter.addAction("android.intent.action.hsBluetoothKeyData");
        filter.addAction("android.intent.action.hsWifiKeyData");
        filter.addAction("android.intent.action.hsControlCmdFromDaemon");

        // From Android 13 a receiver registered at runtime must state whether it is exported, so
        // it is registered as not exported. Older versions instead require senders to hold
        // CapacitorApp.RECEIVER_PERMISSION.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(cmdReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(cmdReceiver, filter, CapacitorApp.RECEIVER_PERMISSION, null);
        }

        monitorThread = new MonitorThread();
        monitorThread.start();
        notificationDefine();
    }

    /**
     * Runs start requests from MonitorThread on the thread that created the service, because
     * Handler() binds to the current thread's Looper. what 1 starts Bluetooth and sends its
     * address, what 2 does the same for Wi-Fi, and other values are ignored.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch( msg.what )
            {
                case 1:
                    startBluetoothService();
                    sendBtInfoToBtSev();
                    break;
                case 2:
                    startWifiService();
                    sendWifInfoToWifiSev();
                    break;
            }
        }
    };

    /**
     * Sends an hsControlCmd broadcast with msgType CMD_GET_NAME_ADDR. The monitor thread calls it
     * on every pass while the running transport still lacks its identity fields.
     */
    private void getDevKeyInfo()
    {
        Intent startIntent = new Intent();
        startIntent.setAction("android.intent.action.hsControlCmd");
        startIntent.putExtra("msgType", CMD_GET_NAME_ADDR);
        sendBroadcast(startIntent);
    }

    /**
     * Reloads every persisted field from the private capConfig preferences, overwriting anything
     * received by broadcast. isWifiCommunication defaults to false here although the field starts
     * as true, so a config without that key selects Bluetooth.
     */
    private void loadConfig()
    {
        Log.d( TAG, "loadConfig is called !");
        // 读取配置文件
        SharedPreferences sharedPreferences = this.getSharedPreferences("capConfig",this.MODE_PRIVATE);
        isWifiCommunication = sharedPreferences.getBoolean("isWifiCommunication",false);
        mSerialNumber = sharedPreferences.getString("mSerialNumber","");
        mPhoneIdCode = sharedPreferences.getString("phoneIdCode","") ;
        mAppExitCheck = sharedPreferences.getInt("mAppExitCheck",0);
        mDeviceName = sharedPreferences.getString("mDeviceName","") ;
        mDeviceAddress = sharedPreferences.getString("mDeviceAddress","") ;
        mStaticValues = sharedPreferences.getInt("mStaticValues",2);

        Log.d( TAG, "mSerialNumber: " + mSerialNumber + " mDeviceName:" + mDeviceName + " mDeviceAddress:" + mDeviceAddress + " mAppExitCheck:" + mAppExitCheck + " mPhoneIdCode:" + mPhoneIdCode );
    }

    /**
     * Starts BluetoothService through the local AIDL stub unless the mode is Wi-Fi or the service
     * already runs. The stub's startService picks its target from isWifiCommunication, so the
     * early return keeps this call from starting Wi-Fi instead. A RemoteException is only printed.
     */
    private void startBluetoothService()
    {
        if( isWifiCommunication == true ) {
            return;
        }

        if( CheckUtils.isServiceWork(this, "com.belrivia.service.BluetoothService") == false) {
            try
            {
                aidlCommunicationService.startService();
                Log.d( TAG, "BluetoothService will be start ! ");
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Mirror of startBluetoothService for WifiService. The same stub call starts Wi-Fi here
     * because the guard has already ensured isWifiCommunication is true.
     */
    private void startWifiService()
    {
        if( isWifiCommunication == false ) {
            return;
        }

        if( CheckUtils.isServiceWork(this, "com.belrivia.service.WifiService") == false) {
            try
            {
                aidlCommunicationService.startService();
                Log.d( TAG, "WifiService will be start ! ");
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 服务中的通信接口
     */
    private IServiceInterface aidlCommunicationService = new IServiceInterface.Stub()
    {

        // Stops whichever transport the current isWifiCommunication names and leaves the other one
        // alone.
        @Override
        public void stopService() throws RemoteException
        {
            if(isWifiCommunication) {
                Intent wifiservice = new Intent(getBaseContext(), WifiService.class);
                getBaseContext().stopService(wifiservice);
            }else{
                Intent btservice = new Intent(getBaseContext(), BluetoothService.class);
                getBaseContext().stopService(btservice);
            }

        }

        // Accepts the call and does nothing with its arguments.
        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
        }

        // Starts the transport chosen by isWifiCommunication at the moment of the call.
        @Override
        public void startService() throws RemoteException {
            if(isWifiCommunication) {
                Intent wifiservice = new Intent(getBaseContext(), WifiService.class);
                getBaseContext().startService(wifiservice);
            }else{
                Intent btservice = new Intent(getBaseContext(), BluetoothService.class);
                getBaseContext().startService(btservice);
            }
        }

        // Only switches the shared mode flag and neither stops the old transport nor starts the
        // new one. Once firstScan is false, the monitor thread starts the newly chosen service on
        // its next pass if it is not running; while firstScan is true, the scan may overwrite the
        // flag again.
        @Override
        public void setCommunicationType(boolean wifiCommunication) throws RemoteException {
            isWifiCommunication = wifiCommunication;
            Log.d( TAG, "setCommunicationType(boolean wifiCommunication) is called!");
        }

    };

    /**
     * 绑定服务时才会调用
     * 必须要实现的方法
     */
    public IBinder onBind(Intent arg0)
    {
        // Returns the stub so clients can call it through IServiceInterface; a Stub is a Binder,
        // so the cast always succeeds.
        return (IBinder) aidlCommunicationService;
    }

    @Override
    public void onDestroy()
    {
        Log.d( TAG, "onDestroy() call ! ");
        super.onDestroy();
        unregisterReceiver(cmdReceiver);
        // Clearing threadFlag ends MonitorThread after its current pass and 500 ms sleep. The loop
        // below blocks until the thread exits, and it retries join if join throws.
        this.threadFlag = false;

        boolean retry = true;
        while (retry) {
            try {
                this.monitorThread.join();
                retry = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends the monitor loop and asks the system to stop this service, which leads to onDestroy.
     * When the monitor thread itself calls this, the join in onDestroy still returns, because that
     * thread's loop exits after its current pass.
     */
    public void stopService()
    {
        Log.d( TAG, "stopService() call ! ");
        threadFlag = false;
        this.stopSelf();
    }

    /**
     * START_STICKY asks the system to recreate the service after killing it, possibly with a null
     * intent, which this method does not read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        return START_STICKY;
    }

    /**
     * Registered in onCreate without a Handler, so it runs on the main thread. It writes the
     * identity and mode fields that MonitorThread reads.
     */
    private class CommandReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if(intent.getAction().equals("android.intent.action.hsStopDaemon")) {
                int cmd = intent.getIntExtra("msgType", -1);
                if (cmd == CMD_STOP_THREAD) {
                    threadFlag = false;
                    Log.d( TAG, "Receive command is stop thread .");
                }

                // msgType 138 also ends the loop, then waits 200 ms on the receiver's thread
                // before stopping the whole service.
                if (cmd == 138) {
                    threadFlag = false;
                    Log.d( TAG, "Receive command is stopService .");

                    try {
                        Thread.sleep(200);
                        stopService();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }else if(intent.getAction().equals("android.intent.action.hsBluetoothKeyData")) {
                // Bluetooth key data replaces name and address and sets the mode from the
                // Communication extra, defaulting to Bluetooth when that extra is missing.
                mDeviceName = intent.getStringExtra("DevName");
                mDeviceAddress = intent.getStringExtra("DevAddress");
                isWifiCommunication = intent.getBooleanExtra("Communication", false);
                Log.d( TAG, "BroadcastReceiver hsBluetoothKeyData is here ." );
            }else if(intent.getAction().equals("android.intent.action.hsWifiKeyData")) {
                // Wi-Fi key data also replaces the serial number and phone id code, and defaults
                // the mode to Wi-Fi.
                mDeviceName = intent.getStringExtra("DevName");
                mDeviceAddress = intent.getStringExtra("DevAddress");
                mSerialNumber = intent.getStringExtra("SerialNumber");
                mPhoneIdCode = intent.getStringExtra("PhoneIdCode");
                isWifiCommunication = intent.getBooleanExtra("Communication", true);
                Log.d( TAG, "BroadcastReceiver hsWifiKeyData is here ." );
            }else if(intent.getAction().equals("android.intent.action.hsControlCmdFromDaemon")) {
                int cmd = intent.getIntExtra("msgType", -1);
                // Replies on hsBluetoothAdr whatever the current mode, provided name and address
                // are set.
                if (cmd == CMD_GET_NAME_ADDR) {
                    if( (mDeviceAddress.equals("") == false) && (mDeviceName != null) && (mDeviceName.equals("") == false) ) {
                        Intent alertIntent = new Intent();
                        alertIntent.setAction("android.intent.action.hsBluetoothAdr");
                        alertIntent.setPackage(context.getPackageName());
                        alertIntent.putExtra("DevName", mDeviceName);
                        alertIntent.putExtra("DevAddress", mDeviceAddress);
                        sendBroadcast(alertIntent);
                    }
                }
                // Replies on hsWifiAdr once a serial number is known; name and address are sent as
                // they are, even if empty.
                if (cmd == CMD_GET_WIFI_DEVSN) {
                    if( (mSerialNumber != null) && (mSerialNumber.equals("") == false) ) {
                        Intent alertIntent = new Intent();
                        alertIntent.setAction("android.intent.action.hsWifiAdr");
                        alertIntent.setPackage(context.getPackageName());
                        alertIntent.putExtra("DevName", mDeviceName);
                        alertIntent.putExtra("DevAddress", mDeviceAddress);
                        alertIntent.putExtra("SerialNumber", mSerialNumber);
                        alertIntent.putExtra("PhoneIdCode", mPhoneIdCode);
                        sendBroadcast(alertIntent);
                    }
                }
            }
        }
    }

    /**
     * Polling loop that first detects which transport is running, then keeps it alive. All service
     * starts go through handler, not this thread.
     */
    public class MonitorThread extends Thread
    {

        private final String wifiserv = "com.belrivia.service.WifiService";
        private final String btserv = "com.belrivia.service.BluetoothService";
        @Override
        public void run()
        {
            while (threadFlag )
            {
                // Discovery phase: whichever service is already running decides the mode, and
                // Wi-Fi is checked first.
                if( firstScan == true ) {
                    if (CheckUtils.isServiceWork(mContext, wifiserv)) {
                        firstScan = false;
                        isWifiCommunication = true;
                        Log.d(TAG, "Scan to " + wifiserv + " is working .");
                    } else if (CheckUtils.isServiceWork(mContext, btserv)) {
                        firstScan = false;
                        isWifiCommunication = false;
                        Log.d(TAG, "Scan to " + btserv + " is working .");
                    } else {
                        // Example: with neither service running, dieCount goes 1, 2, 3 on passes
                        // about 500 ms apart. At 3 it resets to 0 and the saved config decides, so
                        // a restart is tried about every 1.5 s. firstScan stays true, so the next
                        // pass can detect the restarted service.
                        dieCount++;
                        LogUtils.e( TAG, "Scan result is empty !");
                        if( dieCount > 2 ) {
                            dieCount = 0;
                            loadConfig();
                            // A stored mAppExitCheck of 1 stops the daemon instead of reviving a
                            // transport.
                            if (mAppExitCheck == 1) {
                                stopService();
                            } else {
                                StaticValues.Version = mStaticValues;
                                Log.d(TAG, "StaticValues.Version = " + mStaticValues);
                                if (isWifiCommunication) {
                                    Message message = Message.obtain();
                                    message.what = 2;
                                    handler.sendMessage(message);
                                } else {
                                    Message message = Message.obtain();
                                    message.what = 1;
                                    handler.sendMessage(message);
                                }
                            }
                        }
                    }
                }else{
                    // Watch phase: restarts the chosen transport whenever it is not running.
                    // Otherwise it requests key data until the fields that transport needs are
                    // filled, the serial number for Wi-Fi and name plus address for Bluetooth.
                    if(isWifiCommunication == true) {
                        if( CheckUtils.isServiceWork(mContext, wifiserv) == false) {
                            Message message = Message.obtain();
                            message.what = 2;
                            handler.sendMessage(message);
                        }else{
                            if( mSerialNumber.equals("") ){
                                getDevKeyInfo();
                                Log.d(TAG, "sendBroadcast get wifi keydata.");
                            }
                        }
                    }else {
                        if( CheckUtils.isServiceWork(mContext, btserv) == false) {
                            Message message = Message.obtain();
                            message.what = 1;
                            handler.sendMessage(message);
                        }else{
                            if( mDeviceAddress.equals("") || mDeviceName.equals("") ){
                                getDevKeyInfo();
                                Log.d(TAG, "sendBroadcast get bt keydata.");
                            }
                        }
                    }
                }

                try
                {
                    // This pause sets the polling rate and bounds how long onDestroy's join waits.
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }


}
