/*
 * Keeps app-wide connection and identity settings in memory and copies them to and from the
 * private "capConfig" preferences file. At process start, onCreate installs the crash handler,
 * loads the saved config, applies the saved language to the app resources, and then turns on file
 * logging. Other components read and change the fields through the getters and setters and must
 * call saveConfig to keep their changes. The language choice lives in a separate "language_choice"
 * file, which only setLanguage reads here.
 */
package com.belrivia.espwifidabt;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;

import com.wh.crash.CrashHandler;
import com.wh.util.LogUtils;
import com.wh.util.PathUtils;

import java.util.Locale;

/**
 * class containing the app default variables.
 */

public class CapacitorApp extends Application {
    private final String TAG = "CapacitorApp";

    //true for wifi communication, false for Bluetooth
    public boolean isWifiCommunication = false;
    //the device's serial number
    private String mSerialNumber = "";

    private String mDeviceName = "";
    private String mDeviceAddress ="";
    private boolean rebootFlag = false;
    /**
     * This field and mStaticValues become 2, not 0, when loadConfig finds no saved key, so on a
     * fresh install both read 2; the initializer value 0 holds only until loadConfig runs.
     */
    private int mAppExitCheck = 0;
    //phone id code generated on first start
    private String phoneIdCode = "";
    private int mStaticValues = 0;
    //language choice
    private int language_id = 0;
    public static boolean EngineeringModel;
    //服务器地址，可用系统属性 belrivia.server 指定
    // 动态注册的接收器在 Android 13 以下只收持有此签名权限的广播
    public static final String RECEIVER_PERMISSION = "com.belrivia.espwifidabt.permission.RECEIVER";
    /**
     * Read once, when the class is first loaded, so the property must be set before then to take
     * effect; without it the built-in default is used.
     */
    public static String SERVER_BASE = System.getProperty("belrivia.server", "http://203.0.113.10:8080");

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG,"app init.");

        // 初始化CrashHandler for crash log saving TXT file
        CrashHandler.getInstance().init(getApplicationContext());
        //LOAD capacitor configure from local SP
        loadConfig();
        // Runs in Application.onCreate, before any activity is created, so every screen starts
        // with the chosen locale already in the resources configuration.
        setLanguage();
        // Log files go to a "belrivia" folder under external storage, with the "err" prefix; this
        // runs after loadConfig() so settings are ready first.
        LogUtils.getConfig().setDir(PathUtils.getExtStoragePath()+"/belrivia");
        LogUtils.getConfig().setLog2FileSwitch(true);
        LogUtils.getConfig().setFilePrefix("err");
    }

    public boolean isWifiCommunication() {
        return isWifiCommunication;
    }

    public void setWifiCommunication(boolean wifiCommunication) {
        isWifiCommunication = wifiCommunication;
    }

    public String getmSerialNumber() {
        return mSerialNumber;
    }

    public void setmSerialNumber(String mSerialNumber) {
        this.mSerialNumber = mSerialNumber;
    }

    public String getmDeviceName() {
        return mDeviceName;
    }

    public void setmDeviceName(String mDeviceName) {
        this.mDeviceName = mDeviceName;
    }

    public String getmDeviceAddress() {
        return mDeviceAddress;
    }

    public void setmDeviceAddress(String mDeviceAddress) {
        this.mDeviceAddress = mDeviceAddress;
    }

    public boolean isRebootFlag() {
        return rebootFlag;
    }

    public void setRebootFlag(boolean rebootFlag) {
        this.rebootFlag = rebootFlag;
    }

    public String getPhoneIdCode() {
        return phoneIdCode;
    }

    public void setPhoneIdCode(String phoneIdCode) {
        this.phoneIdCode = phoneIdCode;
    }

    public int getmAppExitCheck() {
        return mAppExitCheck;
    }

    public void setmAppExitCheck(int mAppExitCheck) {
        this.mAppExitCheck = mAppExitCheck;
    }

    public int getmStaticValues() {
        return mStaticValues;
    }

    public void setmStaticValues(int mStaticValues) {
        this.mStaticValues = mStaticValues;
    }

    //Load app config
    public void loadConfig(){
        // Each missing key falls back to the default given, so a first run yields Bluetooth mode,
        // an empty serial number, phone id, device name and address, and a cleared reboot flag.
        SharedPreferences sp = getSharedPreferences("capConfig", MODE_PRIVATE);
        isWifiCommunication = sp.getBoolean("isWifiCommunication", false);
        mSerialNumber = sp.getString("mSerialNumber","");
        phoneIdCode = sp.getString("phoneIdCode","");
        mAppExitCheck = sp.getInt("mAppExitCheck",2);
        mStaticValues = sp.getInt("mStaticValues",2);
        rebootFlag = sp.getBoolean("rebootFlag",false);
        mDeviceName = sp.getString("mDeviceName","");
        mDeviceAddress = sp.getString("mDeviceAddress","");
    }

    //save app config
    public void saveConfig(){
        SharedPreferences sp = getSharedPreferences("capConfig", MODE_PRIVATE);
        SharedPreferences.Editor edit = sp.edit();
        // clear().apply() removes every key in the file before commit below writes the new values,
        // so a key not listed here is lost on each save. language_id is not among them; it is kept
        // in its own file.
        edit.clear().apply();
        edit.putBoolean("isWifiCommunication", isWifiCommunication);
        edit.putString("mSerialNumber", mSerialNumber);
        edit.putBoolean("rebootFlag", rebootFlag);
        edit.putString("mDeviceName", mDeviceName);
        edit.putString("mDeviceAddress", mDeviceAddress);
        edit.putString("phoneIdCode", phoneIdCode);
        edit.putInt("mAppExitCheck", mAppExitCheck);
        edit.putInt("mStaticValues", mStaticValues);
        edit.commit();
    }

    /**
     * Apply the saved language choice
     */
    private void setLanguage()
    {
        Resources resources = getResources();

        SharedPreferences sharedPreferences = getSharedPreferences("language_choice", MODE_PRIVATE);
        // A missing key gives 0. Ids 1 to 4 select a fixed locale, while 0 and any unknown id keep
        // the device default.
        language_id=sharedPreferences.getInt("id",0);
        Log.e(TAG,"id=="+ language_id);

        Configuration configuration = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        switch (language_id) {
            case 0:
                configuration.locale = Locale.getDefault();
                break;
            case 1:
                configuration.locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case 2:
                configuration.locale = Locale.ENGLISH;
                break;
            case 3:
                configuration.locale = new Locale("es");
                break;
            case 4:
                configuration.locale = Locale.FRENCH;
                break;
            default:
                configuration.locale = Locale.getDefault();
                break;
        }
        Log.e(TAG,"configuration=="+configuration.locale);
        // Applies the chosen locale to the Resources returned by getResources(), with the current
        // display metrics passed unchanged.
        getResources().updateConfiguration(configuration, dm);
    }

}
