package com.zalsanex.musicplayer.x2player;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.zalsanex.musicplayer.x2player.database.MyFavouriteMediaDbHelper;
import com.zalsanex.musicplayer.x2player.ui.FavouriteUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class CollectionTest extends AppTestBase {

    @Before
    public void library() {
        addLibrary();
    }

    private NowPlayingActivity open(int id, int type, String title) {
        return start(NowPlayingActivity.class, new Intent(app, NowPlayingActivity.class)
                .putExtra("id", id).putExtra("type", type).putExtra("title", title));
    }

    private List<String> titles(NowPlayingActivity screen) {
        return texts(layout(screen.findViewById(R.id.recycler_view)));
    }

    private void assertLists(List<String> shown, String... titles) {
        List<String> all = Arrays.asList("Alpha", "Bravo", "Charlie");
        for (String title : all) {
            assertEquals(title, Arrays.asList(titles).contains(title), shown.contains(title));
        }
    }

    @Test
    public void albumArtistGenreAndFolderListTheirOwnSongs() {
        assertLists(titles(open(1, 1, "First")), "Alpha", "Bravo");
        assertLists(titles(open(2, 2, "Bob")), "Charlie");
        assertLists(titles(open(1, 3, "Rock")), "Alpha", "Bravo");
        assertLists(titles(open(0, 5, "/sdcard/Music/jazz")), "Charlie");
    }

    @Test
    public void playlistListsItsMembers() {
        Uri playlist = app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values("name", "Mine"));
        long id = Long.parseLong(playlist.getLastPathSegment());
        ContentValues member = values("audio_id", 3);
        member.put("play_order", 1);
        app.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", id), member);
        assertLists(titles(open((int) id, 4, "Mine")), "Charlie");
    }

    @Test
    public void recentlyAddedMostPlayedAndFavourites() {
        assertLists(titles(open(0, 7, "Recently added")), "Alpha", "Bravo", "Charlie");
        MainActivity main = start(MainActivity.class);
        RecyclerView tracks = MainActivityTest.tabList(main, 0);
        clickRow(tracks, 2);
        idle();
        assertLists(titles(open(0, 8, "Most played")), "Charlie");
        FavouriteUtils.addFavouriteIfAbsent(app, main.songs.get(0), new MyFavouriteMediaDbHelper(app));
        assertLists(titles(open(0, 9, "My favourites")), "Alpha");
    }

    @Test
    public void tappedSongInACollectionPlays() {
        NowPlayingActivity album = open(2, 2, "Bob");
        service();
        clickRow((RecyclerView) album.findViewById(R.id.recycler_view), 0);
        idle();
        assertEquals("Charlie", PlayerState.playlistQueue.get(PlayerState.currentPosition).getTitle());
        assertTrue(BasePlayerActivity.musicService.isPlaying());
        assertTrue(texts(album.findViewById(R.id.control_frame)).contains("Charlie"));
        album.findViewById(R.id.control_frame).performClick();
        startNext(MusicActivity.class);
    }

    @Test
    public void collectionScreenOutlastsAnEarlyTapAnEmptiedQueueAndARotation() {
        ActivityController<NowPlayingActivity> screen = Robolectric.buildActivity(NowPlayingActivity.class,
                new Intent(app, NowPlayingActivity.class).putExtra("id", 1).putExtra("type", 1).putExtra("title", "First")).setup();
        RecyclerView list = (RecyclerView) screen.get().findViewById(R.id.recycler_view);
        clickRow(list, 1);
        startServices();
        clickRow(list, 1);
        idle();
        assertEquals("Bravo", PlayerState.playlistQueue.get(PlayerState.currentPosition).getTitle());
        assertTrue(BasePlayerActivity.musicService.isPlaying());

        PlayerState.playlistQueue.clear();
        app.sendBroadcast(new Intent(PlayerState.ACTION_TRACK_CHANGED));
        idle();
        screen.recreate();
        idle();
        assertEquals(1, ((ViewGroup) screen.get().findViewById(R.id.frame_layout)).getChildCount());
    }

    @Test
    public void songPopupSharesTheSongsFile() {
        NowPlayingActivity album = open(1, 1, "First");
        layout((RecyclerView) album.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.share, 0);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(new File("/sdcard/Music/rock/alpha.mp3")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void emptyCollectionShowsItsEmptyView() {
        NowPlayingActivity none = open(9, 1, "Nothing");
        assertTrue(none.findViewById(R.id.ll_empty).isShown());
        assertFalse(titles(none).contains("Alpha"));
    }

    @Test
    public void searchOpensAlbumAndArtist() {
        SearchActivity search = start(SearchActivity.class);
        type(search, "Sec");
        RecyclerView results = layout((RecyclerView) search.findViewById(R.id.list));
        assertEquals(Arrays.asList("ALBUM", "Second", "1 song"), texts(results));
        clickRow(results, 1);
        assertLists(titles(startNext(NowPlayingActivity.class)), "Charlie");
        type(search, "Ann");
        clickRow(results, 1);
        assertLists(titles(startNext(NowPlayingActivity.class)), "Alpha", "Bravo");
    }

    /** Types the query a letter at a time, as the search field reports it. */
    static void type(SearchActivity search, String query) {
        for (int i = 1; i <= query.length(); i++) {
            search.onQueryTextChange(query.substring(0, i));
        }
    }

    private static ContentValues values(String key, Object value) {
        ContentValues values = new ContentValues();
        values.put(key, String.valueOf(value));
        return values;
    }
}
