/*
 * An activity that starts and binds MediaService when it is created and unbinds it when it is
 * destroyed. The binder handed to the connection callback is stored in mMediaPlayer. The activity
 * can call player methods only after onServiceConnected has run, so onCreate pauses playback only
 * if that has already happened.
 */
package com.wh.media;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class MediaPlayerDemo extends Activity{
    private static final String TAG = "MediaPlayerDemo";
    private MediaService.MediaBinder mMediaPlayer;

    private ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder binder) {
            mMediaPlayer = (MediaService.MediaBinder)binder;
            Log.d(TAG, "Service与Activity已连接");
        }

        public void onServiceDisconnected(ComponentName name) {
            Log.e(TAG, "binding is fail");
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bindServiceConnection();
        // 绑定是异步的，此时服务可能尚未连接
        if (mMediaPlayer != null) {
            mMediaPlayer.pauseMusic();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindServiceConnection();
    }

    private void bindServiceConnection() {
        Intent intent = new Intent(this, MediaService.class);
        // The service is started as well as bound, so it keeps running after this activity
        // unbinds; a started service is not destroyed when its last client leaves.
        startService(intent);
        // BIND_AUTO_CREATE creates the service if it is not running.
        bindService(intent, this.mServiceConnection, BIND_AUTO_CREATE);
    }

    public void unbindServiceConnection() {
        unbindService(this.mServiceConnection);
    }
}
