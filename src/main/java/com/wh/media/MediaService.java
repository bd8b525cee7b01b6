/*
 * An Android service that owns one MediaPlayer and lets other components control it in two ways.
 * Bound clients call MediaBinder methods directly, and broadcasts reach the same methods through
 * MediaBroadcastReceiver, which is registered in onCreate and unregistered in onDestroy. The
 * player is created on demand and replaced when a different path is played. It is released and set
 * to null on stop, on completion and when the service is destroyed. Most control methods
 * dereference mMediaPlayer without a null check, so they need a live player first. mPlayerStatus
 * records the last command that succeeded, and playMusic reads it to resume a paused track without
 * preparing it again.
 */
package com.wh.media;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.IOException;

/**
 * 音频播放服务，通过 MediaBinder 或广播控制 MediaPlayer
 */

public class MediaService extends Service{
    private final String TAG = "MediaService";
    private MediaBinder mBinder = new MediaBinder();
    /**
     * Path given to the current player as its data source; empty means none has been set yet, and
     * releasing the player does not clear it.
     */
    private String musicPath = "";
    private String musicCMD;  //接收到的命令文本信息
    private int serviceID;
    private MediaBroadcastReceiver mBR;
    private int musicIndex;  //接收到的音频索引，seekToPositon 时作为播放位置

    // 判断音频状态
    private final int PLAY         = 0x1;
    private final int PAUSE        = 0x2;
    private final int STOP         = 0x3;
    private final int START        = 0x4;
    private final int PREPARE      = 0x5;

    /**
     * Holds one of the constants above, or -1 before any command; only playMusic reads it, to tell
     * a pause apart from other states.
     */
    public int mPlayerStatus = -1;
    public MediaPlayer mMediaPlayer = null;

    @Override
    public IBinder onBind(Intent intent) {
        // 另外的一些对象要使用该Service的内容，可以通过Binder进行连接
        return mBinder;
    }

    @Override
    public void onCreate() {
        Log.d(TAG, "onCreate");

        super.onCreate();
        MediaRegisterReceiver();
    }

    /**
     * 注册广播："HS_MUSIC_PLAYER" 为播放控制命令，"HS_MUSIC_PLAYER_INFO" 为播放状态查询
     */
    private void MediaRegisterReceiver() {
        this.mBR = new MediaBroadcastReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("HS_MUSIC_PLAYER");
        filter.addAction("HS_MUSIC_PLAYER_INFO");
        registerReceiver(mBR, filter);
    }

    /**
     * Keeps the latest start id and returns the default Service result.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        this.serviceID = startId;
        Log.d(TAG, "onStartCommand startId: " + startId);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mBR);
        if (mMediaPlayer != null) {
            mBinder.releaseMedia();
        }
    }

    /**
     * Creates a new player on every call; an earlier player held in mMediaPlayer is released
     * first.
     */
    public void play(String path) {
        if("".equals(path))
            Log.e(TAG,"error: path is null ");
        // A failure after the new player is created leaves that player in mMediaPlayer; unlike the
        // binder methods, this method sets neither mPlayerStatus nor a completion listener.
        try {
            mBinder.releaseMedia();
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setDataSource(path);
            mMediaPlayer.prepare();
            mMediaPlayer.start();
        } catch (Exception e) {
            Log.e(TAG,"error: " + e.getMessage(),e);
        }
    }

    /**
     * The binder returned from onBind; its methods work on the enclosing service's player and
     * fields, and it also acts as the player's completion listener.
     */
    public class MediaBinder extends Binder implements MediaPlayer.OnCompletionListener {
        public MediaService getInstance() {
            return MediaService.this;
        }

        /**
         * Reuses an existing player, so it needs one that has no data source yet (new or reset);
         * on IOException musicPath keeps its old value.
         */
        public void setDataSource(String path) {
            try {
                if (mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer();
                }
                mMediaPlayer.setDataSource(path);
                musicPath = path;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 开始播放，调用前需先 prepare()
         */
        public void startMusic() {
            mMediaPlayer.start();
            mPlayerStatus = START;
        }

        /**
         * Synchronous prepare that goes between setDataSource and startMusic; if it throws
         * IOException, the status stays unchanged.
         */
        public void prepareMusic() {
            try {
                mMediaPlayer.prepare();
                mPlayerStatus = PREPARE;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * 播放音频，设定MediaPlayer 数据源
         */
        public void playMusic(String path) {
            if("".equals(path)) {
                Log.e(TAG, "error: path is null ");
                return;
            }
            Log.d(TAG, " mMediaPlayer will be Playing ... setDataSource = "+ path);
            try {
                // With no player, one is created and given the path, which also makes musicPath
                // equal path; the next block is then skipped, and the not-playing branch below
                // prepares and starts it.
                if (mMediaPlayer == null) {
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(path);
                    musicPath = path;
                }

                if(musicPath==null || musicPath.isEmpty()){
                    mMediaPlayer.setDataSource(path);
                    musicPath = path;
                }
            } catch (IOException e) {
                e.printStackTrace();
                releaseMedia();
                return;
            }

            // Set on each call so that the end of this player's track runs onCompletion, which
            // releases it and sets STOP.
            mMediaPlayer.setOnCompletionListener(this);
            if (!mMediaPlayer.isPlaying() && musicPath.equals(path)) {
                try {
                    // Only a PAUSE status skips prepare, because a paused player is already
                    // prepared; any other status calls prepare first.
                    if( mPlayerStatus == PAUSE )
                        mMediaPlayer.start();
                    else {
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                    }
                    mPlayerStatus = PLAY;
                } catch (Exception e) {
                    Log.e(TAG,"error: " + e.getMessage(),e);
                    releaseMedia();
                    return;
                }
            } else {
                // Playing the same path again does nothing; a different path replaces the player,
                // whether it plays or not.
                if (!musicPath.equals(path)) {
                    releaseMedia();
                    try {
                        mMediaPlayer = new MediaPlayer();
                        // The listener is registered again because the earlier registration
                        // belonged to the released player.
                        mMediaPlayer.setOnCompletionListener(this);
                        mMediaPlayer.setDataSource(path);
                        musicPath = path;
                        mMediaPlayer.prepare();
                        mMediaPlayer.start();
                        mPlayerStatus = PLAY;
                    } catch (IOException e) {
                        e.printStackTrace();
                        releaseMedia();
                        return;
                    }
                }
            }
        }

        /**
         *开始播放
         */
        public void playMusic() {
            // Starts without preparing, so it needs a player that is already prepared or paused.
            if (!mMediaPlayer.isPlaying()) {
                mMediaPlayer.start();
                mPlayerStatus = PLAY;
            }
        }

        /**
         * 暂停播放
         */
        public void pauseMusic() {
            if (mMediaPlayer.isPlaying())  //判定播放状态
            {
                mMediaPlayer.pause();
                mPlayerStatus = PAUSE;
            }
        }

        /**
         * 重置播放状态
         */
        public void resetMusic() {
            // reset returns the player to its idle state so a new data source can be set; a
            // playing player is left alone, and mPlayerStatus and musicPath are not changed.
            if (!mMediaPlayer.isPlaying())
                mMediaPlayer.reset();
        }

        /**
         * 停止播放
         */
        public void stopMusic() {
            // After the release, mMediaPlayer is null, so a later playMusic(path) builds a new
            // player.
            mPlayerStatus = STOP;
            releaseMedia();
        }

        /**
         * 释放音乐
         */
        private void releaseMedia() {
            if (mMediaPlayer != null) {
                // stop() comes before release(), and the field is cleared so later null checks
                // create a new player. A player that never got prepared can't stop.
                try {
                    mMediaPlayer.stop();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                mMediaPlayer.release();
                mMediaPlayer = null;
            }
        }

        /**
         * 获取音频文件的长度
         */
        public int getProgress() {
            // Returns the total duration in milliseconds, not the position; getPlayPosition
            // returns the position.
            return mMediaPlayer.getDuration();
        }

        /**
         * 获取当前的音频播放点
         */
        public int getPlayPosition() {
            return mMediaPlayer.getCurrentPosition();
        }

        /**
         * 控制音频播放到某个点
         */
        public void seekToPositon(int position) {
            // The position is in milliseconds; over broadcasts it comes from the musicIndex extra.
            mMediaPlayer.seekTo(position);
        }

        /**
         * 音乐左右声道的设置
         */
        public void setVolume(float leftVolume, float rightVolume) {
            // Each gain is a scalar from 0.0 to 1.0 applied to its own channel.
            mMediaPlayer.setVolume(leftVolume, rightVolume);
        }


        /**
         * playMusic registers this binder as the completion listener of its player.
         */
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            Log.d(TAG, "Mediaplayer play finsh !");
            // The finished player is released rather than kept, so the next playMusic(path) finds
            // mMediaPlayer null, creates a new player and, with a status of STOP, prepares it
            // before starting.
            releaseMedia();
            mPlayerStatus = STOP;
        }

    }

    /**
     * 音频播放服务的广播接收方法，使用广播接收来实现Activity 和 音视频播放服务的绑定
     */
    private class MediaBroadcastReceiver extends BroadcastReceiver{
        /**
         * These must match the actions registered in MediaRegisterReceiver; the comparison below
         * ignores case.
         */
        private String MEDIA_ACTION = "HS_MUSIC_PLAYER";
        private String MINFO_ACTION = "HS_MUSIC_PLAYER_INFO";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (MEDIA_ACTION.equalsIgnoreCase(action)) {

                musicCMD = intent.getStringExtra("musicCMD");
                // Defaults to 0 when the extra is missing, so seekToPositon then jumps to the
                // start of the track.
                musicIndex = intent.getIntExtra("musicIndex", 0);

                // Command strings are matched with case, unlike the action; an unknown command
                // matches no branch and only the log line runs.
                if(musicCMD.equals("PLAY")) {
                    mBinder.playMusic(intent.getStringExtra("musicPath"));
                } else if (musicCMD.equals("PAUSE")) {
                    mBinder.pauseMusic();
                } else if (musicCMD.equals("STOP")) {
                    mBinder.stopMusic();
                } else if (musicCMD.equals("START")) {
                    mBinder.startMusic();
                } else if (musicCMD.equals("PREPARE")) {
                    mBinder.prepareMusic();
                }else if (musicCMD.equals("seekToPositon")) {
                    mBinder.seekToPositon(musicIndex);
                }
            } else if (MINFO_ACTION.equalsIgnoreCase(action)) {
                String musicInfo = intent.getStringExtra("musicInfo");
                if(musicInfo.equals("getPlayPosition")) {
                    int playPosition = mBinder.getPlayPosition();
                    // The received intent is reused as the reply: its action becomes HS_MUSIC_INFO
                    // and the KEY and VALUE extras are added, so its other extras, such as
                    // musicInfo, go out with it. HS_MUSIC_INFO is not in this receiver's filter,
                    // so the reply is not delivered back here.
                    intent.setAction("HS_MUSIC_INFO");
                    intent.putExtra("KEY", "PositionInfo");
                    intent.putExtra("VALUE", playPosition);
                    sendBroadcast(intent);
                }else if (musicInfo.equals("getProgress")) {
                    // VALUE carries the track duration in milliseconds under the key ProgressInfo.
                    int progress = mBinder.getProgress();
                    intent.setAction("HS_MUSIC_INFO");
                    intent.putExtra("KEY", "ProgressInfo");
                    intent.putExtra("VALUE", progress);
                    sendBroadcast(intent);
                }
            }
            Log.d(TAG, "MediaBroadcastReceiver onReceive");
        }
    }
}
