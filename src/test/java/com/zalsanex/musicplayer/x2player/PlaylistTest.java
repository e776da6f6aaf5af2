/*
 * Checks the playlist flows against the three-song library that is added before each test. The
 * flows are creating a playlist from the fab; adding songs from a song popup, from the player and
 * from favourites; filtering and select-all in SelectSongActivity; and deleting a playlist row.
 * Playlists are created and read back directly through the MediaStore content provider, so the
 * assertions check stored rows rather than what the screens show. pickInListDialog finishes each
 * add by choosing a name in the latest dialog's list.
 */
package com.zalsanex.musicplayer.x2player;

import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlaylistTest extends AppTestBase {

    @Before
    public void library() {
        addLibrary();
    }

    private long playlist(String name) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, name);
        // The new playlist's id is parsed from the last path segment of the URI the insert
        // returns.
        return Long.parseLong(app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values).getLastPathSegment());
    }

    private List<String> members(String name) {
        return members(name, "title");
    }

    /**
     * Looks the playlist up by exact name, then queries its members URI sorted by order and
     * collects each title. An unknown name gives an empty list, and only the first playlist with
     * that name is read.
     */
    private List<String> members(String name, String order) {
        List<String> titles = new ArrayList<>();
        Cursor playlists = app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, "name = ?", new String[]{name}, null);
        if (playlists.moveToFirst()) {
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlists.getLong(playlists.getColumnIndex("_id")));
            Cursor members = app.getContentResolver().query(uri, null, null, null, order);
            while (members.moveToNext()) {
                titles.add(members.getString(members.getColumnIndex("title")));
            }
        }
        return titles;
    }

    private static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static void pickInListDialog(String name) {
        // Rows are matched on the adapter item itself, so the items must be the playlist names as
        // strings; the position doubles as the row id.
        ListView list = layout((ListView) dialogView(R.id.list));
        for (int i = 0; i < list.getCount(); i++) {
            if (name.equals(list.getItemAtPosition(i))) {
                list.performItemClick(list.getChildAt(i), i, i);
                return;
            }
        }
        throw new AssertionError("no playlist " + name);
    }

    @Test
    public void fabCreatesAPlaylistFilledFromSelectSongs() {
        main = start(MainActivity.class);
        RecyclerView playlists = MainActivityTest.tabList(main, 4);
        ((View) playlists.getParent()).findViewById(R.id.fab).performClick();
        ((EditText) dialogView(R.id.edit_text)).setText("Road");
        dialogView(R.id.ok).performClick();
        // The second OK click goes to the dialog that is latest after the first one, before song
        // selection starts.
        dialogView(R.id.ok).performClick();
        SelectSongActivity select = startNext(SelectSongActivity.class);
        RecyclerView songs = (RecyclerView) select.findViewById(R.id.recycler_view);
        clickRow(songs, 0);
        clickRow(songs, 2);
        // Rows 0 and 2 are Alpha and Charlie, and the screen title counts the selection.
        assertEquals("2 selected", ((TextView) select.findViewById(R.id.title_select_song)).getText().toString());
        shadowOf(select).clickMenuItem(R.id.done);
        // members sorts by title unless another order is given.
        assertEquals(Arrays.asList("Alpha", "Charlie"), members("Road"));
        returnTo(main);
        assertTrue(texts(MainActivityTest.tabList(main, 4)).contains("Road"));
    }

    @Test
    public void songPopupAddsThroughThePlaylistDialog() {
        playlist("Mine");
        main = start(MainActivity.class);
        RecyclerView tracks = MainActivityTest.tabList(main, 0);
        layout(tracks);
        // The more button on row 1, Bravo, opens the popup. add_to_playlist then starts
        // SelectSongActivity with that song, so done leads straight to the playlist dialog.
        tracks.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.add_to_playlist, 0);
        SelectSongActivity select = startNext(SelectSongActivity.class);
        shadowOf(select).clickMenuItem(R.id.done);
        pickInListDialog("Mine");
        assertEquals(Arrays.asList("Bravo"), members("Mine"));
    }

    @Test
    public void playerAddsTheCurrentSongOnceThroughThePlaylistDialog() {
        playlist("Now");
        main = start(MainActivity.class);
        clickRow(MainActivityTest.tabList(main, 0), 0);
        idle();
        MusicActivity player = startNext(MusicActivity.class);
        tapLabelled(player, "Add to playlist");
        pickInListDialog("Now");
        assertEquals(Arrays.asList("Alpha"), members("Now"));
        // Adding the same song a second time must leave a single member and show the not_added_
        // toast.
        tapLabelled(player, "Add to playlist");
        pickInListDialog("Now");
        assertEquals(Arrays.asList("Alpha"), members("Now"));
        assertEquals(app.getString(R.string.not_added_), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void songsAddedOneAfterAnotherKeepThatPlayOrder() {
        playlist("Now");
        main = start(MainActivity.class);
        // Charlie and then Alpha are played and added from their player screens. Sorting by
        // play_order rather than title shows that the order of insertion is kept.
        for (int row : new int[]{2, 0}) {
            clickRow(MainActivityTest.tabList(main, 0), row);
            idle();
            tapLabelled(startNext(MusicActivity.class), "Add to playlist");
            pickInListDialog("Now");
        }
        assertEquals(Arrays.asList("Charlie", "Alpha"), members("Now", "play_order"));
    }

    @Test
    public void selectSongsFiltersAndSelectsAll() {
        playlist("All");
        main = start(MainActivity.class);
        MainActivityTest.tabList(main, 0);
        // Calling getNextStartedActivity here drains any launch recorded so far, so the startNext
        // below picks up the SelectSongActivity started by hand.
        shadowOf(main).getNextStartedActivity();
        main.startActivity(new android.content.Intent(main, SelectSongActivity.class)
                .putParcelableArrayListExtra("audio", main.songs).putExtra("from", 1));
        SelectSongActivity select = startNext(SelectSongActivity.class);
        SearchView search = (SearchView) ((android.support.v7.widget.Toolbar) select.findViewById(R.id.toolbar))
                .getMenu().findItem(R.id.search).getActionView();
        // The query ch hides Alpha and shows Charlie. It is cleared before select-all so that all
        // three rows are counted.
        search.setQuery("ch", false);
        List<String> shown = texts(layout(select.findViewById(R.id.recycler_view)));
        assertTrue(shown.contains("Charlie"));
        assertFalse(shown.contains("Alpha"));
        search.setQuery("", false);
        ((CheckBox) select.findViewById(R.id.chk_select_song_activity)).setChecked(true);
        assertEquals("3 selected", ((TextView) select.findViewById(R.id.title_select_song)).getText().toString());
        shadowOf(select).clickMenuItem(R.id.done);
        pickInListDialog("All");
        assertEquals(Arrays.asList("Alpha", "Bravo", "Charlie"), members("All"));
    }

    @Test
    public void rowDeleteButtonDeletesThePlaylist() {
        playlist("Gone");
        main = start(MainActivity.class);
        RecyclerView playlists = MainActivityTest.tabList(main, 4);
        assertTrue(texts(playlists).contains("Gone"));
        // Row 3 follows the three built-in rows. After deleting it, the provider must hold no
        // playlist at all.
        playlists.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.delete).performClick();
        idle();
        assertFalse(texts(MainActivityTest.tabList(main, 4)).contains("Gone"));
        assertEquals(0, app.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void favouritesSongPopupAddsTheTickedSongsToAPlaylist() {
        playlist("Mine");
        main = start(MainActivity.class);
        clickRow(MainActivityTest.tabList(main, 0), 1);
        idle();
        MusicActivity player = startNext(MusicActivity.class);
        // Bravo and then Charlie are marked as favourites with the heart; time is moved on after
        // next, so the second click acts on Charlie.
        player.findViewById(R.id.img5).performClick();
        player.findViewById(R.id.next).performClick();
        later(2000);
        player.findViewById(R.id.img5).performClick();
        // Row 2 of the playlists tab opens the favourites list in NowPlayingActivity.
        clickRow(MainActivityTest.tabList(main, 4), 2);
        NowPlayingActivity favourites = startNext(NowPlayingActivity.class);
        layout((RecyclerView) favourites.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.add_to_playlist, 0);
        SelectSongActivity select = startNext(SelectSongActivity.class);
        RecyclerView songs = layout((RecyclerView) select.findViewById(R.id.recycler_view));
        // Opening the popup on favourites row 1 pre-ticks that row's checkbox, which here has the
        // more id. Clicking row 0 then brings the count to two.
        assertTrue(((CheckBox) songs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.more)).isChecked());
        clickRow(songs, 0);
        assertEquals("2 selected", ((TextView) select.findViewById(R.id.title_select_song)).getText().toString());
        shadowOf(select).clickMenuItem(R.id.done);
        pickInListDialog("Mine");
        assertEquals(Arrays.asList("Bravo", "Charlie"), members("Mine"));
    }

    @Test
    public void favouritesRowListsWhatTheHeartStored() {
        main = start(MainActivity.class);
        clickRow(MainActivityTest.tabList(main, 0), 2);
        idle();
        MusicActivity player = startNext(MusicActivity.class);
        player.findViewById(R.id.img5).performClick();
        clickRow(MainActivityTest.tabList(main, 4), 2);
        NowPlayingActivity favourites = startNext(NowPlayingActivity.class);
        // Each favourites row shows title then artist, so the single favourite gives Charlie and
        // Bob.
        assertEquals(Arrays.asList("Charlie", "Bob"), texts(layout(favourites.findViewById(R.id.recycler_view))));
    }
}
