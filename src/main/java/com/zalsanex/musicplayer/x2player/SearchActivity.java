/*
 * Provides a search screen over the device's audio library. onCreate reads songs, albums and
 * artists from MediaStore into three in-memory lists, then hosts a SearchListFragment under the
 * tag "one". Each text change in the toolbar SearchView runs filterResults, which matches the
 * query against item titles and hands the fragment songs first, then albums, then artists. Songs
 * pass through preference-driven exclusion filters and are overlaid with edited metadata from a
 * local SQLite table, which is opened lazily and closed in onDestroy. Clicking a song returns its
 * id to the caller, albums and artists open NowPlayingActivity, and a per-item popup offers
 * playlist, share and editor actions.
 */
package com.zalsanex.musicplayer.x2player;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import com.zalsanex.musicplayer.x2player.database.MetadataUpdateMediaDbHelper;
import com.zalsanex.musicplayer.x2player.fragments.SearchListFragment;
import com.zalsanex.musicplayer.x2player.listeners.SongListener;
import com.zalsanex.musicplayer.x2player.model.Track;
import com.zalsanex.musicplayer.x2player.ui.PlaylistUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * Implements SongListener, whose click callbacks below route each kind of result, and serves as
 * the SearchView's text listener.
 */
public class SearchActivity extends AppCompatActivity implements SearchView.OnQueryTextListener, SongListener {

    /**
     * Full, unfiltered result sets built once in onCreate; filterList scans them on every
     * keystroke and never modifies them.
     */
    private ArrayList<Track> songs;
    private ArrayList<Track> albums;
    private ArrayList<Track> artists;

    private AsyncTask searchTask;
    private AsyncTask<Void, Void, ArrayList<Track>> albumTask;
    private AsyncTask<Void, Void, ArrayList<Track>> artistTask;
    private AsyncTask<Void, Void, ArrayList<Track>> songTask;

    private MetadataUpdateMediaDbHelper databaseHelper;
    private SQLiteDatabase database;

    /**
     * Type codes passed into each Track built here so songs, albums and artists carry their kind:
     * 1, 2 and 3 respectively.
     */
    private final int typeSong = 1;
    private final int typeAlbum = 2;
    private final int typeArtist = 3;
    private SharedPreferences preferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Read before the lists are loaded because loadSongs takes its exclusion flags from this
        // field.
        preferences = getSharedPreferences("my-default-pref", MODE_PRIVATE);
        // -1 means no theme was saved, so the manifest theme stays; setTheme has to run before
        // setContentView inflates the layout.
        int currentTheme = preferences.getInt("theme", -1);
        if (currentTheme != -1)
            setTheme(currentTheme);
        setContentView(R.layout.activity_search);


        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        myToolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        myToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the screen, running any shared-element return transition first.
                supportFinishAfterTransition();
            }
        });
        // Created before loading because fillMetadata, called for each song, opens its database
        // through this helper.
        databaseHelper = new MetadataUpdateMediaDbHelper(this);

        Log.d("SearchActivity", "onCreate: load start");
        // All three queries run synchronously on the main thread, before the fragment is attached.
        songs = loadSongs();
        albums = loadAlbums(this);
        artists = loadArtists(this);
        Log.d("SearchActivity", "onCreate: load complete");
        // Tag "one" is the key filterResults uses to find this fragment again.
        getSupportFragmentManager().beginTransaction().replace(R.id.container_one, SearchListFragment.newInstance(), "one").commit();
    }

    /**
     * Builds one Track per distinct album title from the MediaStore albums table, in the
     * album-name order the query requests. Deduplication is by exact title only, so two albums
     * sharing a name under different artists collapse into whichever row comes first.
     */
    public ArrayList<Track> loadAlbums(Context context) {
        ArrayList<Track> albumList = new ArrayList<>();
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        Uri musicUri = MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI;
        String[] STAR = {"_id", MediaStore.Audio.AlbumColumns.ALBUM, MediaStore.Audio.AlbumColumns.ARTIST, MediaStore.Audio.AlbumColumns.ALBUM_ART, MediaStore.Audio.AlbumColumns.NUMBER_OF_SONGS};
        Cursor musicCursor = contentResolver.query(musicUri, STAR, null, null, "album ASC");
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColumn = musicCursor.getColumnIndex
                    ("_id");
            int titleColumn = musicCursor.getColumnIndex
                    ("album");
            int artistColumn = musicCursor.getColumnIndex
                    ("artist");
            int numberColumn = musicCursor.getColumnIndex
                    ("numsongs");
            do {
                long thisId = musicCursor.getLong(idColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String thisArtist = musicCursor.getString(artistColumn);
                String thisnumber = musicCursor.getString(numberColumn);

                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, thisId);

                // Both branches add the same Track; containsAlbum alone would already return false
                // on an empty list.
                if (albumList.size() == 0) {
                    albumList.add(new Track(thisId, thisTitle, albumArtUri.toString(), thisnumber, thisArtist, typeAlbum, null));
                } else {
                    if (!containsAlbum(albumList, thisTitle))
                        albumList.add(new Track(thisId, thisTitle, albumArtUri.toString(), thisnumber, thisArtist, typeAlbum, null));
                }
            }
            while (musicCursor.moveToNext());
        }
        // Closed whether or not any row was read; a null cursor skips the loop and yields an empty
        // list.
        if (musicCursor != null)
            musicCursor.close();
        return albumList;
    }

    /**
     * Builds one Track per distinct artist name with an empty art string, carrying the track and
     * album counts as strings; repeated names are dropped by exact match.
     */
    public ArrayList<Track> loadArtists(Context context) {
        ArrayList<Track> albumList = new ArrayList<>();
        ContentResolver contentResolver = context.getApplicationContext().getContentResolver();
        Uri musicUri = MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI;
        String[] STAR = {"_id", MediaStore.Audio.ArtistColumns.ARTIST, MediaStore.Audio.ArtistColumns.ARTIST_KEY, MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS, MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS};
        Cursor musicCursor = contentResolver.query(musicUri, STAR, null, null, MediaStore.Audio.ArtistColumns.ARTIST + " ASC");
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColumn = musicCursor.getColumnIndex
                    ("_id");
            int titleColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.ArtistColumns.ARTIST);
            int numberAlbumsColun = musicCursor.getColumnIndex(MediaStore.Audio.ArtistColumns.NUMBER_OF_ALBUMS);
            int numberTracksColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.ArtistColumns.NUMBER_OF_TRACKS);
            do {
                long thisId = musicCursor.getLong(idColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String numberofablums = musicCursor.getString(numberAlbumsColun);
                String numberofTracks = musicCursor.getString(numberTracksColumn);

                if (albumList.size() == 0) {
                    albumList.add(new Track(thisId, thisTitle, "", numberofTracks, numberofablums, typeArtist, null));
                } else {
                    if (!containsArtist(albumList, thisTitle))
                        albumList.add(new Track(thisId, thisTitle, "", numberofTracks, numberofablums, typeArtist, null));
                }
            }
            while (musicCursor.moveToNext());
        }
        if (musicCursor != null)
            musicCursor.close();
        // Re-sorts with String.compareTo, which is case-sensitive: "Zed" sorts before "abba"
        // because uppercase letters precede lowercase ones.
        Collections.sort(albumList, new Comparator<Track>() {
            public int compare(Track a, Track b) {
                return a.getTitle().compareTo(b.getTitle());
            }
        });
        return albumList;
    }


    /**
     * Queries every column of the MediaStore audio table ordered by title, drops rows excluded by
     * the three preference switches, and builds a Track per kept row with an album-art URI, the
     * file path and any stored metadata overlay.
     */
    public ArrayList<Track> loadSongs() {
        ArrayList<Track> songList = new ArrayList<Track>();
        ContentResolver contentResolver = getApplicationContext().getContentResolver();
        Uri musicUri = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor musicCursor = contentResolver.query(musicUri, null, null, null, MediaStore.Audio.Media.TITLE + " ASC");
        if (musicCursor != null && musicCursor.moveToFirst()) {
            int idColumn = musicCursor.getColumnIndex
                    (android.provider.MediaStore.Audio.Media._ID);
            int titleColumn = musicCursor.getColumnIndex
                    (android.provider.MediaStore.Audio.Media.TITLE);
            int albumColumn = musicCursor.getColumnIndex
                    (android.provider.MediaStore.Audio.Media.ALBUM);
            int artistColumn = musicCursor.getColumnIndex
                    (android.provider.MediaStore.Audio.Media.ARTIST);
            int dataColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATA);
            int duration = musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int addedColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            int yearColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
            // Flags are read once per load, so changing a setting takes effect only when this
            // activity is created again.
            boolean exclude60 = preferences.getBoolean("less_than_60", false);
            boolean excludeRingtone = preferences.getBoolean("ringtone", false);
            boolean excludeDuplicate = preferences.getBoolean("duplicate", false);
            int count = 0;
            // Inside this do-while, each continue jumps to the moveToNext condition, so the cursor
            // still advances past an excluded row.
            do {
                long thisId = musicCursor.getLong(idColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String thisArtist = musicCursor.getString(artistColumn);

                String path = musicCursor.getString(dataColumn);
                String dur = musicCursor.getString(duration);
                String thisAlbum = musicCursor.getString(albumColumn);
                String dateAdded = musicCursor.getString(addedColumn);
                String year = musicCursor.getString(yearColumn);
                // If a check throws, for example parseLong on a null duration or toLowerCase on a
                // null path, the exception is printed and the remaining checks are skipped, so
                // that song is kept.
                try {
                    // Integer division drops the fraction: 59999 ms
                    // gives 59 and is excluded, while 60000 ms gives 60 and is kept. Duration and
                    // path are read only for the filters that are on.
                    if (exclude60 && Long.parseLong(dur) / 1000 < 60) {
                        Log.d("SearchActivity", "getSongList: song duration <60 found");
                        continue;
                    }
                    if (excludeRingtone && path.toLowerCase().contains("ringtone")) {
                        Log.d("SearchActivity", "getSongList: Ringtone found");
                        continue;
                    }
                    // A song is dropped when an already accepted song has exactly the same title;
                    // since rows arrive in title order the first wins, and artist is not compared.
                    if (excludeDuplicate) {
                        boolean duplicateFound = false;
                        for (int i = 0; i < songList.size(); i++) {
                            if (songList.get(i).getTitle().equals(thisTitle)) {
                                duplicateFound = true;
                                break;
                            }
                        }
                        if (duplicateFound) {
                            Log.d("SearchActivity", "getSongList: Duplicate song found");
                            continue;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Art comes from the song's album id rather than its own id, so songs from one
                // album share one art URI.
                long albumId = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.AlbumColumns.ALBUM_ID));
                Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                // The remaining values are stored through setters as written: date added via
                // setSortOrder, album name via setGenre and year, when present, via setDuration;
                // fillMetadata may then replace some fields.
                Track track = new Track(thisId, thisTitle, albumArtUri.toString(), thisArtist, "1", typeSong, path);
                track.setSortOrder(dateAdded);
                track.setGenre(thisAlbum);
                if (year != null)
                    track.setDuration(year);
                // Runs one database query per kept song.
                fillMetadata(track);
                songList.add(track);
                count++;
            }
            while (musicCursor.moveToNext());
        }
        if (musicCursor != null)
            musicCursor.close();

        return songList;
    }

    // Applies user-edited metadata stored for this song, if any.
    private void fillMetadata(Track track) {

        // Opened on first use and kept in this field for every later song; onDestroy closes it
        // through the helper.
        if (database == null) {
            database = databaseHelper.getReadableDatabase();
        }

        String FROM_TABLE = "matadata_update_media";
        String COLUMN_NAME_TITLE = "title";
        String COLUMN_NAME_ALBUM = "album";
        String COLUMN_NAME_ARTIST = "artist";
        String COLUMN_NAME_ALBUM_ART = "album_art";
        String COLUMN_NAME_SONG_ID = "song_id";

        String[] columns = {COLUMN_NAME_TITLE
                , COLUMN_NAME_ALBUM
                , COLUMN_NAME_ARTIST
                , COLUMN_NAME_SONG_ID
                , COLUMN_NAME_ALBUM_ART};

        String whereClause = COLUMN_NAME_SONG_ID + " = ?";


        String[] whereArgs = {String.valueOf(track.getSongId())};
        try {
            Cursor c = database.query(FROM_TABLE, columns, whereClause, whereArgs, null, null, null);
            int count = c.getCount();
            if (c != null) {
                if (c.getCount() > 0) {
                    c.moveToFirst();
                    // Every matching row is applied in turn, so if several rows share a song_id
                    // the last one wins. Columns are copied as written: title to setTitle, album
                    // to setGenre, artist to setFolder and album_art to setArtist.
                    do {
                        String title = c.getString(c.getColumnIndex(COLUMN_NAME_TITLE));
                        String album = c.getString(c.getColumnIndex(COLUMN_NAME_ALBUM));
                        String artist = c.getString(c.getColumnIndex(COLUMN_NAME_ARTIST));
                        String albumArt = c.getString(c.getColumnIndex(COLUMN_NAME_ALBUM_ART));
                        track.setTitle(title);
                        track.setGenre(album);
                        track.setFolder(artist);
                        track.setArtist(albumArt);

                        Log.d("SearchActivity", "existInMatadataUpdateTable: " + title + " " + album + " " + artist);
                    } while (c.moveToNext());
                }
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exact, case-sensitive title comparison by linear scan; loadAlbums uses it to keep the first
     * row per title.
     */
    boolean containsAlbum(ArrayList<Track> arrayList, String s) {
        for (Track song : arrayList) {
            if (song.getTitle().equals(s)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Same exact title comparison as containsAlbum, applied to artist names by loadArtists.
     */
    boolean containsArtist(ArrayList<Track> arrayList, String s) {
        for (Track song : arrayList) {
            if (song.getTitle().equals(s)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String s) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String s) {
        // Filters the in-memory lists on each keystroke without querying MediaStore again.
        filterResults(s);
        return false;
    }

    /**
     * Does nothing if the fragment is missing or not attached. The fragment receives songs through
     * showResults first, then albums and artists through appendResults, which fixes their order.
     */
    public void filterResults(String filter) {
        SearchListFragment fragment = (SearchListFragment) getSupportFragmentManager().findFragmentByTag("one");
        if (fragment != null && fragment.isAdded()) {
            fragment.showResults(filterList(songs, filter));
            fragment.appendResults(filterList(albums, filter));
            fragment.appendResults(filterList(artists, filter));
        }
    }

    private ArrayList<Track> filterList(ArrayList<Track> allSongs, String filter) {
        ArrayList<Track> filteredList = new ArrayList<>();
        // An empty query returns an empty list, so clearing the box clears all three groups.
        // Matching is a case-insensitive substring test on title, e.g. "rock" matches "Hard Rock
        // Anthem".
        if (!filter.equals("") && allSongs != null) {
            for (Track track : allSongs) {
                if (track.getTitle().toLowerCase().contains(filter.toLowerCase())) {
                    filteredList.add(track);
                }
            }
        }
        return filteredList;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_activity, menu);
        MenuItem item = menu.findItem(R.id.search_menu);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        // Opens the search field expanded so typing can start at once; registering this activity
        // is what links text changes to filterResults.
        searchView.setIconified(false);
        searchView.setOnQueryTextListener(this);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The search item needs no action here, so every item falls through to the default
        // handling.
        switch (item.getItemId()) {
            case R.id.search_menu:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onAlbumClick(Track track) {
        // The long song id is cast to int, so ids above Integer.MAX_VALUE wrap around. The extra
        // "type" is 1 here and 2 in onArtistClick.
        startActivity(new Intent(this, NowPlayingActivity.class).setData(Uri.parse(track.getArtist())).putExtra("id", (int) track.getSongId()).putExtra("type", 1).putExtra("title", track.getTitle()));
    }

    @Override
    public void onArtistClick(Track track) {
        startActivity(new Intent(this, NowPlayingActivity.class).setData(Uri.parse(track.getArtist())).putExtra("id", (int) track.getSongId()).putExtra("type", 2).putExtra("title", track.getTitle()));
    }

    @Override
    public void onSongClick(Track track) {

        Intent intent = new Intent();
        // The long id travels back under "aid" as the RESULT_OK data.
        intent.putExtra("aid", track.getSongId());
        // When this activity is embedded in a parent, the result is set on the parent instead.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        // Finishes after setting the result so it goes back with this close.
        supportFinishAfterTransition();
    }

    @Override
    public void onMoreClick(View view, final Track track) {
        PopupMenu popupMenu = new PopupMenu(this, view);
        popupMenu.getMenuInflater().inflate(R.menu.popup_search_activity, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean handled = true;
                switch (item.getItemId()) {
                    case R.id.add_to_playlist:
                        // Wraps the single id in an array for the playlist dialog.
                        PlaylistUtils.showAddToPlaylistDialog(new long[]{track.getSongId()}, SearchActivity.this);
                        break;
                    case R.id.share:
                        // The value from getAlbum is treated as a file path and shared as a file
                        // URI with a generic audio MIME type.
                        Uri audioFileUri = Uri.fromFile(new File(track.getAlbum()));

                        Intent i = new Intent(Intent.ACTION_SEND);
                        i.setType("audio/*");

                        i.putExtra(Intent.EXTRA_STREAM, audioFileUri);
                        startActivity(Intent.createChooser(i, "Share Sound File"));
                        break;
                    case R.id.ringdroid:
                        // Passes the same getAlbum value, used as a path by the share action, to
                        // the editor.
                        openRingdroidEditor(track.getAlbum());
                        break;
                    default:
                        // Items not listed report unhandled so other handling can run.
                        handled = false;
                        break;
                }
                return handled;
            }
        });
        popupMenu.show();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each task is cancelled, with interruption allowed, only if it is set and not already
        // cancelled.
        if (albumTask != null && !albumTask.isCancelled()) {
            albumTask.cancel(true);
        }

        if (artistTask != null && !artistTask.isCancelled()) {
            artistTask.cancel(true);
        }

        if (songTask != null && !songTask.isCancelled()) {
            songTask.cancel(true);
        }

        if (searchTask != null && !searchTask.isCancelled()) {
            searchTask.cancel(true);
        }
        // Closes the metadata database that fillMetadata opened.
        databaseHelper.close();
    }

    /**
     * Starts the editor by explicit class name, with the given string parsed as its data URI and
     * request code 101; a failure to start, such as a missing activity, is logged rather than
     * thrown.
     */
    protected void openRingdroidEditor(String data) {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT,
                    Uri.parse(data));
            intent.putExtra("was_get_content_intent", false);
            intent.setClassName(
                    "com.zalsanex.musicplayer.x2player",
                    "com.zalsanex.musicplayer.x2player.ringdroid.RingdroidEditActivity");
            startActivityForResult(intent, 101);
        } catch (Exception e) {
            Log.e("Ringdroid", "Couldn't start editor : "
                    + e.getMessage());
        }
    }


}
