/*
 * Builds one song list and shows it in a RecyclerView backed by AlbumListAdapter. newInstance
 * packs a source id, type and title into arguments, and onCreate reads them back. onViewCreated
 * then picks a loader by type, fills songs, sets the adapter, and in a background task finds the
 * row whose id equals PlayerState.currentSongId to scroll to it. Media-store loaders query the
 * device's audio tables, favourites and most played read local SQLite tables, and the queue copies
 * the shared playlist queue. updateSongs can set an adapter later; the other list-changing methods
 * act on the adapter already set.
 */
package com.zalsanex.musicplayer.x2player;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanex.musicplayer.x2player.adapter.AlbumListAdapter;
import com.zalsanex.musicplayer.x2player.model.Song;
import com.zalsanex.musicplayer.x2player.database.MostPlayedMediaDbHelper;
import com.zalsanex.musicplayer.x2player.database.MyFavouriteMediaDbHelper;
import com.zalsanex.musicplayer.x2player.ui.SongListUtils;

import java.util.ArrayList;

/**
 * Shows the songs of one source picked by listType: album, artist, genre, playlist, folder, queue,
 * recently added, most played or favourites. The host must implement ListInteractionListener, and
 * onViewCreated also casts it to NowPlayingActivity.
 */
public class SongListFragment extends Fragment {

    /**
     * Log tag used by the loaders' size and cursor-count messages.
     */
    final String tag = "SecondActivity";

    /**
     * Both are set from the arguments in onCreate. listType picks the loader in onViewCreated (1
     * to 9; any other value loads nothing), and itemId is the album, artist, genre or playlist id
     * given to that loader and to the adapter.
     */
    int listType, itemId;
    /**
     * Stays null until onViewCreated loads a list; updateSongs hands its list to the adapter and
     * does not change this field.
     */
    ArrayList<Song> songs = null;
    ContentResolver resolver;
    private ListInteractionListener listener;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private ProgressBar progressBar;
    private TextView emptyTextView;
    /**
     * For type 5 this is the folder path that loadSongsByFolder matches.
     */
    private String title;

    public SongListFragment() {
    }

    /**
     * Returns the list loaded in onViewCreated, or null if none was loaded; lists passed later to
     * updateSongs are not reflected here.
     */
    public ArrayList<Song> getSongs() {
        return songs;
    }

    /**
     * The keys "id", "type" and "title" must match what onCreate reads. Example: newInstance(12,
     * 1, "Album") makes onViewCreated call loadSongsByAlbum(12, ...).
     */
    public static SongListFragment newInstance(int id, int type, String title) {
        SongListFragment fragment = new SongListFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("type", type);
        args.putString("title", title);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The host must implement ListInteractionListener, because the listener is handed to every
     * adapter made here; otherwise attaching throws.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ListInteractionListener) {
            this.listener = (ListInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    /**
     * Without arguments the fields keep their defaults, itemId and listType 0 and title null, so
     * the switch in onViewCreated matches no case.
     */
    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        if (getArguments() != null) {
            this.itemId = getArguments().getInt("id");
            this.listType = getArguments().getInt("type");
            this.title = getArguments().getString("title");
        }
    }

    /**
     * Puts the new list into the existing adapter, or creates an adapter when none was set, as
     * happens when onViewCreated loaded nothing or found the list empty. Before the view exists it
     * does nothing.
     */
    public void updateSongs(ArrayList<Song> songs) {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() != null) {
                ((AlbumListAdapter) this.recyclerView.getAdapter()).setItems(songs);
            } else {
                this.recyclerView.setAdapter(new AlbumListAdapter(getActivity(),
                        songs, this.listener, this.itemId, this.listType));
            }
        }
    }

    /**
     * Redraws every row of the current adapter without reloading any data; does nothing until both
     * the view and an adapter exist.
     */
    public void refreshAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() != null) {
                this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates; the child views are looked up in onViewCreated.
        return inflater.inflate(R.layout.fragment_second, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        this.resolver = getActivity().getApplicationContext().getContentResolver();
        emptyLayout = view.findViewById(R.id.ll_empty);
        progressBar = view.findViewById(R.id.progress_empty);
        emptyTextView = view.findViewById(R.id.text_empty_view);
        // The spinner is hidden at once because the loaders below run synchronously on this thread
        // before the list is shown.
        progressBar.setVisibility(View.GONE);
        emptyTextView.setText("No Song");

        recyclerView = view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(
                getActivity(), LinearLayoutManager.VERTICAL, false));

        // The cast throws unless the host is a NowPlayingActivity. While isFragmentShown() is false
        // nothing is loaded, songs stays null and no adapter is set.
        NowPlayingActivity activity = (NowPlayingActivity) getActivity();
        if (activity.isFragmentShown()) {
            // Types 1 to 4 pass itemId, type 5 passes title as a folder path, and types 6 to 9 use
            // neither (loadQueue takes itemId but does not read it).
            switch (this.listType) {
                case 1:
                    this.songs = loadSongsByAlbum(this.itemId, getActivity());
                    break;
                case 2:
                    this.songs = loadSongsByArtist(this.itemId, getActivity());
                    break;
                case 3:
                    this.songs = loadSongsByGenre(this.itemId, getActivity());
                    break;
                case 4:
                    this.songs = loadSongsByPlaylist(this.itemId, getActivity());
                    break;
                case 5:
                    this.songs = loadSongsByFolder(this.title, getActivity());
                    break;
                case 6:
                    this.songs = loadQueue(this.itemId);
                    break;
                case 7:
                    this.songs = loadRecentlyAdded();
                    break;
                case 8:
                    this.songs = loadMostPlayed(getActivity());
                    break;
                case 9:
                    this.songs = loadFavourites(getActivity());
                    break;
                default:
                    break;
            }

            recyclerView.setHasFixedSize(true);
            // A non-empty list hides the empty layout, shows the recycler and sets a new adapter;
            // an empty one shows the "No Song" layout and sets no adapter, so a later updateSongs
            // call creates it.
            if (songs.size() > 0) {
                emptyLayout.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                AlbumListAdapter adapter = new AlbumListAdapter(getActivity(),
                        this.songs, this.listener, this.itemId, this.listType);
                recyclerView.setAdapter(adapter);
                // Finds the current song in the background and scrolls the list to it
                AsyncTask<Void, Void, Integer> scrollTask = new AsyncTask<Void, Void, Integer>() {
                    @Override
                    protected Integer doInBackground(Void... params) {
                        // The task returns -1 when no row holds the current song id.
                        for (int x = 0; x < songs.size(); x++) {
                            // Ids are compared in list order and the first match wins, so a song
                            // listed twice scrolls to its first copy.
                            if (songs.get(x).getId() == PlayerState.currentSongId) {
                                return x;
                            }
                        }
                        return -1;
                    }

                    @Override
                    protected void onPostExecute(Integer position) {
                        super.onPostExecute(position);
                        // The fragment may have been detached by the time the task ends;
                        // getActivity() is then null and nothing is touched.
                        if (getActivity() != null) {
                            // Example: with the current song third in the list, position 2 sets
                            // that song's album art as the collapse image and scrolls row 2 to 20
                            // pixels below the top. With no match the first row's art is used and
                            // the list is not scrolled; a first row always exists because the task
                            // only starts for a non-empty list.
                            if (position != -1) {
                                ((NowPlayingActivity) getActivity()).setCollapseImage(songs.get(position).getAlbumArt());
                                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 20);
                            } else {
                                ((NowPlayingActivity) getActivity()).setCollapseImage(songs.get(0).getAlbumArt());
                            }
                        }
                    }
                };
                // doInBackground reads the songs field itself, not a copy, so the lookup sees
                // whatever list the field holds when the task runs.
                scrollTask.execute();
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Prefix match on the file path, so files in subfolders are listed too. Example:
     * "/sdcard/Music" becomes the pattern "/sdcard/Music/%", which leaves out a sibling such as
     * "/sdcard/Music2". Rows come in provider order.
     */
    private ArrayList<Song> loadSongsByFolder(String folderPath, FragmentActivity activity) {
        ArrayList<Song> songList = new ArrayList<>();
        String[] selectionArgs = {
                folderPath + "/%"
        };
        String selection = "_data LIKE ?";
        Cursor songCursor = activity.getApplicationContext().getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);
        // A null cursor or a query with no rows yields an empty list.
        if (songCursor != null && songCursor.moveToFirst()) {
            // Column indexes are found once before the loop; getColumnIndex returns -1 for a
            // column the cursor lacks.
            int songId = songCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int songTitleI = songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int songArtistI = songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int songPathI = songCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int songDurationI = songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int songDateAdded = songCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            int songYear = songCursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
            // x numbers the rows from 0 in cursor order and becomes the Song's index argument.
            int x = 0;
            do {
                long thisId = songCursor.getLong(songId);
                String thisTitle = songCursor.getString(songTitleI);
                String thisArtist = songCursor.getString(songArtistI);
                String thisPath = songCursor.getString(songPathI);
                String thisDuration = songCursor.getString(songDurationI);
                String thisDateAdded = songCursor.getString(songDateAdded);
                String thisYear = songCursor.getString(songYear);
                String thisAlbum = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                long albumId = songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                String ext = thisPath.substring(thisPath.lastIndexOf(".") + 1);
                // Duration is kept as the string the cursor returns; the art is stored as the uri
                // string built above.
                Song thisSong = new Song(thisId, thisTitle, thisArtist, thisPath, thisDuration, albumArtUri.toString(), x, thisAlbum);
                thisSong.setDateAdded(thisDateAdded);
                // YEAR can be null, and then setYear is skipped and the Song keeps whatever its
                // constructor set.
                if (thisYear != null) {
                    thisSong.setYear(thisYear);
                }
                // Called once per row, after date added and year are set on the song.
                SongListUtils.applyMetadataUpdates(thisSong, activity);
                songList.add(thisSong);
                x++;
            } while (songCursor.moveToNext());
        }
        if (songCursor != null)
            songCursor.close();
        Log.d(tag, "size : " + songList.size());
        return songList;
    }

    /**
     * Reads every row of the local my_favourite_media table in table order. Album art and ind are
     * taken as stored rather than derived from the media store, and no date added, year or
     * metadata update is applied, unlike the media-store loaders.
     */
    private ArrayList<Song> loadFavourites(Context context) {
        ArrayList<Song> songList = new ArrayList<>();
        MyFavouriteMediaDbHelper databaseHelper = new MyFavouriteMediaDbHelper(context);
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        // A new helper and database handle are created on every call, and closed before return.
        Cursor songCursor = database.query("my_favourite_media", null, null, null, null, null, null);
        // moveToNext from the starting position visits every row, so an empty table gives an empty
        // list.
        while (songCursor.moveToNext()) {
            long thisId = songCursor.getLong(songCursor.getColumnIndexOrThrow("song_id"));
            String thisTitle = songCursor.getString(songCursor.getColumnIndexOrThrow("title"));
            String thisArtist = songCursor.getString(songCursor.getColumnIndexOrThrow("artist"));
            String thisPath = songCursor.getString(songCursor.getColumnIndexOrThrow("path"));
            String thisDuration = songCursor.getString(songCursor.getColumnIndexOrThrow("duration"));
            String thisAlbumArt = songCursor.getString(songCursor.getColumnIndexOrThrow("album_art"));
            // ind is the index saved with the favourite, not this row's position in the returned
            // list.
            int ind = songCursor.getInt(songCursor.getColumnIndexOrThrow("ind"));
            String thisAlbum = songCursor.getString(songCursor.getColumnIndexOrThrow("album"));
            songList.add(new Song(thisId, thisTitle, thisArtist, thisPath, thisDuration, thisAlbumArt, ind, thisAlbum));
        }
        songCursor.close();
        databaseHelper.close();
        return songList;
    }

    /**
     * Copies PlayerState.playlistQueue into a new list, so later changes to the shared list do not
     * change this one; the Song objects themselves are shared, and id is not read.
     */
    private ArrayList<Song> loadQueue(int id) {
        ArrayList<Song> songList = new ArrayList<>();
        songList.addAll(PlayerState.playlistQueue);
        return songList;
    }

    /**
     * Returns rows marked IS_MUSIC, sorted by title ascending, with x following that order.
     */
    public ArrayList<Song> loadSongsByAlbum(int albumId, Context context) {
        ArrayList<Song> songList = new ArrayList<>();
        String selection = MediaStore.Audio.Media.IS_MUSIC + " != 0";
        // An albumId of 0 or below keeps only the IS_MUSIC test and passes null selection args, as
        // there is then no placeholder. Example: albumId 7 gives the selection "is_music != 0 and
        // album_id = ?" with the argument "7".
        if (albumId > 0) {
            selection = selection + " and " + MediaStore.Audio.Media.ALBUM_ID + " = ?";
        }
        Cursor songCursor = context.getApplicationContext().getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection,
                        albumId > 0 ? new String[]{String.valueOf(albumId)} : null, MediaStore.Audio.Media.TITLE + " ASC");

        // Rows are mapped to Song objects the same way as in loadSongsByFolder.
        if (songCursor != null && songCursor.moveToFirst()) {
            int songId = songCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int songTitleI = songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int songArtistI = songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int songPathI = songCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int songDurationI = songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int songDateAdded = songCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            int songYear = songCursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
            int x = 0;
            do {
                long thisId = songCursor.getLong(songId);
                String thisTitle = songCursor.getString(songTitleI);
                String thisArtist = songCursor.getString(songArtistI);
                String thisPath = songCursor.getString(songPathI);
                String thisDuration = songCursor.getString(songDurationI);
                String thisDateAdded = songCursor.getString(songDateAdded);
                String thisYear = songCursor.getString(songYear);
                String thisAlbum = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                long albumID = songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumID);
                String ext = thisPath.substring(thisPath.lastIndexOf(".") + 1);
                Song thisSong = new Song(thisId, thisTitle, thisArtist, thisPath, thisDuration, albumArtUri.toString(), x, thisAlbum);
                thisSong.setDateAdded(thisDateAdded);
                if (thisYear != null) {
                    thisSong.setYear(thisYear);
                }
                SongListUtils.applyMetadataUpdates(thisSong, context);
                songList.add(thisSong);
                x++;
            } while (songCursor.moveToNext());
        }
        if (songCursor != null)
            songCursor.close();
        Log.d(tag, "size : " + songList.size());
        return songList;
    }

    /**
     * Filters only on artist_id, with no IS_MUSIC test and no sort order, so rows come in provider
     * order.
     */
    public ArrayList<Song> loadSongsByArtist(int artistId, Context context) {
        ArrayList<Song> songList = new ArrayList<>();
        String[] selectionArgs = {
                String.valueOf(artistId)
        };
        String selection = "artist_id = ?";
        Cursor songCursor = context.getApplicationContext().getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, selectionArgs, null);

        // Same row mapping as loadSongsByFolder; x follows the provider's row order.
        if (songCursor != null && songCursor.moveToFirst()) {
            int songId = songCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int songTitleI = songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int songArtistI = songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int songPathI = songCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int songDuration = songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int songDateAdded = songCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            int songYear = songCursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
            int x = 0;
            do {
                long thisId = songCursor.getLong(songId);
                String thisTitle = songCursor.getString(songTitleI);
                String thisArtist = songCursor.getString(songArtistI);
                String thisPath = songCursor.getString(songPathI);
                String thisDuration = songCursor.getString(songDuration);
                String thisDateAdded = songCursor.getString(songDateAdded);
                String thisYear = songCursor.getString(songYear);
                String thisAlbum = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                long albumId = songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                String ext = thisPath.substring(thisPath.lastIndexOf(".") + 1);
                Song thisSong = new Song(thisId, thisTitle, thisArtist, thisPath, thisDuration, albumArtUri.toString(), x, thisAlbum);
                thisSong.setDateAdded(thisDateAdded);
                if (thisYear != null) {
                    thisSong.setYear(thisYear);
                }
                SongListUtils.applyMetadataUpdates(thisSong, context);
                songList.add(thisSong);
                x++;
            } while (songCursor.moveToNext());
        }
        if (songCursor != null)
            songCursor.close();
        Log.d(tag, "size : " + songList.size());
        return songList;
    }

    /**
     * Queries the member table of one genre rather than the main media table, sorted by title, and
     * reads the same media columns from its rows.
     */
    public ArrayList<Song> loadSongsByGenre(int genreId, Context context) {
        ArrayList<Song> songList = new ArrayList<>();
        Uri songUri = MediaStore.Audio.Genres.Members.getContentUri("external", genreId);
        Cursor songCursor = context.getContentResolver().query(songUri, null, null,
                null, MediaStore.Audio.Media.TITLE + " ASC");

        // Same row mapping as loadSongsByFolder; x follows the title order.
        if (songCursor != null && songCursor.moveToFirst()) {
            int songId = songCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int songTitleI = songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int songArtistI = songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int songPathI = songCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int songDurationI = songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int songDateAdded = songCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            int songYear = songCursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
            int x = 0;
            do {
                long thisId = songCursor.getLong(songId);
                String thisTitle = songCursor.getString(songTitleI);
                String thisArtist = songCursor.getString(songArtistI);
                String thisPath = songCursor.getString(songPathI);
                String thisDuration = songCursor.getString(songDurationI);
                String thisDateAdded = songCursor.getString(songDateAdded);
                String thisYear = songCursor.getString(songYear);
                String thisAlbum = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                long albumId = songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                String ext = thisPath.substring(thisPath.lastIndexOf(".") + 1);
                Song thisSong = new Song(thisId, thisTitle, thisArtist, thisPath, thisDuration, albumArtUri.toString(), x, thisAlbum);
                thisSong.setDateAdded(thisDateAdded);
                if (thisYear != null) {
                    thisSong.setYear(thisYear);
                }
                SongListUtils.applyMetadataUpdates(thisSong, context);
                songList.add(thisSong);
                x++;
            } while (songCursor.moveToNext());
        }
        if (songCursor != null)
            songCursor.close();
        Log.d(tag, "size : " + songList.size());
        return songList;
    }

    /**
     * Reads the playlist's member table with no sort order, so songs come in the order the
     * provider returns.
     */
    public ArrayList<Song> loadSongsByPlaylist(int playlistId, Context context) {
        ArrayList<Song> songList = new ArrayList<>();
        String[] columns = new String[]{
                MediaStore.Audio.Playlists.Members.AUDIO_ID
        };
        Uri songUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);

        Cursor songCursor = context.getContentResolver().query(songUri, null, null, null, null);
        Log.d(tag, "cursor count : " + songCursor.getCount());
        if (songCursor != null && songCursor.moveToFirst()) {
            int x = 0;
            do {
                // Unlike the other media-store loaders, column indexes here are looked up again on
                // every row.
                String thisTitle = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
                String thisAlbum = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                String thisArtist = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
                String thisPath = songCursor.getString(songCursor.getColumnIndex(MediaStore.MediaColumns.DATA));
                String thisDuration = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                String thisDateAdded = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED));
                String thisYear = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.YEAR));
                // The song id comes from AUDIO_ID, because _ID on a playlist member table
                // identifies the member row, not the audio file.
                long thisId = songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.Playlists.Members.AUDIO_ID));
                Log.d(tag, "song id : " + thisId);

                long albumId = songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                String ext = thisPath.substring(thisPath.lastIndexOf(".") + 1);
                Song thisSong = new Song(thisId, thisTitle, thisArtist, thisPath, thisDuration, albumArtUri.toString(), x, thisAlbum);
                thisSong.setDateAdded(thisDateAdded);
                if (thisYear != null) {
                    thisSong.setYear(thisYear);
                }
                SongListUtils.applyMetadataUpdates(thisSong, context);
                songList.add(thisSong);
                x++;
            } while (songCursor.moveToNext());
        }
        if (songCursor != null)
            songCursor.close();
        Log.d(tag, "size : " + songList.size());
        return songList;
    }

    /**
     * Lists every external audio row, newest DATE_ADDED first, with no IS_MUSIC filter and no
     * limit. It calls getActivity(), so the fragment must be attached.
     */
    public ArrayList<Song> loadRecentlyAdded() {
        ArrayList<Song> songList = new ArrayList<>();
        Cursor songCursor = getActivity().getApplicationContext().getContentResolver()
                .query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null,
                        MediaStore.Audio.Media.DATE_ADDED + " DESC");

        // Same row mapping as loadSongsByFolder; x follows newest-first order.
        if (songCursor != null && songCursor.moveToFirst()) {
            int songId = songCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int songTitleI = songCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int songArtistI = songCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST);
            int songPathI = songCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            int songDurationI = songCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            int songDateAdded = songCursor.getColumnIndex(MediaStore.Audio.Media.DATE_ADDED);
            int songYear = songCursor.getColumnIndex(MediaStore.Audio.Media.YEAR);
            int x = 0;
            do {
                long thisId = songCursor.getLong(songId);
                String thisTitle = songCursor.getString(songTitleI);
                String thisArtist = songCursor.getString(songArtistI);
                String thisPath = songCursor.getString(songPathI);
                String thisDuration = songCursor.getString(songDurationI);
                String thisDateAdded = songCursor.getString(songDateAdded);
                String thisYear = songCursor.getString(songYear);
                String thisAlbum = songCursor.getString(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                long albumId = songCursor.getLong(songCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                final Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                Uri albumArtUri = ContentUris.withAppendedId(sArtworkUri, albumId);
                String ext = thisPath.substring(thisPath.lastIndexOf(".") + 1);
                Song thisSong = new Song(thisId, thisTitle, thisArtist, thisPath, thisDuration, albumArtUri.toString(), x, thisAlbum);
                thisSong.setDateAdded(thisDateAdded);
                if (thisYear != null) {
                    thisSong.setYear(thisYear);
                }
                SongListUtils.applyMetadataUpdates(thisSong, getActivity());
                songList.add(thisSong);
                x++;
            } while (songCursor.moveToNext());
        }
        if (songCursor != null)
            songCursor.close();
        return songList;
    }

    /**
     * Reads the local most_played_media table with the highest play_count first; ties have no set
     * order. Like loadFavourites, it opens its own helper, uses stored album art and ind, and
     * closes the cursor and helper before returning.
     */
    public ArrayList<Song> loadMostPlayed(Context context) {
        ArrayList<Song> songList = new ArrayList<>();
        MostPlayedMediaDbHelper databaseHelper = new MostPlayedMediaDbHelper(context);
        SQLiteDatabase database = databaseHelper.getReadableDatabase();
        String orderBy = "play_count DESC";
        Cursor songCursor = database.query("most_played_media", null, null, null, null, null, orderBy);
        while (songCursor.moveToNext()) {
            long thisId = songCursor.getLong(songCursor.getColumnIndexOrThrow("song_id"));
            String thisTitle = songCursor.getString(songCursor.getColumnIndexOrThrow("title"));
            String thisArtist = songCursor.getString(songCursor.getColumnIndexOrThrow("artist"));
            String thisPath = songCursor.getString(songCursor.getColumnIndexOrThrow("path"));
            String thisDuration = songCursor.getString(songCursor.getColumnIndexOrThrow("duration"));
            String thisAlbumArt = songCursor.getString(songCursor.getColumnIndexOrThrow("album_art"));
            int ind = songCursor.getInt(songCursor.getColumnIndexOrThrow("ind"));
            String thisAlbum = songCursor.getString(songCursor.getColumnIndexOrThrow("album"));
            songList.add(new Song(thisId, thisTitle, thisArtist, thisPath, thisDuration, thisAlbumArt, ind, thisAlbum));
        }
        songCursor.close();
        databaseHelper.close();
        return songList;
    }

    /**
     * Passes the row positions to the adapter's removeItems; the songs field is left as it was.
     * Does nothing until the view and an adapter exist.
     */
    public void removeItems(ArrayList<Integer> positions) {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() != null) {
                ((AlbumListAdapter) this.recyclerView.getAdapter()).removeItems(positions);
            }
        }
    }

    /**
     * Same effect as refreshAdapter: every row is rebound from the adapter's current data.
     */
    public void notifyAdapterChanged() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() != null) {
                this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * Hands the row position and new song to the adapter's updateItem; it needs the view and an
     * adapter to exist already.
     */
    public void replaceSong(int position, Song song) {
        ((AlbumListAdapter) this.recyclerView.getAdapter()).updateItem(position, song);
    }

    /**
     * Same effect as refreshAdapter and notifyAdapterChanged.
     */
    public void reloadAdapter() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() != null) {
                this.recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }
}
