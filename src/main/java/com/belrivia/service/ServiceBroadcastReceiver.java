/*
 * Starts or stops BluetoothService on the NotifyServiceStart and NotifyServiceStop actions,
 * matched without regard to case. On sbr.service.kill it starts DaemonService, but only if none of
 * the Bluetooth, Wi-Fi and daemon services is running.
 */
package com.belrivia.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;

import com.wh.util.ServiceUtils;

import java.util.Objects;

public class ServiceBroadcastReceiver extends BroadcastReceiver {

    private final String TAG = "SBReceiver";
    private String START_ACTION = "NotifyServiceStart";
    private String STOP_ACTION = "NotifyServiceStop";
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "ServiceBroadcastReceiver onReceive");
        String action = intent.getAction();
        // equalsIgnoreCase on the constant returns false for a null action, so a missing action
        // falls through safely to the later checks.
        if (START_ACTION.equalsIgnoreCase(action))
        {
            Intent intent1 = new Intent(context,BluetoothService.class);
            context.startService(intent1);
        }else if (STOP_ACTION.equalsIgnoreCase(action))
        {
            Intent intent1 = new Intent(context,BluetoothService.class);
            context.stopService(intent1);
        }else if (Objects.equals(intent.getAction(), "sbr.service.kill")){

            Log.d(TAG, "sbr.service.kill");

            boolean bluetooth = ServiceUtils.isServiceRunning("com.belrivia.service.BluetoothService");
            boolean wifi = ServiceUtils.isServiceRunning("com.belrivia.service.WifiService");
            boolean daemon = ServiceUtils.isServiceRunning("com.belrivia.service.DaemonService");

            // Only the daemon is started here; DaemonService's monitor thread then picks and
            // starts a transport from its saved configuration.
            if( (bluetooth == false) && (wifi == false) && (daemon == false) ) {
                Intent daemonIntent = new Intent(context, DaemonService.class);
                context.startService(daemonIntent);
            }
        }else if (Objects.equals(intent.getAction(), "android.intent.action.PACKAGE_DATA_CLEARED"))
        {

        }else if (Objects.equals(intent.getAction(), "android.intent.action.UID_REMOVED"))
        {

        }else{

        }
    }
    public void send(View view){
        Intent intent = new Intent();
        intent.setAction("MLY");
        intent.putExtra("info", "sampleuser");
    }
}
