/*
 * Checks the main screen against the three-song library: the six pager tabs, the tab an intent
 * selects, what tapping track and album rows starts, the menu targets and the permission rationale
 * dialogs. tabList is shared with other tests. It selects the tab and idles the main looper so the
 * page exists, then takes that fragment's RecyclerView and lays it out so rows can be read and
 * clicked.
 */
package com.zalsanex.musicplayer.x2player;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase {

    static RecyclerView tabList(MainActivity activity, int tab) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.view_pager);
        pager.setCurrentItem(tab);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        ItemListFragment fragment = (ItemListFragment) ((FragmentTabAdapter) pager.getAdapter()).getFragment(tab);
        return layout((RecyclerView) fragment.getView().findViewById(R.id.list));
    }

    @Test
    public void startsAndListsTheLibraryInItsTabs() {
        addLibrary();
        MainActivity activity = start(MainActivity.class);
        assertEquals(3, activity.songs.size());
        assertTrue(texts(tabList(activity, 0)).containsAll(Arrays.asList("Alpha", "Bravo", "Charlie")));
        // Album rows read title then artist, so the list interleaves them: First by Ann, then
        // Second by Bob.
        assertEquals(Arrays.asList("First", "Ann", "Second", "Bob"), texts(tabList(activity, 1)));
        // Artist rows pair a name with its song count, singular for one song: Ann has two songs
        // and Bob has one.
        assertEquals(Arrays.asList("Ann", "2 songs", "Bob", "1 song"), texts(tabList(activity, 2)));
        assertEquals(Arrays.asList("Jazz", "1 song", "Rock", "2 songs"), texts(tabList(activity, 3)));
        // containsAll allows further rows alongside these three fixed entries.
        assertTrue(texts(tabList(activity, 4)).containsAll(Arrays.asList("Recently added", "Most played", "My favourites")));
        // Tab 5 lists lowercase rock before jazz, an order unlike the genre tab's, with the same
        // counts.
        assertEquals(Arrays.asList("rock", "2 songs", "jazz", "1 song"), texts(tabList(activity, 5)));
    }

    @Test
    public void opensOnTheTabTheIntentNames() {
        addLibrary();
        MainActivity activity = start(MainActivity.class, new android.content.Intent(app, MainActivity.class).putExtra(IntentExtras.TAB, 2));
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void trackTapPlaysThatSongAndOpensThePlayer() {
        addLibrary();
        MainActivity activity = start(MainActivity.class);
        // Row 1 is Bravo, and the tap alone must make it current and start playback before the
        // player is opened.
        clickRow(tabList(activity, 0), 1);
        idle();
        assertEquals("Bravo", PlayerState.playlistQueue.get(PlayerState.currentPosition).getTitle());
        assertTrue(BasePlayerActivity.musicService.isPlaying());
        MusicActivity player = startNext(MusicActivity.class);
        assertTrue(texts(player.findViewById(R.id.view_pager)).contains("Bravo"));
    }

    @Test
    public void collectionTapOpensItsScreen() {
        addLibrary();
        MainActivity activity = start(MainActivity.class);
        clickRow(tabList(activity, 1), 1);
        NowPlayingActivity album = startNext(NowPlayingActivity.class);
        // Album row 1 is Second. It must open NowPlayingActivity with type 1 and its title, and
        // list its only song, Charlie.
        assertEquals(1, album.getIntent().getIntExtra("type", 0));
        assertEquals("Second", album.getIntent().getStringExtra("title"));
        assertTrue(texts(album.findViewById(R.id.frame_layout)).contains("Charlie"));
    }

    @Test
    public void menuOpensSearchScanSettingsAndSleepTimer() {
        MainActivity activity = start(MainActivity.class);
        int[] items = {R.id.menu_search, R.id.menu_scan, R.id.menu_settings, R.id.menu_sleep_timer};
        Class<?>[] screens = {SearchActivity.class, MediaScanActivity.class,
                com.zalsanex.musicplayer.x2player.setting.SettingActivity.class,
                com.zalsanex.musicplayer.x2player.timer.SleepTimerActivity.class};
        // getNextStartedActivity consumes each recorded launch, so every pass of the loop checks
        // only the activity its own menu click started.
        for (int i = 0; i < items.length; i++) {
            shadowOf(activity).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void deniedStoragePermissionShowsTheRationaleInsteadOfTheLibrary() {
        addLibrary();
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        MainActivity activity = start(MainActivity.class);
        // The result callback is called directly with request code 100 and a denial, so no system
        // prompt is involved. The library must stay unloaded even though songs exist.
        activity.onRequestPermissionsResult(100, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.permission_required)));
        assertEquals(0, activity.songs.size());
    }

    @Test
    public void deniedContactsPermissionShowsItsOwnRationale() {
        MainActivity activity = start(MainActivity.class);
        // The request is made first so that the code 101 denial that follows answers it, and the
        // rationale dialog must then be showing.
        activity.requestContactsPermission();
        activity.onRequestPermissionsResult(101, new String[]{Manifest.permission.READ_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED});
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(texts(dialog.getWindow().getDecorView()).contains(app.getString(R.string.permission_required)));
    }
}
