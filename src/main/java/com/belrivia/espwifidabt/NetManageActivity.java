/*
 * Runs a provisioning screen that gathers the router SSID and password, an "ESP_" device access
 * point, a server address and an optional Bluetooth LE address, then hands them to the device over
 * TCP. A 10-second BLE scan fills the address spinner, and Confirm is refused until that scan has
 * finished. On Confirm, a worker thread joins the device's open access point and starts the TCP
 * client, which was built around mHandler. mHandler then drives the rest: THREAD_START sends the
 * JSON settings, and GET_MSG stores the returned serial number, tells the device to reboot,
 * rejoins the router and relaunches the app. Worker threads report status back to the main thread
 * only by posting to mHandler.
 */
package com.belrivia.espwifidabt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.belrivia.capachomsafe.HolloBluetooth;
import com.wh.net.WifiAdmin;
import com.wh.net.tcp.ClientSocket;
import com.wh.util.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NetManageActivity extends AppCompatActivity implements View.OnClickListener {
    private final String TAG = "NetManageActivity";
    /**
     * Starts as the application's default server address. On Confirm it is replaced by whatever
     * the (long-press editable) text field holds, and it is then sent to the device as
     * "serverReqStr".
     */
    private String serverReqString = CapacitorApp.SERVER_BASE;  //服务器默认IP地址
    private EditText mEtRouterPasswd;
    private Button mBtnConfirm, mBtnBtScan, mBtnWifiScan;
    private TextView mTvDisplayMsg;
    private LinearLayout mLaySevIpAddr;
    private EditText mEtSevIpAddr;
    private RelativeLayout mRelSevIpAddr;
    private Spinner mSpinRouterSSID, mSpinDevSSID, mSpinBtAddr;

    /**
     * Holds the application object, which stores the serial number returned by the device and the
     * reboot flag, and saves both with saveConfig().
     */
    private CapacitorApp app;
    //用于选择的无线网表接

    private List<ScanResult> mWifiAPList;
    /**
     * Receives the SSID strings built from mWifiAPList. Both the router and the device spinners
     * display this list.
     */
    private ArrayList<String> mWifiSSIDArrList;
    /**
     * Collects the de-duplicated BLE addresses found by mLeScanCallback. It is read on the main
     * thread when BT_SCAN_FINSH arrives and is only cleared in onCreate, so addresses from earlier
     * rescans stay in it.
     */
    private ArrayList<String> mBtAddrArrList;

    /**
     * Seeded with the currently connected SSID, then overwritten on Confirm by the router
     * spinner's selection. reConnectRouter uses it together with curPassWord to rejoin the router.
     */
    private String curSSID = "";
    private String curPassWord = "";
    /**
     * devPasswd is never assigned here, so the device AP is always joined as an open network with
     * an empty password.
     */
    private String devSSID = "";
    private String devPasswd = "";
    /**
     * Holds the chosen BLE address with its colons removed, or "" when "不绑定" is picked. It is sent
     * as "btLimitAddr".
     */
    private String btAddress = "";
    public WifiAdmin wifiAdmin;
    private HolloBluetooth mble;
    /**
     * Set to null by the GET_MSG worker after exitThread(), which is why onDestroy checks it for
     * null before stopping it.
     */
    private ClientSocket mClientSocket = null;
    /**
     * Set to false by btScan() and to true only in the BT_SCAN_FINSH handler case. Confirm returns
     * early while it is false.
     */
    private boolean bBtScanFinsh = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_netmanage);
        app = (CapacitorApp) getApplication();
        // Runtime permission requests exist only from API 23 (Android 6.0). Below that,
        // permissions are granted at install time.
        if (Build.VERSION.SDK_INT >= 23) {
            initPermission();
        } else {
            Log.v(TAG, "Build.VERSION.SDK_INT > 6.0");
        }
        //界面布局
        mEtRouterPasswd = (EditText) findViewById(R.id.etRouterPasswd);
        mEtRouterPasswd.setText("");
        mBtnConfirm = (Button) findViewById(R.id.btnConfirm);
        mBtnConfirm.setOnClickListener(this);
        mTvDisplayMsg = (TextView) findViewById(R.id.tv_dispaly_EspMsg);
        mTvDisplayMsg.setText("");
        mLaySevIpAddr = (LinearLayout) findViewById(R.id.lay_sevIpAddr);
        mLaySevIpAddr.setOnLongClickListener(onLongClickListener);
        mEtSevIpAddr = (EditText) findViewById(R.id.et_sevIpAddr);
        mEtSevIpAddr.setText(serverReqString);
        mEtSevIpAddr.setEnabled(false);
        mBtnBtScan = (Button) findViewById(R.id.btn_btScanSensor);
        mBtnBtScan.setOnClickListener(this);
        //进行蓝牙扫描
        if (mBtAddrArrList != null) {
            mBtAddrArrList.clear();
        } else {
            mBtAddrArrList = new ArrayList<String>();
        }
        // initBLE must run before the next two calls because it assigns mble. The scan callback is
        // registered before startLeScan so that no early results are missed.
        initBLE();
        mble.setScanCallBack(mLeScanCallback);
        mble.startLeScan();
        // btScan only arms a 10-second timer. The scan is stopped later in the BT_SCAN_FINSH
        // handler case.
        btScan();
        mTvDisplayMsg.setText("蓝牙地址扫描中，请稍后...");

        mBtnWifiScan = (Button) findViewById(R.id.btn_wifiScanSensor);
        mBtnWifiScan.setOnClickListener(this);

        //用于WiFi扫描
        wifiAdmin = new WifiAdmin(this);
        wifiAdmin.startScan();
        // wifiAdmin is needed both here and by initWifiSpinner on the next lines, so it must be
        // created first.
        curSSID = wifiAdmin.getWifiConnectedSsid();
        mSpinRouterSSID = (Spinner) findViewById(R.id.spinRouterSSID);
        mSpinDevSSID = (Spinner) findViewById(R.id.spinDevSSID);
        mSpinBtAddr = (Spinner) findViewById(R.id.spinBtAddr);
        initWifiSpinner();

        // 创建Tcp Client
        mClientSocket = new ClientSocket(mHandler);
    }

    /**
     * Checks each listed permission and requests, in a single call with request code 123, only
     * those not yet granted. When all are already granted, no dialog is shown.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    private void initPermission() {
        String permissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN,

                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE,


                Manifest.permission.CHANGE_WIFI_STATE,
                Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_WIFI_STATE,
                Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.DISABLE_KEYGUARD,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,

                Manifest.permission.REQUEST_INSTALL_PACKAGES
        };
        ArrayList<String> mPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                mPermissionList.add(permission);
            }

        }

        String[] permissions_list = new String[mPermissionList.size()];

        // Passing a presized array to toArray fills that array instead of allocating a new one.
        if (!mPermissionList.isEmpty()) {
            ActivityCompat.requestPermissions(this, mPermissionList.toArray(permissions_list), 123);
        }

    }

    //使用组件onLongClickListener来设置ip地址的修改
    View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press so that no click follows it. Any other view
            // is left unhandled.
            if (v == mLaySevIpAddr) {
                mEtSevIpAddr.setEnabled(true);
                return true;
            }
            return false;
        }
    };

    /**
     * Rebuilds the SSID list from wifiAdmin's current scan results. It binds one shared adapter to
     * both the router and the device spinners, so both offer the same choices.
     */
    private void initWifiSpinner() {
        if (mWifiSSIDArrList != null) {
            mWifiSSIDArrList.clear();
        } else {
            mWifiSSIDArrList = new ArrayList<String>();
        }
        mWifiAPList = wifiAdmin.getWifiList();
        // This replaces the list object cleared above with the one returned by getSsidList.
        mWifiSSIDArrList = WifiAdmin.getSsidList(mWifiAPList);
        ArrayList<String> items = new ArrayList<String>();
        for (int i = 0; i < mWifiSSIDArrList.size(); i++) {
            items.add(i, mWifiSSIDArrList.get(i));
        }
        //适配器
        ArrayAdapter<String> routerAdapter = new ArrayAdapter<String>(NetManageActivity.this, android.R.layout.simple_spinner_item, items);
        //设置样式
        routerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
        //加载适配器
        mSpinRouterSSID.setAdapter(routerAdapter);
        // The selected item view can be null, for instance while the spinner is empty, so the
        // colour is only set when a view exists.
        mSpinRouterSSID.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view;
                if (textView != null) {
                    textView.setTextColor(NetManageActivity.this.getResources().getColor(R.color.white));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        mSpinDevSSID.setAdapter(routerAdapter);
        mSpinDevSSID.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                TextView textView = (TextView) view;
                if (textView != null) {
                    textView.setTextColor(NetManageActivity.this.getResources().getColor(R.color.white));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
    }

    @Override
    public void onClick(View v) {
        // Validation runs in this order: BLE scan finished, router SSID not empty, password not
        // empty, device SSID contains "ESP_", device SSID differs from router SSID, BLE choice not
        // empty. Every failing step re-enables the button before returning. Example: router
        // "Home", device "ESP_1A2B" and address "AA:BB:CC:DD:EE:FF" pass all checks.
        if (v == mBtnConfirm) {
            if (!bBtScanFinsh) {
                mTvDisplayMsg.setText("蓝牙扫描暂未完成，请等候...");
                return;
            }
            // The button stays disabled while the request is in flight. The ESP8266_NET_MSG
            // handler case turns it back on.
            mBtnConfirm.setEnabled(false);
            curPassWord = mEtRouterPasswd.getText().toString();
            serverReqString = mEtSevIpAddr.getText().toString();
            String btAddrSelected = "";
            if (mSpinBtAddr != null && mSpinBtAddr.getSelectedItem() != null) {
                btAddrSelected = mSpinBtAddr.getSelectedItem().toString();
            }
            curSSID = mSpinRouterSSID.getSelectedItem() == null ? "" : mSpinRouterSSID.getSelectedItem().toString();
            if (curSSID.isEmpty()) {
                Toast.makeText(this, "请让手机先连上路由器！", Toast.LENGTH_SHORT).show();
                mBtnConfirm.setEnabled(true);
                return;
            }
            if (curPassWord.isEmpty() || curPassWord == null) {
                Toast.makeText(this, "密码为空，请输入密码！", Toast.LENGTH_SHORT).show();
                mBtnConfirm.setEnabled(true);
                return;
            }
            devSSID = mSpinDevSSID.getSelectedItem() == null ? "" : mSpinDevSSID.getSelectedItem().toString();
            if (!devSSID.contains("ESP_")) {
                Toast.makeText(this, "设备wifi应该为ESP_开头", Toast.LENGTH_SHORT).show();
                mBtnConfirm.setEnabled(true);
                return;
            }
            // If the same SSID is chosen in both spinners, the phone would provision the device
            // with the device's own AP as its router, so this is refused.
            if (devSSID.equals(curSSID)) {
                Toast.makeText(this, "当前连接的wifi错误，请重连路由器的wifi!", Toast.LENGTH_SHORT).show();
                mBtnConfirm.setEnabled(true);
                return;
            }
            if (btAddrSelected.equals("") || btAddrSelected == null) {
                Toast.makeText(this, "蓝牙地址为空，请选择！", Toast.LENGTH_SHORT).show();
                mBtnConfirm.setEnabled(true);
                return;
            }
            mTvDisplayMsg.setText("正在和wifi设备通信中，请等候......");
            // Example: "AA:BB:CC:DD:EE:FF" becomes "AABBCCDDEEFF", while "不绑定" becomes "" so that
            // no address is bound.
            if (btAddrSelected.equals("不绑定")) {
                btAddress = "";
            } else {
                btAddress = deleteCharString(btAddrSelected, ':');
            }

            Log.d(TAG, "连接设备AP中...");
            Toast.makeText(this, "连接设备AP中...", Toast.LENGTH_LONG).show();
            // 创建一个线程用于连接设备，发送用户相关的信息
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // connect can block and throw InterruptedException, which is why it runs
                        // on this thread. Only the return codes 1, -1 and -2 post a status message
                        // here.
                        int i = wifiAdmin.connect(devSSID, WifiAdmin.WifiCipherType.WIFI_CIPHER_OPEN, devPasswd);
                        // Status is posted through sendHandleMessage because views may only be
                        // touched on the main thread. The TCP client is started only after the AP
                        // join succeeds.
                        if (i == 1) {
                            Log.d(TAG, "连接设备AP成功");
                            sendHandleMessage(ESP8266_NET_MSG, "连接AP成功，数据通信中...");
                            // 启动Tcp Client 连接。
                            mClientSocket.start();
                        } else if (i == -1) {
                            sendHandleMessage(ESP8266_NET_MSG, "遗憾，连接失败了！");
                        } else if (i == -2) {
                            sendHandleMessage(ESP8266_NET_MSG, "操作失败,你要连接的ESP_xxx设备的ssid已被系统保存，需要你手动在wifi列表中取消它的保存.");
                        }

                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                }
            }).start();

        } else if (v == mBtnBtScan) {
            if (mble == null) {
                mTvDisplayMsg.setText("BT初始化失败，请重新打开此界面。");
                return;
            }
            // A rescan adds to mBtAddrArrList without clearing it. btScan resets bBtScanFinsh, so
            // Confirm is blocked again until the new timer fires.
            mble.startLeScan();
            btScan();
            mTvDisplayMsg.setText("蓝牙地址扫描中，请稍后...");
        } else if (v == mBtnWifiScan) {
            if (wifiAdmin == null) {
                mTvDisplayMsg.setText("Wifi初始化失败，请重新打开此界面。");
                return;
            }
            // initWifiSpinner reads wifiAdmin's list immediately after this call and rebinds both
            // spinners.
            wifiAdmin.startScan();
            initWifiSpinner();
        }
    }

    /**
     * Builds a copy of sourceString with every occurrence of chElemet skipped. For example,
     * ("12:34", ':') gives "1234", and an empty string gives "".
     */
    public String deleteCharString(String sourceString, char chElemet) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < sourceString.length(); i++) {
            if (sourceString.charAt(i) != chElemet) {
                result.append(sourceString.charAt(i));
            }
        }
        return result.toString();
    }

    //重新连接路由器的WiFi
    public void reConnectRouter() {
        // Runs on the GET_MSG worker thread. It looks up the cipher type for curSSID and reuses
        // the password typed on Confirm.
        WifiAdmin.WifiCipherType type = wifiAdmin.getWifiCipherType(curSSID);
        int i = 1;
        try {
            i = wifiAdmin.connect(curSSID, type, curPassWord);
            if (i == 1) {
                Log.d(TAG, "连接设备AP成功");
                sendHandleMessage(ESP8266_NET_MSG, "连接设备路由器成功。");
            } else {
                sendHandleMessage(ESP8266_NET_MSG, "遗憾，路由器连接失败了！");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }


    /**
     * These are the what-codes switched on by mHandler. They must stay distinct, because each one
     * selects one case.
     */
    private final int GET_MSG = 1891;
    private final int THREAD_START = 1892;
    private final int SEND_MSG_SUCCESS = 1893;  //手机发送数据到设备成功
    private final int SEND_MSG_ERROR = 1894;  //手机发送数据到设备失败
    private final int BT_SCAN_FINSH = 1895;
    private final int RE_BOOT_APP = 1896;
    private final int ESP8266_NET_MSG = 1897;

    /**
     * mHandler is created in a field initializer, so it exists before onCreate passes it to
     * ClientSocket. It runs on the main thread, which makes it the one place where worker results
     * reach the views.
     */
    @SuppressLint("HandlerLeak")
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle data;
            String strMsg;
            switch (msg.what) {
                // SEND_MSG_SUCCESS and SEND_MSG_ERROR read the "MSG" key, not the "ESPMSG" key
                // that sendHandleMessage writes.
                case SEND_MSG_SUCCESS:
                    data = msg.getData();
                    strMsg = data.getString("MSG");
                    mTvDisplayMsg.setText(strMsg);
                    break;
                // Parses the reply as JSON and saves its "SerialNumber". A parse error or a
                // missing key is only logged, and the reboot sequence below still runs.
                case GET_MSG:
                    data = msg.getData();
                    strMsg = data.getString("MSG");
                    if (strMsg != null && !strMsg.equals("")) {
                        try {
                            JSONObject jsonObject = new JSONObject(strMsg);
                            String serialNumber = jsonObject.getString("SerialNumber");
                            app.setmSerialNumber(serialNumber);
                            app.saveConfig();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Sending, closing the socket and rejoining the router all block, so they run
                    // on this thread. RE_BOOT_APP is posted only after reConnectRouter returns, so
                    // the relaunch always follows the rejoin attempt.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            mClientSocket.sendData("esp8266reboot");

                            mClientSocket.exitThread();
                            mClientSocket = null;
                            reConnectRouter();
                            // 重置APP参数并重启
                            mHandler.sendEmptyMessage(RE_BOOT_APP);
                        }
                    }).start();

                    break;
                case SEND_MSG_ERROR:
                    data = msg.getData();
                    strMsg = data.getString("MSG");
                    mTvDisplayMsg.setText(strMsg);

                    break;
                // Each value sent comes from the fields set on Confirm. Example payload:
                // {"ssid":"Home","passwd":"secret","serverReqStr":<server
                // field>,"btLimitAddr":"AABBCCDDEEFF"}.
                case THREAD_START:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // 所有配置数据都在这个对象中发送给设备。
                            JSONObject jo = new JSONObject();
                            try {
                                jo.put("ssid", curSSID);
                                jo.put("passwd", curPassWord);
                                jo.put("serverReqStr", serverReqString);
                                jo.put("btLimitAddr", btAddress);
                                mClientSocket.sendData(jo);
                                sendHandleMessage(ESP8266_NET_MSG, "数据已经发送给设备，请等候......");

                            } catch (JSONException e) {
                                e.printStackTrace();
                                sendHandleMessage(ESP8266_NET_MSG, "数据发送失败，请重新操作。");
                            }
                        }
                    }).start();
                    break;

                // Stops the scan and rebuilds the address spinner. "不绑定" is appended only when at
                // least one address was found. With two addresses the spinner shows [addr1, addr2,
                // "不绑定"]. With none it is empty, and Confirm then stops at the empty-address
                // check.
                case BT_SCAN_FINSH:
                    mble.stopLeScan();
                    mTvDisplayMsg.setText("");
                    ArrayList<String> btAddrItem = new ArrayList<String>();
                    int i = 0;
                    if (mBtAddrArrList.size() <= 0) {
                        mTvDisplayMsg.setText("没有扫描到蓝牙，如果要绑定，请重新扫描。");
                    }
                    for (i = 0; i < mBtAddrArrList.size(); i++) {
                        btAddrItem.add(i, mBtAddrArrList.get(i));
                    }
                    if (i > 0) {
                        btAddrItem.add(mBtAddrArrList.size(), "不绑定");
                    }
                    // 适配器
                    ArrayAdapter<String> btAddrAdapter = new ArrayAdapter<String>(NetManageActivity.this, android.R.layout.simple_spinner_item, btAddrItem);
                    //设置样式
                    btAddrAdapter.setDropDownViewResource(android.R.layout.simple_spinner_item);
                    //加载适配器
                    mSpinBtAddr.setAdapter(btAddrAdapter);
                    mSpinBtAddr.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
                        @Override
                        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                            TextView textView = (TextView) view;
                            if (textView != null) {
                                textView.setTextColor(NetManageActivity.this.getResources().getColor(R.color.white));
                            }
                        }

                        @Override
                        public void onNothingSelected(AdapterView<?> parent) {

                        }
                    });
                    // Setting this flag last lets Confirm proceed only after the spinner has been
                    // rebuilt.
                    bBtScanFinsh = true;
                    break;
                // Marks the reboot in the app config and persists it before relaunching, so the
                // setting survives the restart.
                case RE_BOOT_APP:
                    app.setRebootFlag(true);
                    app.saveConfig();
                    AppUtils.relaunchApp();
                    break;
                // This is the only case that reads "ESPMSG". Every status posted through it,
                // including intermediate progress text, re-enables Confirm.
                case ESP8266_NET_MSG:
                    data = msg.getData();
                    strMsg = data.getString("ESPMSG");
                    mTvDisplayMsg.setText(strMsg);
                    mBtnConfirm.setEnabled(true);
                    break;
                default:
                    break;
            }
        }
    };


    /**
     * getInstance returns the shared helper. When BLE is unsupported or the local adapter cannot
     * be opened, only a toast is shown, and mble is still assigned.
     */
    private void initBLE() {
        mble = HolloBluetooth.getInstance(getApplicationContext());
        if (!mble.isBleSupported() || !mble.connectLocalDevice()) {
            Toast.makeText(this, "BLE is not supported on the device", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the finished flag, then waits 10 seconds on a background thread before posting
     * BT_SCAN_FINSH. An interrupt skips the post, which leaves bBtScanFinsh false.
     */
    private void btScan() {
        bBtScanFinsh = false;
        new Thread() {
            @Override
            public void run() {
                try {
                    sleep(10000);
                    mHandler.sendEmptyMessage(BT_SCAN_FINSH);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Wraps the text under the key "ESPMSG". Every call in this class passes ESP8266_NET_MSG, the
     * only handler case that reads that key.
     */
    private void sendHandleMessage(int type, String strData) {
        Log.d(TAG, "sendHandleMessage is called!");
        Message msg = Message.obtain();
        msg.what = type;
        Bundle bundle = new Bundle();
        bundle.putString("ESPMSG", strData);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops any running scan, then ends the TCP client thread if it has not already been
        // closed and cleared after GET_MSG.
        mble.stopLeScan();
        if (mClientSocket != null) mClientSocket.exitThread();
    }

    /**
     * The Bluetooth stack may call onLeScan off the main thread. Posting to runOnUiThread keeps
     * every access to mBtAddrArrList on the main thread, where BT_SCAN_FINSH reads it.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
                    runOnUiThread(new Runnable() {
                        @Override

                        public void run() {
                            // A device is accepted when its raw advertisement record matches
                            // either of two fixed character patterns at fixed byte offsets.
                            // Records that match neither pattern are ignored.
                            if (scanRecord[5] == 'L' && scanRecord[6] == 'N' && scanRecord[7] == 'T' &&
                                    scanRecord[24] == 'L' && scanRecord[25] == 'N' && scanRecord[26] == '-' &&
                                    scanRecord[27] == '2' && scanRecord[28] == '0' && scanRecord[29] == '0' &&
                                    scanRecord[30] == 'c') {
                                // The contains check stops repeated advertisements from the same
                                // device from adding duplicate addresses.
                                if (!mBtAddrArrList.contains(device.getAddress())) {
                                    mBtAddrArrList.add(device.getAddress());
                                }
                            } else if (scanRecord[21] == 1 && scanRecord[9] == 'L' && scanRecord[10] == 'N' &&
                                    scanRecord[11] == '-' && scanRecord[12] == '2' && scanRecord[13] == '0' &&
                                    scanRecord[14] == '0' && scanRecord[15] == 'H') {
                                Log.d(TAG, "");
                                if (!mBtAddrArrList.contains(device.getAddress())) {
                                    mBtAddrArrList.add(device.getAddress());
                                }
                            }
                        }
                    });
                }

            };


}
