/*
 * Shows songs passed in the launching intent, each with a check box, and acts on the picked ones
 * according to the "from" extra. A value of 1 adds them to a playlist, 2 deletes their files and
 * media-store rows, and 3 returns the picked positions to the caller. The selection is one list of
 * positions into the full song list, changed by both the activity and its adapter. Filtering
 * through the search box therefore changes which rows are shown but not what is selected. The
 * toolbar title shows the selected count and is refreshed after each change.
 */
package com.zalsanex.musicplayer.x2player;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.zalsanex.musicplayer.x2player.model.Song;
import com.zalsanex.musicplayer.x2player.ui.PlaylistUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SelectSongActivity extends AppCompatActivity {
    /**
     * The full list from the intent; positions in selectedPositions index into this list, not into
     * a filtered one.
     */
    protected ArrayList<Song> songs = null;
    /**
     * Passed to SongAdapter by reference, so edits made by either side are seen by both.
     */
    private ArrayList<Integer> selectedPositions = new ArrayList<Integer>();
    private Toolbar toolbar;
    /**
     * 1, 2 or 3 chooses the action of the done item; any other value, including the -1 default,
     * gives it no action.
     */
    private int fromSource;
    private SharedPreferences prefs;
    private TextView titleText;
    private RecyclerView recyclerView;
    /**
     * -1 means no playlist was given, so adding goes through a chooser dialog instead.
     */
    private int playlistId = -1;
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A theme saved under "theme" is applied before setContentView so the layout inflates with
        // it.
        prefs = getSharedPreferences("my-default-pref", MODE_PRIVATE);
        if (prefs.getInt("theme", -1) != -1) {
            setTheme(prefs.getInt("theme", -1));
        }
        setContentView(R.layout.activity_select_song);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                supportFinishAfterTransition();
            }
        });
        fromSource = getIntent().getIntExtra("from", -1);
        playlistId = getIntent().getIntExtra("playlist_id", -1);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        try {
            // Read inside a try, so a bad extra leaves songs null and the list empty.
            songs = getIntent().getParcelableArrayListExtra("audio");
            } catch (Exception e) {
                e.printStackTrace();
            }
        if (songs != null) {
            // A preselected position is both added to the selection and scrolled to, 20 pixels
            // below the top.
            int preselected = getIntent().getIntExtra("selected_pos",-1);
            if (preselected != -1) {
                selectedPositions.add(preselected);
            }
            // No adapter is set when songs is null, which is why later code checks for one.
            recyclerView.setAdapter(new SongAdapter(SelectSongActivity.this, songs, selectedPositions));
            if (preselected != -1) {
                ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(preselected, 20);
            }
        }
    }
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_select_activity, menu);
        final SearchView searchView =
                (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.search));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                searchView.clearFocus();
                return false;
            }
            @Override
            public boolean onQueryTextChange(String s) {
                // Filters on every keystroke; returning true marks the change as handled.
                filterSongs(s);
                return true;
            }
        });
        return true;
    }

    /**
     * Case-insensitive substring match on titles, so an empty filter matches every song and
     * restores the full list. For example, "rock" matches both "Rock Steady" and "Bedrock".
     */
    private void filterSongs(String filter) {
        ArrayList<Song> res = new ArrayList<>();
        for (int i = 0; songs != null && i < songs.size(); i++) {
            if (songs.get(i).getTitle().toLowerCase().contains(filter.toLowerCase())) {
                res.add(songs.get(i));
            }
        }
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            ((SongAdapter) recyclerView.getAdapter()).setSongs(res);
        }
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.done);
        // Labels the done item after the action it triggers.
        if (fromSource == 1) {
            menuItem.setTitle("ADD");
        } else if (fromSource == 2) {
            menuItem.setTitle("DELETE");
        } else if (fromSource == 3) {
            menuItem.setTitle("REMOVE");
        }
        // titleText is assigned only here, so the row clicks in SongAdapter, which update it,
        // depend on the options menu having been prepared first.
        titleText = (TextView) findViewById(R.id.title_select_song);
        titleText.setText(selectedPositions.size() + " selected");
        ((CheckBox) findViewById(R.id.chk_select_song_activity)).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checking adds every position of the full list, not only the filtered rows, and
                // skips ones already present so no position appears twice.
                if (isChecked) {
                    for (int i = 0; i < songs.size(); i++) {
                        if (!selectedPositions.contains(i)) {
                            selectedPositions.add(i);
                        }
                    }
                    if (recyclerView != null && recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                } else {
                    // Unchecking clears the whole selection, including rows hidden by the filter.
                    selectedPositions.clear();
                    if (recyclerView != null && recyclerView.getAdapter() != null) {
                        recyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
                titleText.setText(selectedPositions.size() + " selected");
            }
        });

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.done) {
            if (fromSource == 1) {
                // Selected positions become song IDs, in the order they were picked.
                long[] x = new long[selectedPositions.size()];
                for (int i = 0; i < selectedPositions.size(); i++) {
                    x[i] = songs.get(selectedPositions.get(i)).getId();
                }
                // When this activity is hosted inside a parent activity, the result goes to the
                // parent.
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK);
                } else {
                    getParent().setResult(Activity.RESULT_OK);
                }
                // With a playlist ID the songs are added straight away; otherwise the user picks a
                // playlist in a dialog. This path does not finish the activity.
                if (playlistId != -1) {
                    PlaylistUtils.addToPlaylist(this, x, playlistId);
                } else {
                    PlaylistUtils.showAddToPlaylistDialog(x, this);
                }
            } else if (fromSource == 2) {
                // paths holds every selected file, deleted or not, and all of them are handed to
                // the media scanner.
                final String[] paths = new String[selectedPositions.size()];
                final ArrayList<Integer> deleted = new ArrayList<>();
                for (int i = 0; i < selectedPositions.size(); i++) {
                    paths[i] = songs.get(selectedPositions.get(i)).getPath();
                    File fdelete = new File(songs.get(selectedPositions.get(i)).getPath());
                    // The media-store row is removed only after the file itself was deleted, and
                    // deleted collects only those positions.
                    if (fdelete.delete()) {
                        deleted.add(selectedPositions.get(i));
                        getContentResolver().delete(
                                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Audio.Media._ID + "=?",
                                new String[]{String.valueOf(
                                        songs.get(selectedPositions.get(i)).getId()
                                )}
                        );
                    }
                }
                if (deleted.size() == 0) {
                    Toast.makeText(SelectSongActivity.this, "Could not delete file", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(SelectSongActivity.this, deleted.size() + " files deleted successfully", Toast.LENGTH_SHORT).show();
                }
                // The result is set and the activity finished from the scan callback, so closing
                // waits until a scan completes. The callback comes on a scanner thread, so the
                // work is handed to the main thread.
                MediaScannerConnection.scanFile(getApplicationContext(), paths, new String[]{"audio/*"}, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent i = new Intent();
                                        // The caller receives just the positions whose files were
                                        // deleted.
                                        i.putExtra("arr", deleted);
                                        if (getParent() == null) {
                                            setResult(Activity.RESULT_OK, i);
                                        } else {
                                            getParent().setResult(Activity.RESULT_OK, i);
                                        }
                                        supportFinishAfterTransition();
                                    }
                                });
                            }
                        });
            } else if (fromSource == 3) {
                Intent i = new Intent();
                // The positions are returned unchanged, in the order they were selected.
                i.putExtra("arr", selectedPositions);
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, i);
                } else {
                    getParent().setResult(Activity.RESULT_OK, i);
                }
                supportFinishAfterTransition();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows the current list, which may be filtered; setSongs replaces its songs, while selected
     * stays the activity's own list.
     */
    private class SongAdapter extends RecyclerView.Adapter<SongAdapter.SongViewHolder> {
        private final ArrayList<Integer> selected;
        private List<Song> songs;
        private Context context;

        public SongAdapter(Context context, ArrayList<Song> songs, ArrayList<Integer> selected) {
            this.songs = songs;
            this.selected = selected;
            this.context = context;
        }

        @Override
        public SongViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.my_adapter_recycler_item_select_song_activity, parent, false);
            return new SongViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final SongViewHolder holder, final int position) {
            // position indexes the shown list, which may be filtered.
            holder.song = songs.get(position);
            holder.title.setText(songs.get(position).getTitle());
            holder.subtitle.setText(songs.get(position).getArtist());
            Picasso.with(context).load(holder.song.getAlbumArt()).placeholder(R.drawable.album_art_default).into(holder.albumArt);
            // Selection is tracked by the song's position in the list the screen was given, so it
            // survives filtering
            final int index = SelectSongActivity.this.songs.indexOf(holder.song);
            // indexOf returns the first entry in the full list equal to this song, so with
            // duplicates the position of the first copy is used.
            if (selected.contains(index)) {
                holder.checkBox.setChecked(true);
            } else {
                holder.checkBox.setChecked(false);
            }
            holder.root.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Removing Integer.valueOf(index) removes that value; remove with a plain int
                    // would remove by list position instead.
                    if (selected.contains(index)) {
                        selected.remove(Integer.valueOf(index));
                    } else {
                        selected.add(index);
                    }
                    // Only this row is rebound, which redraws its check box.
                    notifyItemChanged(position);
                    titleText.setText(selected.size() + " selected");
                }
            });
        }

        @Override
        public int getItemCount() {
            return songs.size();
        }

        /**
         * Copies into a fresh list so later changes to res do not alter the adapter's data, then
         * redraws every row.
         */
        public void setSongs(ArrayList<Song> res) {
            songs = new ArrayList<>();
            songs.addAll(res);
            notifyDataSetChanged();
        }

        /**
         * Holds the views of one row; song is the item last bound to it.
         */
        public class SongViewHolder extends RecyclerView.ViewHolder {
            public final View root;
            TextView title;
            TextView subtitle;
            CheckBox checkBox;
            ImageView albumArt;
            RelativeLayout layout;
            public Song song;

            public SongViewHolder(View itemView) {
                super(itemView);
                root = itemView;
                title = (TextView) itemView.findViewById(R.id.litem1);
                subtitle = (TextView) itemView.findViewById(R.id.litem2);
                checkBox = (CheckBox) itemView.findViewById(R.id.more);
                albumArt = (ImageView) itemView.findViewById(R.id.album_art);
                layout = (RelativeLayout) itemView.findViewById(R.id.songListLayout1);
            }
        }
    }
}
