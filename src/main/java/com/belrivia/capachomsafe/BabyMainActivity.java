/*
 * Lets the user pick a sensor over BLE. On a normal start it scans through the shared
 * HolloBluetooth singleton and lists each advertising sensor once. On a tap it stores the chosen
 * name and address in StaticValues, passes them to ShowInfoActivity and finishes. When the
 * application reports a reboot flag plus a saved name and address, it clears the flag, saves the
 * config and opens that sensor at once, without building the layout or scanning. Scan results
 * arrive off the UI thread and are posted to it before they touch the lists.
 */
package com.belrivia.capachomsafe;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.belrivia.espwifidabt.CapacitorApp;
import com.belrivia.espwifidabt.R;

import java.util.ArrayList;

/**
 * 蓝牙模式的传感器选择：扫描并列出传感器，选中后打开 ShowInfoActivity。
 * 软件重启后直接打开保存的传感器。
 */
public class BabyMainActivity extends Activity {
    /**
     * Null on the reboot path, where onCreate returns before fetching the singleton; mScanning
     * stays false there, so onDestroy never dereferences it.
     */
    private HolloBluetooth mBle;
    // 本界面的扫描是否在进行
    private boolean mScanning = false;
    private TextView mTvScanMsg;
    private ArrayAdapter<String> mListAdapter;
    /**
     * mNames, mAddresses and the adapter rows are kept in parallel, so index i in each describes
     * the same sensor and onItemClick can look up both values by position.
     */
    private ArrayList<String> mNames = new ArrayList<String>();
    private ArrayList<String> mAddresses = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CapacitorApp app = (CapacitorApp) getApplication();
        // 软件重启：直接打开保存的传感器
        if (app.isRebootFlag() && !app.getmDeviceName().equals("") && !app.getmDeviceAddress().equals("")) {
            // Clearing and saving the flag before opening means the next plain launch shows the
            // scan list again instead of reopening the saved sensor.
            app.setRebootFlag(false);
            app.saveConfig();
            openDevice(app.getmDeviceName(), app.getmDeviceAddress());
            return;
        }

        setContentView(R.layout.activity_baby_main);
        mTvScanMsg = (TextView) findViewById(R.id.tv_scan_msg);
        ListView lvDevices = (ListView) findViewById(R.id.lv_devices);
        mListAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
        lvDevices.setAdapter(mListAdapter);
        lvDevices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Clearing mScanning here is what makes onDestroy skip its stopLeScan call once a
                // sensor has been chosen.
                mBle.stopLeScan();
                mScanning = false;
                openDevice(mNames.get(position), mAddresses.get(position));
            }
        });

        // 开始蓝牙扫描
        mBle = HolloBluetooth.getInstance(getApplicationContext());
        mBle.initBLE();
        // mLeScanCallback is a field initialised when the activity is constructed, so it is
        // already non-null here.
        mBle.setScanCallBack(mLeScanCallback);
        // Returns false when there is no adapter, when it is not on yet (connectLocalDevice only
        // asks it to turn on), or when the system refuses the scan; the user must then re-enter
        // this screen.
        mScanning = mBle.startLeScan();
        if (mScanning) {
            mTvScanMsg.setText("蓝牙扫描中，请选择传感器...");
        } else {
            mTvScanMsg.setText("蓝牙扫描失败，请打开蓝牙后重新进入。");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 已选中时扫描已停，不能再停 BluetoothService 的扫描
        if (mScanning) {
            mBle.stopLeScan();
        }
    }

    // 打开选中的传感器
    private void openDevice(String name, String address) {
        StaticValues.deviceName = name;
        StaticValues.deviceAddress = address;
        Intent intent = new Intent(this, ShowInfoActivity.class);
        intent.putExtra(ShowInfoActivity.EXTRAS_DEVICE_NAME, name);
        intent.putExtra(ShowInfoActivity.EXTRAS_DEVICE_ADDRESS, address);
        startActivity(intent);
        finish();
    }

    // 只列出传感器的记录 ('LNT' 标志)，每个地址一次
    private void addDevice(BluetoothDevice device, byte[] scanRecord) {
        String address = device.getAddress();
        // The length check runs first, so the marker reads at 5..7 and the name read at 24..30
        // stay inside the record. A 31-byte record with 'L','N','T' from a new address is listed.
        // Anything shorter, or from an address already listed, is dropped, so repeated
        // advertisements add no duplicates.
        if (scanRecord.length < StaticValues.getwholeDatelength() || mAddresses.contains(address)
                || scanRecord[5] != 'L' || scanRecord[6] != 'N' || scanRecord[7] != 'T') {
            return;
        }
        String name = device.getName();
        // The seven bytes 24..30 are the record's device-name slot, decoded with the platform
        // default charset.
        if (name == null) {
            // 系统没有名字时用记录里的设备名
            name = new String(scanRecord, 24, 7);
        }
        mNames.add(name);
        mAddresses.add(address);
        mListAdapter.add(name + "\n" + address);
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, final byte[] scanRecord) {
            // onLeScan is not called on the UI thread, and the lists and adapter are only touched
            // there.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    addDevice(device, scanRecord);
                }
            });
        }
    };
}
