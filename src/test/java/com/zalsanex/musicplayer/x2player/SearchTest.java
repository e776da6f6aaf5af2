/*
 * Drives the search screen opened from the main menu. It types a query and checks the result
 * list's sections. It checks that a tapped track goes back to main as an activity result and plays
 * there. It also checks that a track row's overflow popup adds the song to a playlist, shares it
 * and opens the ringtone editor. openSearch is the shared entry for every test, and the asserted
 * titles (Bravo, Charlie, artist Ann) rely on the songs addLibrary puts in the media store.
 */
package com.zalsanex.musicplayer.x2player;

import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;

import com.zalsanex.musicplayer.x2player.ringdroid.RingdroidEditActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestBase {

    /**
     * Clicks the search item on the main activity's menu and takes the SearchActivity that click
     * started, so each test starts from a real menu tap.
     */
    private SearchActivity openSearch(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.menu_search);
        return startNext(SearchActivity.class);
    }

    @Test
    public void listsSongsAlbumsAndArtistsWhoseTitleMatches() {
        addLibrary();
        addSong("Annie", "Cleo", "Annals", "/sdcard/Music/annie.mp3", 200000, null);
        SearchActivity search = openSearch(start(MainActivity.class));
        CollectionTest.type(search, "ann");
        // Each section is a header row followed by its hits: the query "ann" matches the track
        // Annie, the album Annals and the library's artist Ann, whose counts come from the
        // addLibrary songs plus this one.
        assertEquals(Arrays.asList("TRACK", "Annie", "Cleo", "ALBUM", "Annals", "1 song", "ARTIST", "Ann", "2 song | 1 album"),
                texts(layout(search.findViewById(R.id.list))));
        assertEquals("Bob", search.loadAlbums(app).get(2).getAlbumArt());
    }

    @Test
    public void tappedSongPlaysFromTheLibrary() {
        addLibrary();
        MainActivity main = start(MainActivity.class);
        SearchActivity search = openSearch(main);
        CollectionTest.type(search, "brav");
        // Row 0 is the TRACK header, so row 1 is the first matching track, Bravo.
        clickRow((RecyclerView) search.findViewById(R.id.list), 1);
        // Robolectric does not deliver activity results between activities, so the search screen's
        // result code and intent are handed to main by hand before its playback is checked.
        shadowOf(main).receiveResult(new Intent(main, SearchActivity.class), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        idle();
        assertEquals("Bravo", PlayerState.playlistQueue.get(PlayerState.currentPosition).getTitle());
        assertTrue(BasePlayerActivity.musicService.isPlaying());
    }

    @Test
    public void songPopupAddsToPlaylistSharesAndOpensTheRingtoneEditor() {
        addLibrary();
        ContentValues name = new ContentValues();
        name.put(MediaStore.Audio.Playlists.NAME, "Mine");
        app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, name);
        SearchActivity search = openSearch(start(MainActivity.class));
        CollectionTest.type(search, "charl");
        RecyclerView results = layout((RecyclerView) search.findViewById(R.id.list));
        // Row 1 is again the first track hit, Charlie; its "more" button opens the popup the next
        // lines drive.
        results.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.more).performClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.add_to_playlist, 0);
        // The playlist inserted above is the only one, so it is row 0 of the dialog's list, and
        // the members query below expects it under id 1.
        ListView playlists = layout((ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list));
        playlists.performItemClick(playlists.getChildAt(0), 0, 0);
        assertEquals(1, app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", 1), null, "title = ?", new String[]{"Charlie"}, null).getCount());

        // No other popup has been shown, so getLatestPopupMenu still returns the same track popup,
        // and its share action can be run on it without reopening it.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.share, 0);
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The shared stream inside the chooser must be a file: URI, not a content: URI.
        assertEquals("file", ((android.net.Uri) ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.ringdroid, 0);
        RingdroidEditActivity editor = startNext(RingdroidEditActivity.class);
        // The editor shows the song's file path somewhere in its window, which proves it was
        // opened on the chosen track.
        assertTrue(texts(editor.getWindow().getDecorView()).contains("/sdcard/Music/jazz/charlie.mp3"));
    }
}
