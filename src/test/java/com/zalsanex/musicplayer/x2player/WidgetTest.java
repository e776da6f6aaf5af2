/*
 * Checks the three home-screen widgets Small, Normal and Large with one routine, checkWidget. Each
 * widget is created through Robolectric's AppWidgetManager shadow. It must show the playing song
 * and its artist with the right icons, every button must reach the running MusicService, and the
 * content area must open main. After each click the widget is looked up again, because the
 * provider pushes fresh views and the one from creation no longer shows the change. The last test
 * checks that plugging in a headset starts playback only when play_headset is on.
 */
package com.zalsanex.musicplayer.x2player;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.zalsanex.musicplayer.x2player.service.MusicService;
import com.zalsanex.musicplayer.x2player.ui.FavouriteUtils;
import com.zalsanex.musicplayer.x2player.widget.Large;
import com.zalsanex.musicplayer.x2player.widget.Normal;
import com.zalsanex.musicplayer.x2player.widget.Small;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class WidgetTest extends AppTestBase {
    private MusicService service;

    @Before
    public void playing() {
        playFirstSong();
        service = BasePlayerActivity.musicService;
    }

    /**
     * Mirrors ServiceTest.send: click, run any services the click started, then wait 2000 ms so
     * that a skip's crossfade finishes.
     */
    private void click(View widget, int id) {
        widget.findViewById(id).performClick();
        startServices();
        later(2000);
    }

    private int drawable(View widget, int id) {
        // Reports which drawable resource the ImageView was set from, so icons are compared by
        // resource id.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private void checkWidget(Class<? extends AppWidgetProvider> provider, int layout) {
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int id = widgets.createWidget(provider, layout);
        View widget = widgets.getViewFor(id);
        assertTrue(texts(widget).containsAll(java.util.Arrays.asList("Alpha", "Ann")));
        assertEquals(R.drawable.ic_heart, drawable(widget, R.id.status_bar_fav));
        // Alpha is playing, so the play button shows the pause icon.
        assertEquals(R.drawable.apollo_holo_dark_pause, drawable(widget, R.id.status_bar_play));

        click(widget, R.id.status_bar_next);
        // The first text of the refreshed widget is the title, now Bravo after next.
        assertEquals("Bravo", texts(widgets.getViewFor(id)).get(0));
        click(widget, R.id.status_bar_prev);
        assertEquals("Alpha", PlayerState.playlistQueue.get(PlayerState.currentPosition).getTitle());

        click(widget, R.id.status_bar_fav);
        assertTrue(FavouriteUtils.isFavourite(app, PlayerState.playlistQueue.get(PlayerState.currentPosition).getId()));
        assertEquals(R.drawable.ic_heart_fill, drawable(widgets.getViewFor(id), R.id.status_bar_fav));

        boolean shuffling = service.isShuffling();
        click(widget, R.id.status_bar_shuf);
        assertEquals(!shuffling, service.isShuffling());
        // The icon shows the new state: if shuffle was on before the click, the off icon is
        // expected, and otherwise the on icon.
        assertEquals(shuffling ? R.drawable.ic_shuffle_off : R.drawable.ic_shuffle, drawable(widgets.getViewFor(id), R.id.status_bar_shuf));

        click(widget, R.id.status_bar_play);
        assertFalse(service.isPlaying());
        click(widget, R.id.status_bar_play);
        assertTrue(service.isPlaying());

        widget.findViewById(R.id.content_intent).performClick();
        MainActivity opened = startNext(MainActivity.class);
        // Tapping the widget's content opens main on page index 2.
        assertEquals(2, ((ViewPager) opened.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void smallWidgetShowsTheSongAndItsButtonsReachThePlayer() {
        checkWidget(Small.class, R.layout.small);
    }

    @Test
    public void normalWidgetShowsTheSongAndItsButtonsReachThePlayer() {
        checkWidget(Normal.class, R.layout.normal);
    }

    @Test
    public void largeWidgetShowsTheSongAndItsButtonsReachThePlayer() {
        checkWidget(Large.class, R.layout.large);
    }

    @Test
    public void headsetPlugStartsPlaybackOnlyWithTheSettingOn() {
        // Paused first, so that only the plug broadcast could start playback again. A "state" of 1
        // means plugged in.
        service.pausePlayer();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertFalse(service.isPlaying());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("play_headset", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        idle();
        assertTrue(service.isPlaying());
    }
}
