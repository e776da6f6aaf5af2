/*
 * Serves as the shared base for the player's screens. On create it restores the theme and the
 * shuffle and repeat flags from shared preferences and sets up the database helpers. It then
 * either starts MusicService or, when the static service reference is already set, attaches an
 * equalizer, bass boost and virtualizer to the service's media player session. On start it checks
 * storage read permission and either calls the subclass's loadSongs or requests the permission
 * with code 100. The permission result routes codes 100 and 101 to loadSongs or loadFolders, or
 * into a rationale or settings dialog whose fallback uses fallbackTab. The static musicService and
 * playbackState are shared by every instance, and the remaining helpers save edited metadata, show
 * a file-detail dialog and open the ringtone editor.
 */
package com.zalsanex.musicplayer.x2player;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanex.musicplayer.x2player.database.MetadataUpdateMediaDbHelper;
import com.zalsanex.musicplayer.x2player.database.MyFavouriteMediaDbHelper;
import com.zalsanex.musicplayer.x2player.model.Song;
import com.zalsanex.musicplayer.x2player.service.MusicService;
import com.zalsanex.musicplayer.x2player.ui.DialogUtils;
import com.zalsanex.musicplayer.x2player.ui.EqualizerUtils;
import com.zalsanex.musicplayer.x2player.ui.SongListUtils;

import java.io.File;

public abstract class BasePlayerActivity extends AppCompatActivity {
    /**
     * This class never assigns it: onCreate starts the service while it is null and only attaches
     * audio effects once it has been set.
     */
    public static MusicService musicService;
    public static int playbackState;

    /**
     * Per-channel gains read from preferences by applyAudioEffects, where -1 means no balance has
     * been saved.
     */
    public float rightBalance, leftBalance;
    public SharedPreferences preferences;
    public Equalizer equalizer;
    public BassBoost bassBoost;
    public Virtualizer virtualizer;
    public AudioManager audioManager;
    public MyFavouriteMediaDbHelper songStore;

    private final String logTag = "ManagerActivity";
    /**
     * These are the tabs handed to loadSongs or loadFolders after a grant (grantedTab) or after
     * the user declines in the permission dialog (fallbackTab).
     */
    public static int grantedTab = 1, fallbackTab = 0;
    public boolean initialized = false;
    protected Context activeContext;
    protected final int requestCode = 123;
    /**
     * This is the tab handed to loadSongs from onStart when storage permission is already held; it
     * defaults to -1 and the subclass decides what that means.
     */
    public static int initialTab = -1;
    private boolean returnedFromSettings;
    protected boolean hasStoragePermission = false, isPaused = false;

    @Override
    protected void onStart() {
        // This runs on every start, so a subclass's loadSongs is called again each time the
        // activity comes back to the foreground with permission held.
        super.onStart();
        Log.d(logTag, "onStart: ");
        activeContext = this;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            loadSongs(initialTab);
        }else {
            // Request code 100 routes the answer to the first branch of
            // onRequestPermissionsResult, which loads songs with grantedTab or starts the
            // rationale flow.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 100);
        }


    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The effects this instance attached hold native engines; the service keeps its own.
        if (equalizer != null) equalizer.release();
        if (bassBoost != null) bassBoost.release();
        if (virtualizer != null) virtualizer.release();
        super.onDestroy();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The instanceof check installs the crash handler once per process, so each new activity
        // does not replace it with a fresh one.
        if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(getApplicationContext()));
        }

        if (songStore == null)
            songStore = new MyFavouriteMediaDbHelper(this);
        // The helper is static and shared, and saveMetadata writes through it, so it is created
        // only the first time any subclass is created.
        if (SongListUtils.dbHelper == null) {
            SongListUtils.dbHelper = new MetadataUpdateMediaDbHelper(this);
        }
        if (preferences == null)
            preferences = getSharedPreferences("my-default-pref", MODE_PRIVATE);

        // With no saved value, -1 is returned and the activity keeps its declared theme.
        int theme = preferences.getInt("theme", -1);
        if (theme != -1)
            setTheme(theme);


        PlayerState.shuffleEnabled = preferences.getBoolean("shuffle", false);
        PlayerState.repeatEnabled = preferences.getBoolean("repeat", false);

        // While this activity is in front, the hardware volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        if (!preferences.getBoolean("most_played_media_table_created_or_not", false)) {
            createMostPlayedTable();
        }

        // On a cold start only the service is started and no effects are attached here. When the
        // service exists but this instance has no equalizer yet, the effects are attached, first
        // initializing the player if the service has none. Exceptions are printed so that activity
        // creation still completes.
        if (musicService == null) {
            startService(new Intent(this, MusicService.class));
        } else if (equalizer == null) {
            if (musicService.getMediaPlayer() != null) {
                try {
                    applyAudioEffects(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                musicService.initMusicPlayer();
                try {
                    applyAudioEffects(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void createMostPlayedTable() {

    }

    /**
     * Recreates the three effects on the service player's audio session and reloads their settings
     * from preferences. It requires musicService and its media player to be non-null. Each
     * previous effect is released before it is replaced, so repeated calls do not stack native
     * engines on the session. Volume is restored only when shouldApplyVolume is true.
     */
    public void applyAudioEffects(boolean shouldApplyVolume) {

        if (!EqualizerUtils.isEqualizerSupported()) {
            Toast.makeText(this, R.string.device_does_not_support_eq, Toast.LENGTH_SHORT).show();
            return;
        }
        if (equalizer != null) {
            equalizer.release();
        }

        equalizer = new Equalizer(0, musicService.getMediaPlayer().getAudioSessionId());
        if (bassBoost != null) {
            bassBoost.release();
        }

        bassBoost = new BassBoost(0, musicService.getMediaPlayer().getAudioSessionId());
        if (virtualizer != null) {
            virtualizer.release();
        }

        virtualizer = new Virtualizer(0, musicService.getMediaPlayer().getAudioSessionId());

        equalizer.setEnabled(true);
        // 2 means a saved preset is applied instead of custom band levels
        if (preferences.getInt("isEqualizer_or_preset_applied", -1) == 2) {
            // A stored -1 means no preset was saved, so the enabled equalizer keeps its default
            // levels.
            final int preset = preferences.getInt("current_selected_preset", -1);
            if (preset != -1)
                equalizer.usePreset((short) preset);
        } else {
            // Each band reads its level in millibels from eq_band_<i>, and a missing entry gives
            // 0, which is flat. For example, a saved eq_band_2 of 300 becomes setBandLevel(2,
            // 300). A rejected level is only printed, and the remaining bands are still applied.
            for (int i = 0; i < equalizer.getNumberOfBands(); i++) {
                int value = preferences.getInt("eq_band_" + i, 0);
                try {
                    equalizer.setBandLevel((short) i, (short) value);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d(logTag, "Equalizer Created from manager Activity");

        // A stored -1 means bass was never set: the new effect stays as created, and its strength
        // is zeroed only if it already reports enabled.
        final int bassLevel = preferences.getInt("current_bass_level", -1);
        if (bassLevel != -1) {
            bassBoost.setEnabled(true);
            bassBoost.setStrength((short) bassLevel);
        } else {
            if (bassBoost.getEnabled())
                bassBoost.setStrength((short) 0);
            Log.d(logTag, "Bass not applied Yet");
        }

        // Uses the same rule as bass: -1 leaves the virtualizer as created, and a saved strength
        // enables it.
        final int virtualizerLevel = preferences.getInt("current_virtualiser_level", -1);
        if (virtualizerLevel != -1) {
            virtualizer.setEnabled(true);
            virtualizer.setStrength((short) virtualizerLevel);
        } else {
            if (virtualizer.getEnabled())
                virtualizer.setStrength((short) 0);
            Log.d(logTag, "Virtualizer not applied Yet");
        }

        // Callers pass false when re-attaching effects, so the user's current system volume is not
        // overwritten by the saved one.
        if (shouldApplyVolume) {
            final int volumeLevel = preferences.getInt("current_level_level", -1);
            if (volumeLevel != -1) {
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0);
            } else {
                Log.d(logTag, "Volume not applied Yet");
            }
        }

        // If either saved gain is missing, both channels go back to full volume 1.0. Otherwise the
        // two saved floats are applied directly.
        rightBalance = preferences.getFloat("current_r_balance_level", -1);
        leftBalance = preferences.getFloat("current_l_balance_level", -1);

        if (rightBalance == -1 || leftBalance == -1) {
            musicService.getMediaPlayer().setVolume(1, 1);
            Log.d(logTag, "L-R balance not applied Yet");
        } else {
            musicService.getMediaPlayer().setVolume(rightBalance, leftBalance);
        }
    }

    /**
     * Launches the editor activity in this package by explicit class name, with the audio path as
     * the data URI. Request code 101 here is an activity-result code, separate from the permission
     * request code 101. If the launch fails, it is logged and nothing is thrown.
     */
    protected void openRingdroidEditor(String audioPath) {
        try {
            Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(audioPath));
            intent.putExtra("was_get_content_intent", false);
            intent.setClassName(
                    "com.zalsanex.musicplayer.x2player",
                    "com.zalsanex.musicplayer.x2player.ringdroid.RingdroidEditActivity");
            startActivityForResult(intent, 101);
        } catch (Exception e) {
            Log.e("Ringdroid", "Couldn't start editor : " + e.getMessage());
        }
    }

    /**
     * Works as an insert-then-update upsert: insert returns -1 when the row cannot be added, such
     * as on a constraint conflict, and the row matching song_id is then updated instead. It
     * returns true only if either call affected a row. Every outcome shows a toast, and any
     * exception shows "Not added!!" and returns false.
     */
    public boolean saveMetadata(Song song) {
        boolean saved = false;
        try {
            SQLiteDatabase liteDatabase = SongListUtils.dbHelper.getWritableDatabase();

            ContentValues contentValues = new ContentValues();
            contentValues.put("song_id", song.getId());
            contentValues.put("title", song.getTitle());
            contentValues.put("artist", song.getArtist());
            contentValues.put("path", song.getPath());
            contentValues.put("album", song.getAlbum());
            contentValues.put("album_art", song.getAlbumArt());
            final long insertOrNot = liteDatabase.insert("matadata_update_media", null, contentValues);

            if (insertOrNot != -1) {
                saved = true;
                Toast.makeText(this, "Metadata edited successfully", Toast.LENGTH_SHORT).show();
            } else {
                String where = "song_id=?";
                String[] whereArgs = {String.valueOf(song.getId())};
                // The key is dropped from the values so the update rewrites only the descriptive
                // columns, while song_id stays in the where clause.
                contentValues.remove("song_id");
                final int update = liteDatabase.update("matadata_update_media", contentValues, where, whereArgs);
                if (update != 0) {
                    saved = true;
                    Toast.makeText(this, "Metadata updated successfully", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, "Could not edit metadata", Toast.LENGTH_SHORT).show();
                    Log.d(logTag, "addToMatadataUpdateList: " + insertOrNot);
                }
            }
        } catch (Exception e) {
            Toast.makeText(this, "Not added!!", Toast.LENGTH_SHORT).show();
            Log.d(logTag, e.getMessage());
        }
        return saved;
    }

    public void showFileDetails(final Song song) {
        // Inflating with a null parent is acceptable here because the dialog's setView supplies
        // the layout parameters.
        @SuppressLint("InflateParams")
        View file_detail = LayoutInflater.from(this).inflate(R.layout.file_detail, null);

        TextView title = file_detail.findViewById(R.id.title_file_detail);
        TextView album = file_detail.findViewById(R.id.album_file_detail);
        TextView artist = file_detail.findViewById(R.id.artist_file_detail);
        TextView duration = file_detail.findViewById(R.id.duration_file_detail);
        TextView size = file_detail.findViewById(R.id.size_file_detail);
        TextView path = file_detail.findViewById(R.id.path_file_detail);
        File file = new File(song.getPath());
        title.setText(song.getTitle());
        artist.setText(song.getArtist());
        album.setText(song.getAlbum());
        String durationString = "";
        // The duration is a string in milliseconds, and parseLong throws on non-numeric text. For
        // example, 3725000 ms gives 3725 s, then 62 minutes, shown as "1:2:5". Parts are not
        // zero-padded, so 65 s shows as "1:5 min".
        long seconds = Long.parseLong(song.getDuration()) / 1000;
        if (seconds < 60) {
            durationString = String.valueOf(seconds) + " sec";
        } else {
            long minutes = seconds / 60L;
            if (minutes < 60) {
                durationString = String.valueOf(minutes) + ":" + String.valueOf(seconds % 60) + " min";
            } else {
                durationString = String.valueOf(minutes / 60) + ":" + String.valueOf(minutes % 60) + ":" + String.valueOf(seconds % 60);
            }
        }
        duration.setText(durationString);
        String sizeString = "";
        // File.length returns 0 for a missing file as well, so an absent path shows "0".
        if (file.length() == 0) {
            sizeString = "0";
        } else {
            long kb = file.length() / 1024;
            if (kb < 1024) {
                sizeString = String.valueOf(kb) + " KB";
            } else {
                // Shows one truncated decimal place of megabytes. For example, 5,500,000 bytes
                // gives kb 5371, so the result is 5371/1024 = 5 and (5371 % 1024) * 10 / 1024 =
                // 251 * 10 / 1024 = 2, shown as "5.2 MB".
                sizeString = String.valueOf(kb / 1024) + "." + String.valueOf(kb % 1024 * 10 / 1024) + " MB";
            }
        }
        size.setText(sizeString);
        path.setText(song.getPath());

        new AlertDialog.Builder(this)
                .setTitle(R.string.detail)
                .setView(file_detail)
                .setPositiveButton(android.R.string.ok, null)
                .show();

    }

    /**
     * Subclass hook that receives initialTab, grantedTab or fallbackTab depending on how
     * permission was obtained.
     */
    public abstract void loadSongs(int tab);

    public abstract void loadFolders(int tab);

    /**
     * Code 100 comes from onStart's storage request and code 101 from requestContactsPermission.
     * An empty grantResults, as when the request is interrupted, matches neither inner branch, so
     * nothing is loaded.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.d(logTag, "onRequestPermissionsResult: ");
        if (requestCode == 100) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(logTag, "Permission granted");
                loadSongs(grantedTab);
            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                requestPermissionWithRationale(Manifest.permission.READ_EXTERNAL_STORAGE, "This app need audio files read from your device. Please allow permissions..", 100, new PermissionCallback() {
                    @Override
                    public void execute() {
                        loadSongs(fallbackTab);
                    }
                });
            }

        } else if (requestCode == 101) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d(logTag, "Permission granted");
                loadFolders(grantedTab);

            } else if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
                requestPermissionWithRationale(Manifest.permission.READ_CONTACTS, "This app need to read contacts. Please allow permissions..", 101, new PermissionCallback() {
                    @Override
                    public void execute() {
                        loadFolders(fallbackTab);
                    }
                });
            }
        }
    }

    /**
     * When the system says a rationale should be shown, the message dialog's OK asks again with
     * the same request code and its cancel runs onDenied. Otherwise the OkCallback runs onDenied,
     * and the CancelCallback opens this app's details page in system settings and sets
     * returnedFromSettings.
     */
    protected void requestPermissionWithRationale(final String permission, String rationale,
                                                  final int requestCode, final PermissionCallback onDenied) {
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {

            DialogUtils.showMessageDialog(this, "Alert", rationale, new DialogUtils.OkCallback() {
                @Override
                public void onOk() {
                    ActivityCompat.requestPermissions(BasePlayerActivity.this, new String[]{permission}, requestCode);
                }
            }, new DialogUtils.CancelCallback() {
                @Override
                public void onCancel() {
                    onDenied.execute();
                }
            });
        } else {
            DialogUtils.showOkCancelDialog(this, getString(R.string.permission_required), getString(R.string.go_to_your_setting),
                    "ok", "Open settings", new DialogUtils.OkCallback() {
                        @Override
                        public void onOk() {
                            onDenied.execute();
                        }
                    }, new DialogUtils.CancelCallback() {
                        @Override
                        public void onCancel() {
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            Uri uri = Uri.fromParts("package", getPackageName(), null);
                            intent.setData(uri);
                            startActivity(intent);
                            returnedFromSettings = true;
                        }
                    });
        }
    }

    /**
     * Runs the fallback load when the user declines to grant the permission.
     */
    protected interface PermissionCallback {
        void execute();
    }

    /**
     * The answer is handled by the code-101 branch of onRequestPermissionsResult, which leads to
     * loadFolders.
     */
    public void requestContactsPermission() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CONTACTS},
                101);
    }

    /**
     * Only checks the current grant state and never prompts the user.
     */
    public boolean hasReadPermission() {
        int permissionCheckResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        return (permissionCheckResult == PackageManager.PERMISSION_GRANTED) ;
    }
}
