/*
 * Launch screen that only routes. It stops any Wi-Fi, Bluetooth or daemon service still running,
 * makes sure a phone id exists, then opens the next screen and finishes. The route comes from the
 * shared CapacitorApp settings: Wi-Fi mode with no serial number opens network setup, Wi-Fi mode
 * with a serial number opens ShowInfoActivity, and Bluetooth mode opens BabyMainActivity.
 */
package com.belrivia.espwifidabt;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.belrivia.capachomsafe.BabyMainActivity;
import com.belrivia.capachomsafe.ShowInfoActivity;
import com.belrivia.service.BluetoothService;
import com.belrivia.service.DaemonService;
import com.belrivia.service.WifiService;
import com.wh.tools.CheckUtils;
import com.wh.util.DeviceUtils;
import com.wh.util.EncryptUtils;

//===========================================================================
// __Description__ :
//              APP的启动页面，关闭已运行的服务；
//              判断了是否Wifi通讯；
//              设置手机唯一ID
//
//===========================================================================

public class MainActivity extends AppCompatActivity {
    private final String TAG = "MainActivity";

    private CapacitorApp app;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Log.d(TAG,"app start!");
        app = (CapacitorApp) getApplication();

        checkService();

        //判断是否生成设备唯一的id
        if(app.getPhoneIdCode().equals("") || app.getPhoneIdCode() == null){
           // saveConfig writes the whole settings set, not just the new id, so any other unsaved
           // change held in CapacitorApp is stored here too.
           String idCode = creatPhoneIdCode();
           app.setPhoneIdCode(idCode);
           app.saveConfig();
        }

        //判断app 进入哪个模式，monitor server模式或wifi模式
        if(app.isWifiCommunication()){     //Wifi模式
            if(app.getmSerialNumber().equals("")){
                //序列号为空时跳转到网络设置画面
                Intent intent = new Intent();
                intent.setClass(MainActivity.this,NetManageActivity.class);
                startActivity(intent);
            }else {
                Intent intent = new Intent(MainActivity.this, ShowInfoActivity.class);
                startActivity(intent);
            }
        }else {                            //Monitor服务模式
            Intent intent = new Intent(MainActivity.this, BabyMainActivity.class);
            startActivity(intent);
        }
        // Removes this screen from the back stack, so pressing back on the next screen does not
        // return here.
        finish();
    }

    /* 检测服务运行状态
        判断是否有Wifi或Bt以及守护服务运行若有进行关闭
     */
    private void checkService(){
        boolean dstate = false;
        boolean wstate = false;
        boolean bstate = false;
        // Each check finds the service by its full class name string, so renaming or moving a
        // service class means changing this string as well.
        wstate = CheckUtils.isServiceWork(this,"com.belrivia.service.WifiService");
        if(wstate){
            Intent it = new Intent();
            it.setAction("android.intent.action.hsControlCmd");
            it.putExtra("msgType", 16);
            sendBroadcast(it);
        }
        bstate = CheckUtils.isServiceWork(this,"com.belrivia.service.BluetoothService");
        if(bstate){
            Intent it = new Intent();
            it.setAction("android.intent.action.hsControlCmd");
            it.putExtra("msgType", 16);
            sendBroadcast(it);
        }
        dstate = CheckUtils.isServiceWork(this,"com.belrivia.service.DaemonService");//发送关闭守护的广播
        if(dstate){
            Intent it = new Intent();
            it.setAction("android.intent.action.hsStopDaemon");
            it.putExtra("msgType", 16);
            sendBroadcast(it);
        }
        // Every broadcast has been sent before the first stopService call, so the messages go out
        // before any of the services is stopped.
        if(bstate)
            stopService(new Intent(this, BluetoothService.class));
        if(wstate)
            stopService(new Intent(this, WifiService.class));
        if(dstate)
            stopService(new Intent(this, DaemonService.class));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    //用手机MAC地址生成MD5 ID以16位字符串提取
    private  String creatPhoneIdCode(){
        String id = DeviceUtils.getMacAddress();
        String newId = EncryptUtils.encryptMD5ToString(id);
        // substring(10,26) takes the 16 characters at indices 10 through 25. It throws
        // StringIndexOutOfBoundsException if the digest string is shorter than 26 characters.
        return newId.substring(10,26);
    }
}
