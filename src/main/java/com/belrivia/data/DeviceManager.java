/*
 * Holds one in-memory set of device settings, five values and five switches, all ints, behind a
 * single shared instance, and mirrors them to the private "device" preferences file. Callers get
 * the instance from getInstance, call init with a Context to load any saved set, read or change
 * fields through the getters and setters, then call saveDeviceData to write the whole set back.
 * Saved data is read back only when the "devicecode" key holds the marker string that
 * saveDeviceData writes.
 */
package com.belrivia.data;

import android.content.Context;
import android.content.SharedPreferences;

public class DeviceManager {
    private int val_humidity;
    private int val_temperature;
    private int val_rolling_time;
    private int val_volume;
    /**
     * Stored under the key "CCfactor", not under its own name, in both init and saveDeviceData, so
     * any other reader of the file must use that key.
     */
    private int codeNumber;
    /**
     * The switch fields start at 0, and the value fields hold Java's default 0; init leaves all of
     * them unchanged when no marked data is saved.
     */
    private int sw_humidity = 0;
    private int sw_kick_quilt =0;
    private int sw_wake_up = 0;
    private int sw_face_down_sleep = 0;
    private int sw_fall_down = 0;
    /**
     * Set only by init; saveDeviceData dereferences it, so saving before init throws a
     * NullPointerException.
     */
    private Context context;
    private static DeviceManager mDeviceManager;

    /**
     * Creates the instance on the first call and returns that same object on every later call, so
     * all callers share one set of fields.
     */
    public static DeviceManager getInstance(){
        if(mDeviceManager == null)
            mDeviceManager = new DeviceManager();

        return mDeviceManager;
    }
//===========================================================================
// __Description__ :
//      初始化manager data
//      若本地有app保存的设备数据则读取
//      若没有则不初始化
//
// __Input__
//      Context ： 读取SharedPreferences所需的Context
//
// __Output__
//      无
//
// __Variable__
//      无
//
//=========================================================================
    public void init(Context cx){
        context = cx;
        SharedPreferences preferences = cx.getSharedPreferences("device",
                cx.MODE_PRIVATE);
        String type = preferences.getString("devicecode", "");
        // Only data written by saveDeviceData carries this marker, so an empty or different value
        // skips loading; inside marked data, any missing key reads as 0.
        if(type.equals("wmyb")){
            preferences = cx.getSharedPreferences("device", cx.MODE_PRIVATE);
            val_humidity = preferences.getInt("val_humidity", 0);   //湿度
            val_volume = preferences.getInt("val_volume", 0);  //音量
            val_temperature = preferences.getInt("val_temperature", 0);  //温度
            val_rolling_time= preferences.getInt("val_rolling_time", 0);
            codeNumber = preferences.getInt("CCfactor", 0);
            sw_humidity = preferences.getInt("sw_humidity", 0);
            sw_kick_quilt = preferences.getInt("sw_kick_quilt", 0);
            sw_wake_up = preferences.getInt("sw_wake_up", 0);
            sw_face_down_sleep = preferences.getInt("sw_face_down_sleep", 0);
            sw_fall_down = preferences.getInt("sw_fall_down", 0);
        }
    }
//===========================================================================
// __Description__ :
//      保存上次设置数据
//
// __Input__
//      无
// __Output__
//      无
//
// __Variable__
//      无
//
//===========================================================================
    public void saveDeviceData(){
        SharedPreferences preferences = context.getSharedPreferences("device", context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        // The first commit wipes every key in the file, so a key left out of the list below would
        // not survive from an older save; the puts then go into the same editor and the second
        // commit writes them.
        edit.clear().commit();
        edit.putString("devicecode", "wmyb");
        edit.putInt("val_humidity", val_humidity);
        edit.putInt("val_temperature", val_temperature);
        edit.putInt("val_rolling_time", val_rolling_time);
        edit.putInt("val_volume", val_volume);
        edit.putInt("CCfactor", codeNumber);
        edit.putInt("sw_humidity", sw_humidity);
        edit.putInt("sw_kick_quilt", sw_kick_quilt);
        edit.putInt("sw_wake_up", sw_wake_up);
        edit.putInt("sw_face_down_sleep", sw_face_down_sleep);
        edit.putInt("sw_fall_down", sw_fall_down);
        edit.commit();
    }

    /*get seting values*/
    public int getval_humidity(){
        return val_humidity;
    }
    /**
     * The setters change only the in-memory value; nothing reaches storage until saveDeviceData
     * runs.
     */
    public void setval_humidity(int val){
        val_humidity = val;
    }

    public int getval_temperature(){
        return val_temperature;
    }
    public void setval_temperature(int val){
        val_temperature = val;
    }

    public int getval_rolling_time(){return val_rolling_time;}
    public void setval_rolling_time(int val){
        val_rolling_time = val;
    }

    public int getCodeNumber(){return codeNumber;}
    public void setCodeNumber(int val){
        codeNumber = val;
    }

    public int getsw_humidity(){return sw_humidity;}
    public void setsw_humidity(int val){
        sw_humidity = val;
    }

    public int getsw_kick_quilt(){return sw_kick_quilt;}
    public void setsw_kick_quilt(int val){
        sw_kick_quilt = val;
    }

    public int getsw_wake_up(){return sw_wake_up;}
    public void setsw_wake_up(int val){
        sw_wake_up = val;
    }

    public int getsw_face_down_sleep(){return sw_face_down_sleep;}
    public void setsw_face_down_sleep(int val){
        sw_face_down_sleep = val;
    }

    public int getsw_fall_down(){return sw_fall_down;}
    public void setsw_fall_down(int val){
        sw_fall_down = val;
    }

    public int getval_volume(){return val_volume;}
    public void setval_volume(int val){
        val_volume = val;
    }
}
