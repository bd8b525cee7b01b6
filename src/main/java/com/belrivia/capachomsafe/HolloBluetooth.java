/*
 * Wraps the phone's BLE adapter as one process-wide instance that both scans for sensor
 * advertisements and broadcasts settings to sensors as manufacturer data. initBLE must run first:
 * it fetches the adapter and asks the system to enable it. Scanning needs a callback set through
 * setScanCallBack before startLeScan. The instance remembers which callback is actually scanning,
 * so stopLeScan ends that scan no matter who started it. Advertising reuses one callback object;
 * each new payload stops the previous advertisement first.
 */
package com.belrivia.capachomsafe;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

/**
 * 本机 BLE 适配器的单例：扫描传感器的广播，把设置数据作为广播发给传感器。
 */
public class HolloBluetooth {
    private static final String TAG = "HolloBluetooth";
    // 广播的厂商ID，与传感器记录里的 'L','N' 相同
    private static final int MANUFACTURER_ID = 0x4E4C;

    private static HolloBluetooth mInstance;

    private Context mContext;
    /**
     * Null until connectLocalDevice succeeds; startLeScan, stopLeScan and startAdvertising each
     * check for that.
     */
    public BluetoothAdapter mBluetoothAdapter;
    private BluetoothAdapter.LeScanCallback mScanCallBack;
    // 正在扫描所用的回调
    private BluetoothAdapter.LeScanCallback mScanningCallBack;
    private BluetoothLeAdvertiser mAdvertiser;

    public interface OnHolloBluetoothCallBack {
        void OnHolloBluetoothState(int state);

        void OnReceiveData(byte[] data);
    }

    private HolloBluetooth(Context context) {
        // Only the application context is kept, because the singleton outlives whichever activity
        // first asks for it.
        mContext = context.getApplicationContext();
    }

    public static synchronized HolloBluetooth getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new HolloBluetooth(context);
        }
        return mInstance;
    }

    public boolean isBleSupported() {
        return mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    // 取得本机蓝牙适配器，关着就打开
    public boolean connectLocalDevice() {
        BluetoothManager manager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager == null) {
            return false;
        }
        mBluetoothAdapter = manager.getAdapter();
        if (mBluetoothAdapter == null) {
            return false;
        }
        if (!mBluetoothAdapter.isEnabled()) {
            // enable() only requests the adapter to turn on, so isEnabled() can still be false
            // right after this, and an immediate startLeScan then returns false.
            mBluetoothAdapter.enable();
        }
        return true;
    }

    public void initBLE() {
        // Only logs: when it fails, mBluetoothAdapter may stay null, and later scan or advertise
        // calls return early instead of throwing.
        if (!isBleSupported() || !connectLocalDevice()) {
            Log.e(TAG, "BLE is not supported on the device");
        }
    }

    public void setScanCallBack(BluetoothAdapter.LeScanCallback callback) {
        mScanCallBack = callback;
    }

    // 开始扫描，先停掉上一次的扫描
    public boolean startLeScan() {
        if (mBluetoothAdapter == null || !mBluetoothAdapter.isEnabled() || mScanCallBack == null) {
            return false;
        }
        // Any scan already running, including one started by another screen with a different
        // callback, is stopped, so at most one scan runs through this instance.
        stopLeScan();
        if (!mBluetoothAdapter.startLeScan(mScanCallBack)) {
            return false;
        }
        mScanningCallBack = mScanCallBack;
        return true;
    }

    public void stopLeScan() {
        if (mBluetoothAdapter != null && mScanningCallBack != null) {
            mBluetoothAdapter.stopLeScan(mScanningCallBack);
        }
        mScanningCallBack = null;
    }

    // 把设置数据作为厂商数据广播出去
    public void startAdvertising(byte[] data) {
        // The same mAdvertiseCallback is reused for every payload, so the previous advertisement
        // must be stopped before this callback is started again.
        stopAdvertising();
        if (mBluetoothAdapter == null) {
            return;
        }
        BluetoothLeAdvertiser advertiser = mBluetoothAdapter.getBluetoothLeAdvertiser();
        if (advertiser == null) {
            Log.e(TAG, "BLE advertising is not available");
            return;
        }
        // Non-connectable, low-latency, high-power settings suit a one-way broadcast that the
        // sensor picks up quickly.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(false)
                .build();
        // The payload must fit in the advertising packet together with the two ID bytes and the AD
        // header; if it does not, the failure only shows up as an error code in onStartFailure.
        AdvertiseData advertiseData = new AdvertiseData.Builder()
                .addManufacturerData(MANUFACTURER_ID, data)
                .build();
        mAdvertiser = advertiser;
        advertiser.startAdvertising(settings, advertiseData, mAdvertiseCallback);
    }

    public void stopAdvertising() {
        if (mAdvertiser != null) {
            mAdvertiser.stopAdvertising(mAdvertiseCallback);
            mAdvertiser = null;
        }
    }

    private AdvertiseCallback mAdvertiseCallback = new AdvertiseCallback() {
        @Override
        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
            Log.d(TAG, "Advertising started");
        }

        @Override
        public void onStartFailure(int errorCode) {
            Log.e(TAG, "Advertising failed: " + errorCode);
        }
    };
}
