/*
 * Drives MediaService under Robolectric through its broadcast interface, its binder and the
 * MediaPlayerDemo activity, and reads player state through ShadowMediaPlayer. setUp makes every
 * shadow data source report a 1000 ms duration, so playback runs without real files and ends after
 * one simulated second. Broadcasts reach their receivers only when the main looper is idled, which
 * is why each send is followed by an idle.
 */
package com.wh.media;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MediaServiceTest {
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // MediaInfo(1000, 0) means 1000 ms duration and no preparation delay, for whatever data
        // source is set.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    private void player(String cmd) {
        // Sends a command for a fixed path on HS_MUSIC_PLAYER; the tests pass PLAY, PAUSE or STOP
        // as cmd.
        mApp.sendBroadcast(new Intent("HS_MUSIC_PLAYER").putExtra("musicPath", "/sdcard/song.mp3").putExtra("musicCMD", cmd));
        // Delivers the broadcast to the service's receiver before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsPlayPauseStopAndAnswerProgress() {
        ServiceController<MediaService> controller = Robolectric.buildService(MediaService.class).create();
        MediaService service = controller.get();

        player("PLAY");
        // Keeps the first player so that its final state can still be checked after the service
        // drops its reference.
        MediaPlayer mp = service.mMediaPlayer;
        assertTrue(mp.isPlaying());
        assertEquals(DataSource.toDataSource("/sdcard/song.mp3"), shadowOf(mp).getDataSource());
        mApp.sendBroadcast(new Intent("HS_MUSIC_PLAYER_INFO").putExtra("musicInfo", "getProgress"));
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> sent = shadowOf(mApp).getBroadcastIntents();
        // The service's answer is taken to be the last broadcast the application sent.
        Intent answer = sent.get(sent.size() - 1);
        assertEquals("HS_MUSIC_INFO", answer.getAction());
        assertEquals("ProgressInfo", answer.getStringExtra("KEY"));
        // The expected value matches the 1000 ms set in setUp; the default of -1 would show that
        // the extra is missing.
        assertEquals(1000, answer.getIntExtra("VALUE", -1));
        player("PAUSE");
        assertEquals(ShadowMediaPlayer.State.PAUSED, shadowOf(mp).getState());
        player("PLAY");
        assertTrue(mp.isPlaying());
        // 播放中换一首: 换掉播放器
        mApp.sendBroadcast(new Intent("HS_MUSIC_PLAYER").putExtra("musicPath", "/sdcard/other.mp3").putExtra("musicCMD", "PLAY"));
        shadowOf(Looper.getMainLooper()).idle();
        // A PLAY for another path while playing leaves service.mMediaPlayer pointing at the new
        // path.
        assertEquals(DataSource.toDataSource("/sdcard/other.mp3"), shadowOf(service.mMediaPlayer).getDataSource());
        player("STOP");
        assertNull(service.mMediaPlayer);
        // STOP clears the field, and the original player must have reached END, the state a shadow
        // player enters once released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mp).getState());

        // 服务结束后不再响应广播
        controller.destroy();
        player("PLAY");
        assertNull(service.mMediaPlayer);
    }

    @Test
    public void playAfterPauseOrTrackEndLoadsTheTrack() {
        // EMULATE makes each new shadow player react to calls in an invalid state as the real
        // MediaPlayer does, instead of ignoring them, so the binder must issue calls in a valid
        // order.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        // The binder is taken straight from onBind with a null intent; no service connection is
        // involved.
        MediaService.MediaBinder binder = (MediaService.MediaBinder) service.onBind(null);
        binder.playMusic("/sdcard/song.mp3");
        binder.pauseMusic();
        binder.playMusic("/sdcard/other.mp3");
        assertEquals(DataSource.toDataSource("/sdcard/other.mp3"), shadowOf(service.mMediaPlayer).getDataSource());
        assertTrue(service.mMediaPlayer.isPlaying());
        // 播完之后再播同一首
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        binder.playMusic("/sdcard/other.mp3");
        assertTrue(service.mMediaPlayer.isPlaying());
    }

    @Test
    public void demoStartsAndBindsTheService() {
        MediaService.MediaBinder binder = (MediaService.MediaBinder) Robolectric.buildService(MediaService.class).create().get().onBind(null);
        ComponentName name = new ComponentName(mApp, MediaService.class);
        // Makes any bindService for this component deliver the binder built above.
        shadowOf(mApp).setComponentNameAndServiceForBindService(name, binder);
        ActivityController<MediaPlayerDemo> demo = Robolectric.buildActivity(MediaPlayerDemo.class).setup();
        assertEquals(name, shadowOf(mApp).getNextStartedService().getComponent());
        // Setting up the demo must both start the service and bind to it exactly once; destroying
        // the demo must unbind that one connection.
        assertEquals(1, shadowOf(mApp).getBoundServiceConnections().size());
        demo.destroy();
        assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
    }
}
