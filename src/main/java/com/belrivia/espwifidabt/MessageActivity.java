/*
 * Screen meant to appear over the lock screen. On Android 6.0 and later it first asks for any
 * listed permissions not yet granted; it then sets window flags that show it above the keyguard
 * and turn the display on, uses the system wallpaper as background when allowed, and loads its
 * layout. Permission results arrive later through onRequestPermissionsResult, which only logs
 * them. A private helper disables the keyguard, opens ShowInfoActivity and closes this screen.
 */
package com.belrivia.espwifidabt;

import android.Manifest;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.belrivia.capachomsafe.ShowInfoActivity;

import java.util.ArrayList;

public class MessageActivity extends Activity {
    private final String TAG = "MessageActivity";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 23 is the first level with runtime permission requests; below it, permissions are
        // granted at install and nothing is requested.
        if (Build.VERSION.SDK_INT >= 23) {
            initPermission();
        }else {
            Log.v(TAG, "Build.VERSION.SDK_INT > 6.0");
        }

    Window window  = this.getWindow();
    // Together these flags let the window show above the lock screen, dismiss a non-secure
    // keyguard, switch the display on and keep it on while the window is visible.
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            |WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
            |WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            |WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
    WallpaperManager wallpaperManager = WallpaperManager.getInstance(this);
    try {
        // 读取权限要等用户异步授予，没有时保留默认背景
        Drawable wallpaperDrawable = wallpaperManager.getDrawable();
        window.setBackgroundDrawable(wallpaperDrawable);
    } catch (SecurityException e) {
        e.printStackTrace();
    }
    setContentView(R.layout.activity_message);
    }

    private void initPermission() {
        String[] permissions = {
                Manifest.permission.ACCESS_COARSE_LOCATION,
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
                Manifest.permission.CHANGE_WIFI_MULTICAST_STATE ,
                Manifest.permission.WAKE_LOCK,
                Manifest.permission.DISABLE_KEYGUARD,
                Manifest.permission.RECEIVE_BOOT_COMPLETED,
        };

        ArrayList<String> toApplyList = new ArrayList<String>();

        for (String perm : permissions) {
            // Only permissions not yet granted are collected, so a launch with everything already
            // granted sends no request.
            if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, perm)) {
                toApplyList.add(perm);
                //进入到这里代表没有权限.
            }
        }
        // toArray fills this exactly sized array, and the request is skipped entirely when nothing
        // is missing.
        String[] tmpList = new String[toApplyList.size()];
        if (!toApplyList.isEmpty()) {
            ActivityCompat.requestPermissions(this, toApplyList.toArray(tmpList), 123);
        }

    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // 123 matches the request code used in initPermission. grantResults is never read, so a
        // denial changes nothing here.
        if(requestCode == 123){
            Log.d(TAG,"onRequestPermissionsResult is fit !");
        }
    }
    private void test(){
        KeyguardManager keyguardManager = null;
        KeyguardManager.KeyguardLock  keyguardLock  = null;
        keyguardManager = (KeyguardManager) this.getSystemService(Context.KEYGUARD_SERVICE);
        // The lock object comes from the keyguard service; disableKeyguard on it lets the next
        // screen open without the lock screen in front.
        keyguardLock = keyguardManager.newKeyguardLock("");

        keyguardLock.disableKeyguard();

        Intent intent = new Intent(this, ShowInfoActivity.class);
        startActivity(intent);
        finish();
    }
}
