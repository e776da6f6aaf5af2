/*
 * Checks MusicService's reactions to everything outside the activities: the foreground
 * notification's buttons and swipe-away, media-button and headset broadcasts, phone-call state,
 * audio focus, most-played counting, queue wrap and crossfading between players. Before each test
 * the first song, Alpha, is already playing, and the service is read from BasePlayerActivity.
 * Tests find the current track through PlayerState's shared queue and position, which the service
 * moves. send and headsetButton both deliver an intent, run the main looper, and then call
 * startServices so that the service handles the command before the assertions run.
 */
package com.zalsanex.musicplayer.x2player;

import android.app.Notification;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.support.v4.media.session.MediaButtonReceiver;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.zalsanex.musicplayer.x2player.database.MostPlayedMediaDbHelper;
import com.zalsanex.musicplayer.x2player.service.MusicService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ServiceTest extends AppTestBase {
    private MusicService service;

    @Before
    public void playing() {
        playFirstSong();
        service = BasePlayerActivity.musicService;
    }

    private String current() {
        return PlayerState.playlistQueue.get(PlayerState.currentPosition).getTitle();
    }

    private Notification notification() {
        return shadowOf(service).getLastForegroundNotification();
    }

    /** Sends a pending intent as the system does, then lets the service handle what it started. */
    private void send(android.app.PendingIntent intent) throws Exception {
        intent.send();
        idle();
        startServices();
        // 2000 ms is long enough for a skip to finish: skipCrossfadesToTheNextSong shows the old
        // player is released between 600 and 2100 ms after the skip.
        later(2000);
    }

    @Test
    public void notificationButtonsPlayPauseSkipAndDismiss() throws Exception {
        assertEquals("Alpha", notification().extras.getString(Notification.EXTRA_TITLE));
        // The assertions fix the action order: 0 is previous, 1 is play/pause, 2 is next.
        send(notification().actions[1].actionIntent);
        assertFalse(service.isPlaying());
        send(notification().actions[1].actionIntent);
        assertTrue(service.isPlaying());
        send(notification().actions[2].actionIntent);
        assertEquals("Bravo", current());
        assertEquals("Bravo", notification().extras.getString(Notification.EXTRA_TITLE));
        send(notification().actions[0].actionIntent);
        assertEquals("Alpha", current());
        // The delete intent is the swipe-away. It must both pause playback and take the service
        // out of the foreground.
        send(notification().deleteIntent);
        assertFalse(service.isPlaying());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    private void headsetButton() {
        Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON)
                .setComponent(new ComponentName(app, MediaButtonReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
        app.sendBroadcast(button);
        idle();
        startServices();
    }

    @Test
    public void headsetButtonPausesOnlyWithHeadsetControlOn() {
        // Headset control is off by default, so the first press must leave playback running.
        headsetButton();
        assertTrue(service.isPlaying());
        later(1000);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("allow_headset_control", true).commit();
        headsetButton();
        assertFalse(service.isPlaying());
    }

    @Test
    public void unpluggingTheHeadsetOrSpeakersPauses() {
        // A "state" of 0 means the headset was unplugged.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        idle();
        assertFalse(service.isPlaying());
        service.go();
        assertTrue(service.isPlaying());
        // Speaker or Bluetooth loss arrives as BECOMING_NOISY and must pause playback just as an
        // unplug does.
        app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        idle();
        assertFalse(service.isPlaying());
    }

    /**
     * Ringing must pause playback, and going back to idle must resume it. Both tests call this
     * helper, so it asserts inside itself.
     */
    private void callRingsAndEnds() {
        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        idle();
        assertFalse(service.isPlaying());
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertTrue(service.isPlaying());
    }

    @Test
    public void phoneCallPausesAndResumesAlsoAfterTheNotificationIsDismissed() throws Exception {
        callRingsAndEnds();
        send(notification().actions[1].actionIntent);
        send(notification().deleteIntent);
        // Restarts playback from the main screen at queue index 1 after the dismissal. The second
        // call check then proves the phone listener still works once the service has left the
        // foreground.
        main.onSongPlayQueue(main.songs.get(1), new ArrayList<>(main.songs), 1);
        later(2000);
        callRingsAndEnds();
    }

    @Test
    public void audioFocusLossPausesAndGainResumes() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        ShadowAudioManager.AudioFocusRequest request = shadowOf(audio).getLastAudioFocusRequest();
        // A transient loss pauses and a gain resumes. After a permanent loss, a later gain must
        // not resume playback.
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        request.listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.isPlaying());
    }

    @Test
    public void eachPlayIsCountedForMostPlayed() {
        // playFirstSong already counted Alpha once, so one more play makes its play_count 2.
        service.playSong();
        idle();
        android.database.Cursor count = new MostPlayedMediaDbHelper(app).getReadableDatabase()
                .rawQuery("SELECT play_count FROM most_played_media WHERE title = ?", new String[]{"Alpha"});
        count.moveToFirst();
        assertEquals(2, count.getInt(0));
        count.close();
    }

    @Test
    public void skipsWrapPastTheLastSongAndStopAtTheFirst() {
        // At position 0, previous stays on Alpha instead of wrapping to the end.
        service.playPrevious();
        later(2000);
        assertEquals("Alpha", current());
        // Index 2 is the last song of this queue, so next wraps to index 0 and keeps playing.
        PlayerState.currentPosition = 2;
        service.playNext(false);
        later(2000);
        assertEquals("Alpha", current());
        assertTrue(service.isPlaying());
    }

    @Test
    public void skipCrossfadesToTheNextSong() {
        MediaPlayer first = service.getMediaPlayer();
        service.playNext(false);
        // 600 ms into the skip both players are playing, which is the fade. By 2100 ms the old
        // player is back in IDLE and Bravo is current.
        later(600);
        MediaPlayer second = service.getMediaPlayer();
        assertNotSame(first, second);
        assertTrue(second.isPlaying());
        assertTrue(first.isPlaying());
        later(1500);
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(first).getState());
        assertEquals("Bravo", current());
        // The new player takes over the old player's audio session id.
        assertEquals(first.getAudioSessionId(), second.getAudioSessionId());
    }

    @Test
    public void dismissingTheNotificationDuringACrossfadeStopsCleanly() throws Exception {
        MediaPlayer first = service.getMediaPlayer();
        service.playNext(false);
        later(700);
        // As on a device, a released player refuses every call.
        for (MediaPlayer player : new MediaPlayer[]{first, service.getMediaPlayer()}) {
            shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        }
        // Dismissing in the middle of the fade must pause everything without a call that the
        // emulated released players refuse.
        send(notification().deleteIntent);
        assertFalse(service.isPlaying());
    }
}
