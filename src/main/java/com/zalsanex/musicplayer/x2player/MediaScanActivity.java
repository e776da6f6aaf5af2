/*
 * Scans the device's audio library through MediaStore and skips tracks under the three filters
 * chosen with the checkboxes: tracks shorter than 60 seconds, files whose path contains
 * "ringtone", and repeated titles. The start button calls startScan, which saves the options and
 * runs scanMedia synchronously. scanMedia fills the three counter fields and overlays edited
 * title, album and artist from a local table through applyUpdatedMetadata. Two seconds later a
 * posted task shows the nonzero counts. The apply button returns RESULT_OK to the caller.
 */
package com.zalsanex.musicplayer.x2player;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.guo.duoduo.library.RadarScanView;
import com.guo.duoduo.randomtextview.RandomTextView;
import com.zalsanex.musicplayer.x2player.model.Song;
import com.zalsanex.musicplayer.x2player.ui.SongListUtils;

import java.util.ArrayList;
import java.util.Vector;

public class MediaScanActivity extends BasePlayerActivity {
    private RadarScanView radarView;
    private RandomTextView randomText;
    private CheckBox lessThan60Check, ringtoneCheck, duplicateCheck;
    /**
     * Opened on first use in applyUpdatedMetadata and reused for every later song.
     */
    private SQLiteDatabase database;
    // scanning flag
    private boolean scanning = false;

    /**
     * Only logs the class name; this screen loads no songs here.
     */
    @Override
    public void loadSongs(int tab) {
        Log.d("MangerActivity", "onReadWritePermissionResult: " + getClass().getName());

    }
    @Override
    public void loadFolders(int tab) {

    }

    @Override
    protected void onStart() {
        // Without read permission the screen finishes and shows a toast, but super.onStart is
        // still called, as the framework requires of every onStart.
        if(!hasReadPermission()){
            supportFinishAfterTransition();
            Toast.makeText(this,R.string.please_allow_permissions,Toast.LENGTH_SHORT).show();
        }
        super.onStart();
    }

    /**
     * Reset and filled by scanMedia, then read by the delayed task posted in startScan, so they
     * hold the last scan's totals.
     */
    int shortCount=0;
    int ringtoneCount=0;
    int duplicateCount=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The value -1 means no theme is stored. The theme is applied before setContentView so the
        // layout is inflated with it.
        int mTheme = preferences.getInt("theme", -1);
        if (mTheme != -1) {
            setTheme(mTheme);
        }
        setContentView(R.layout.activity_media_scan);
        radarView = (RadarScanView) findViewById(R.id.radar_view);
        randomText = (RandomTextView) findViewById(R.id.random_textview);
        radarView.setVisibility(View.INVISIBLE);
        randomText.setVisibility(View.INVISIBLE);
        randomText.setOnRippleViewClickListener(new RandomTextView.OnRippleViewClickListener(){

            @Override
            public void a(View view) {
            }
        } );
        lessThan60Check = (CheckBox) findViewById(R.id.chk1);
        ringtoneCheck = (CheckBox) findViewById(R.id.chk2);
        duplicateCheck = (CheckBox) findViewById(R.id.chk3);
        // Checkboxes are restored before their listeners are attached, so restoring them writes
        // nothing back to preferences.
        lessThan60Check.setChecked(preferences.getBoolean("less_than_60", false));
        ringtoneCheck.setChecked(preferences.getBoolean("ringtone", false));
        duplicateCheck.setChecked(preferences.getBoolean("duplicate", false));

        lessThan60Check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("less_than_60", isChecked).apply();
            }
        });
        ringtoneCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("ringtone", isChecked).apply();
            }
        });
        duplicateCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                preferences.edit().putBoolean("duplicate", isChecked).apply();
            }
        });
    }

    /**
     * Toggles between scanning and idle. The back image is hidden while scanning, and stopping
     * clears the displayed keywords.
     */
    public void onMediaStartStopClick(View view) {
        if (!scanning) {
            ((TextView) view).setText(R.string.stop);
            startScan();
            scanning = true;
            findViewById(R.id.img_back).setVisibility(View.GONE);
        } else {
            ((TextView) view).setText(R.string.start_scan);
            removeShownKeywords();
            scanning = false;
            findViewById(R.id.img_back).setVisibility(View.VISIBLE);
        }
    }

    public void onApplyClick(View view) {
        // getParent is null unless this activity is embedded in another, in which case the result
        // must be set on the parent.
        if (getParent() == null) {
            setResult(RESULT_OK);
        } else {
            getParent().setResult(RESULT_OK);
        }
        supportFinishAfterTransition();
    }

    private void removeShownKeywords() {
        /*
        * remove the three shown keywords from the random text view.
        * */
        Vector<String> keys = randomText.getKeyWords();
        // Indices 2, 1, 0 are used in that order; with fewer than three keywords only those shown
        // are removed.
        try {
            if (keys.size() > 2) randomText.b(keys.get(2));
            if (keys.size() > 1) randomText.b(keys.get(1));
            if (keys.size() > 0) randomText.b(keys.get(0));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Placed after the catch so both views are hidden even if removing a keyword throws.
        radarView.setVisibility(View.INVISIBLE);
        randomText.setVisibility(View.INVISIBLE);

    }

    private void startScan() {
        radarView.setVisibility(View.VISIBLE);
        randomText.setVisibility(View.VISIBLE);
        boolean less60 = lessThan60Check.isChecked();
        boolean ringtone = ringtoneCheck.isChecked();
        boolean duplicate = duplicateCheck.isChecked();
        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("less_than_60", less60);
        editor.putBoolean("ringtone", ringtone);
        editor.putBoolean("duplicate", duplicate);
        // commit writes synchronously, so the options are stored before the scan runs, even though
        // the listeners already saved them with apply.
        editor.commit();
        scanMedia(less60, ringtone, duplicate);
        // The Handler is created on the UI thread, so the task runs there after 2000 ms. The
        // counts it reads were already set by the synchronous scanMedia call above, and zero
        // counts are skipped.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (shortCount > 0)
                    randomText.a(shortCount + " less than 60sec");
                if (ringtoneCount > 0)
                    randomText.a(ringtoneCount + " ringtones");
                if (duplicateCount > 0)
                    randomText.a(duplicateCount + " duplicate");
                randomText.a();
            }
        }, 2000);
    }


    /**
     * Returns the kept songs and resets the three counters first, so the counts describe only this
     * scan. With no cursor or no rows, the list is empty and the library size becomes 0.
     */
    public ArrayList<Song> scanMedia(boolean less60, boolean ringtone, boolean duplicate){
        ArrayList<Song> songList = new ArrayList<>();
        shortCount=0;
        ringtoneCount=0;
        duplicateCount=0;

        ContentResolver musicResolver = getApplicationContext().getContentResolver();
        // A null projection returns every column. Sorting by title means that when titles repeat,
        // the first row in title order is the one kept.
        Cursor musicCursor = musicResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, "title ASC");

        if(musicCursor!=null && musicCursor.moveToFirst()){
            //get columns
            int idColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media._ID);
            int titleColumn = musicCursor.getColumnIndex(MediaStore.Audio.Media.TITLE);
            int artistColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.ARTIST);
            int pathColumn = musicCursor.getColumnIndex
                    (MediaStore.Audio.Media.DATA);
            int durationColumn=musicCursor.getColumnIndex(MediaStore.Audio.Media.DURATION);
            //add songs to list
            int index=0;
            do {
                long thisId = musicCursor.getLong(idColumn);
                String thisTitle = musicCursor.getString(titleColumn);
                String thisArtist = musicCursor.getString(artistColumn);
                String thisPath = musicCursor.getString(pathColumn);
                String duration = musicCursor.getString(durationColumn);

                try {
                    // Whole seconds via integer division: 59999 ms gives 59 and counts as short,
                    // 60000 ms gives 60 and is kept. The duration is read only for this filter.
                    // Filters run in this order, so a track matching several is counted only
                    // under the first.
                    if(less60 && Long.parseLong(duration)/1000<60){
                        shortCount++;
                        // In a do-while loop, continue jumps to the moveToNext condition, so the
                        // cursor still advances past the skipped track.
                        continue;
                    }

                    // Case-insensitive substring match on the file path: "/sdcard/Ringtones/a.mp3"
                    // lowercases to contain "ringtone" and is skipped when that filter is on.
                    if(thisPath.toLowerCase().contains("ringtone") && ringtone){
                        ringtoneCount++;
                        continue;
                    }
                    if(duplicate){
                        boolean exists=false;
                        // Linear search over the songs kept so far, comparing exact,
                        // case-sensitive titles. Kept titles may already be replaced by
                        // applyUpdatedMetadata, while the current title is still the raw
                        // MediaStore value.
                        for(int i=0;i<songList.size();i++)
                            if(songList.get(i).getTitle().equals(thisTitle)) {
                                exists = true;
                                break;
                            }
                        if(exists){
                            duplicateCount++;
                            continue;
                        }
                    }

                } catch (Exception e) {
                    // Any exception in the filters, such as a duration that cannot be parsed, is
                    // logged and the track falls through to be kept.
                    e.printStackTrace();
                }
                String album = musicCursor.getString(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM));
                long albumId = musicCursor.getLong(musicCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                Uri albumArtUri = ContentUris.withAppendedId(Uri.parse("content://media/external/audio/albumart"), albumId);
                int lastDotIndex = thisPath.lastIndexOf(".");
                String ext = thisPath.substring(lastDotIndex + 1);
                // index counts only kept tracks, so each song's index equals its position in the
                // returned list.
                Song song = new Song(thisId, thisTitle, thisArtist, thisPath, duration, albumArtUri.toString(), index, album);
                // Edits are applied before the song is added, so later duplicate checks compare
                // against the edited title.
                applyUpdatedMetadata(song);
                songList.add(song);
                index++;

            }
            while (musicCursor.moveToNext());
        }
        if (musicCursor != null)
            musicCursor.close();
        // Shared static size of the scanned library, set to the number of songs kept after
        // filtering.
        PlayerState.librarySize = songList.size();
        return songList;
    }
    /**
     * Replaces the song's title, album and artist with the values from every row of the metadata
     * table whose song_id matches the MediaStore id, so with several rows the last one wins.
     * Without a match the song is left unchanged. Exceptions are logged and leave the song as it
     * was.
     */
    private void applyUpdatedMetadata(Song thisSong) {
        if (database == null)
            database = SongListUtils.dbHelper.getReadableDatabase();

        String[] projection = {
                "title",
                "album",
                "artist",
                "song_id"
        };

        // The id is passed as a bound argument instead of being concatenated into the WHERE
        // clause.
        String selection = "song_id = ?";
        String[] selectionArgs = { String.valueOf(thisSong.getId()) };

        String sortOrder = null;
        Cursor c = null;
        try {
            c = database.query(
                    "matadata_update_media",  // The table to query
                    projection,               // The array of columns to return (pass null to get all)
                    selection,                // The columns for the WHERE clause
                    selectionArgs,            // The values for the WHERE clause
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    sortOrder                 // The sort order
            );
            int count = c.getCount();

            if (c != null && c.getCount() > 0) {

                c.moveToFirst();
                do {
                    String title = c.getString(c.getColumnIndex("title"));
                    String album = c.getString(c.getColumnIndex("album"));
                    String artist = c.getString(c.getColumnIndex("artist"));
                    thisSong.setTitle(title);
                    thisSong.setAlbum(album);
                    thisSong.setArtist(artist);
                    Log.d("MediaScanActivity", "existInMatadataUpdateTable: "+title+" "+album+" "+artist);
                } while (c.moveToNext());

            }
            c.close();
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
