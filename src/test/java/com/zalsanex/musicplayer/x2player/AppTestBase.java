package com.zalsanex.musicplayer.x2player;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalsanex.musicplayer.x2player.service.MusicService;
import com.zalsanex.musicplayer.x2player.ui.SongListUtils;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import mediastore.MediaStoreProvider;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the device would: the media library stand-in registered and filled, storage
 * permission granted, and every service the app starts created by the host.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {HostMediaSessions.LinkedSession.class, HostMediaSessions.LinkedController.class,
        HostMediaSessions.LinkedTransportControls.class, HostAudioEffects.HostEqualizer.class, HostAudioEffects.HostBassBoost.class,
        HostAudioEffects.HostVirtualizer.class, HostAudioEffects.HostPresetReverb.class})
public abstract class AppTestBase {
    protected Application app;

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        BasePlayerActivity.musicService = null;
        BasePlayerActivity.playbackState = 0;
        SongListUtils.dbHelper = null;
        PlayerState.playlistQueue.clear();
        PlayerState.unshuffledQueue = null;
        PlayerState.currentPosition = 0;
        PlayerState.currentSongId = -1;
        PlayerState.shuffleEnabled = PlayerState.repeatEnabled = PlayerState.paused = false;
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStoreProvider.AUTHORITY);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(180000, 0));
    }

    /** Puts a song into the media library as the device's scanner would. */
    protected long addSong(String title, String artist, String album, String path, long durationMs, String genre) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.ALBUM, album);
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.DURATION, durationMs);
        values.put("genre", genre);
        Uri uri = app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        return Long.parseLong(uri.getLastPathSegment());
    }

    /** Three songs on two albums by two artists in two folders and two genres. */
    protected void addLibrary() {
        addSong("Alpha", "Ann", "First", "/sdcard/Music/rock/alpha.mp3", 200000, "Rock");
        addSong("Bravo", "Ann", "First", "/sdcard/Music/rock/bravo.mp3", 210000, "Rock");
        addSong("Charlie", "Bob", "Second", "/sdcard/Music/jazz/charlie.mp3", 220000, "Jazz");
    }

    private final java.util.Map<Activity, org.robolectric.android.controller.ActivityController<?>> controllers = new java.util.HashMap<>();

    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        org.robolectric.android.controller.ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        controllers.put(controller.get(), controller);
        startServices();
        return controller.get();
    }

    /** The user comes back to the activity from another screen. */
    protected void returnTo(Activity activity) {
        controllers.get(activity).pause().stop().restart().start().resume();
        idle();
    }

    protected MainActivity main;

    /** The library's first song is tapped: it plays and the player screen opens. */
    protected MusicActivity playFirstSong() {
        addLibrary();
        main = start(MainActivity.class);
        main.onSongPlayQueue(main.songs.get(0), new ArrayList<>(main.songs), 0);
        idle();
        return startNext(MusicActivity.class);
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(app, type));
    }

    /** Creates, as the host does, each service the app asked to start, and hands on its intent. */
    protected void startServices() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (BasePlayerActivity.musicService == null) {
                Robolectric.buildService(MusicService.class, intent).create().startCommand(0, 1);
            } else {
                BasePlayerActivity.musicService.onStartCommand(intent, 0, 1);
            }
        }
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the given time pass on the main thread, as for the player's skip and fade timers. */
    protected void later(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
    }

    protected MusicService service() {
        if (BasePlayerActivity.musicService == null) {
            Robolectric.buildService(MusicService.class).create();
        }
        return BasePlayerActivity.musicService;
    }

    /** Lays the list out as on a phone screen and taps the row at the position. */
    protected static void clickRow(android.support.v7.widget.RecyclerView list, int position) {
        layout(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    protected static <V extends View> V layout(V view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        return view;
    }

    /** The activity the app asked to start last, checked for its class, then started. */
    protected <T extends Activity> T startNext(Class<T> type) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return start(type, intent);
    }

    /** Taps the view whose description is the given word, as layouts label their image buttons. */
    protected static void tapLabelled(Activity activity, String description) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
    }

    /** Every text shown under the view, in order. */
    protected static List<String> texts(View view) {
        List<String> out = new ArrayList<>();
        collect(view, out);
        return out;
    }

    private static void collect(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
