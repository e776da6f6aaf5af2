/*
 * Shows one tab of the main library, chosen by the position argument: 0 all tracks, 1 albums in a
 * two-column grid, 2 artists, 3 genres, 4 playlists with a create button, and 5 folders. loadTab
 * installs the adapter for that position, reading the song list from the hosting MainActivity, and
 * toggles the empty layout and progress bar. The host must implement ListInteractionListener,
 * which onAttach enforces, and must be a MainActivity for the casts to succeed. The refresh,
 * update and remove methods let the host update the current adapter after playback or edits.
 */
package com.zalsanex.musicplayer.x2player;

import android.animation.Animator;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.github.florent37.materialviewpager.header.MaterialViewPagerHeaderDecorator;
import com.zalsanex.musicplayer.x2player.adapter.AlbumAdapter;
import com.zalsanex.musicplayer.x2player.adapter.ArtistAdapter;
import com.zalsanex.musicplayer.x2player.adapter.FolderAdapter;
import com.zalsanex.musicplayer.x2player.adapter.GenreAdapter;
import com.zalsanex.musicplayer.x2player.adapter.PlaylistAdapter;
import com.zalsanex.musicplayer.x2player.adapter.TrackAdapter;
import com.zalsanex.musicplayer.x2player.model.Category;
import com.zalsanex.musicplayer.x2player.model.Song;
import com.zalsanex.musicplayer.x2player.ui.DialogUtils;

import java.util.ArrayList;

public class ItemListFragment extends Fragment {

    private int position;
    private ListInteractionListener listener;
    private RecyclerView recyclerView;
    /**
     * Indexed by tab position to build the "No <title>" empty message, so its order has to match
     * the cases in loadTab.
     */
    private int[] tabTitles = {R.string.all, R.string.album, R.string.artist, R.string.genere, R.string.playlist, R.string.folder};

    private LinearLayout emptyLayout;
    private TextView emptyText;
    private ProgressBar progressBar;
    /**
     * Cancelled in onDestroy when it is set and not already cancelled.
     */
    private AsyncTask loadTask;

    public ItemListFragment() {
    }

    /**
     * Stores the tab position in the arguments so that onCreate can read it back after the
     * fragment is recreated. Without arguments, position stays 0, which is all tracks.
     */
    public static ItemListFragment newInstance(int position) {
        ItemListFragment fragment = new ItemListFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The path is only logged, and the whole list is redrawn.
     */
    public void refreshList(String path) {
        Log.d("ItemFragment", "updateGIF: " + path);
        if (recyclerView != null && recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Redraws only the row at the shared PlayerState.currentPosition; path and isPlaying are only
     * logged.
     */
    public void refreshItem(String path, boolean isPlaying) {
        Log.d("ItemFragment", "updateGIF: " + path);
        if (recyclerView != null && recyclerView.getAdapter() != null)
            recyclerView.getAdapter().notifyItemChanged(PlayerState.currentPosition);
    }

    /**
     * Requires the current adapter to be a TrackAdapter, as set by tab 0 or by onCreateView's
     * default; any other adapter throws ClassCastException.
     */
    public void updateSongItem(int position, Song song) {
        ((TrackAdapter) recyclerView.getAdapter()).setTrack(position, song);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt("position");
        }
    }

    /**
     * Inserts a MediaStore playlist with the entered name, then asks whether to fill it. On OK it
     * parses the new id from the last segment of the returned URI, so ".../playlists/57" gives 57.
     * It passes that id, the host's song list and from=1 to SelectSongActivity under request code
     * 174. On cancel it reloads the tab so the new playlist appears.
     */
    public void showCreatePlaylistDialog(final Context context) {
        DialogUtils.showEditTextDialog(context, context.getString(R.string.createplaylist), context.getString(R.string.playlist_name), new DialogUtils.TextEnteredCallback() {
            @Override
            public void onTextEntered(String data) {
                try {
                    ContentResolver contentResolver = context.getContentResolver();
                    String[] selectionArgs = {
                            "count(*)"
                    };
                    Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Audio.Playlists.NAME, data);
                    // Any exception from here on, including a null returned URI, is caught below,
                    // printed and reported by a toast.
                    final Uri playlistUri = contentResolver.insert(uri, contentValues);
                    Log.d("play", playlistUri.toString());
                    DialogUtils.showMessageDialog(getActivity(), getString(R.string.add_songs_cap), getString(R.string.do_u_want_to_add_songs_in_newly_created_playlist), new DialogUtils.OkCallback() {
                        @Override
                        public void onOk() {
                            try {
                                // NumberFormatException is thrown when the last URI segment is not
                                // numeric, and it is reported with a toast instead of opening the
                                // picker.
                                int newPlaylistId = Integer.parseInt(playlistUri.toString().substring(playlistUri.toString().lastIndexOf("/") + 1));
                                startActivityForResult(new Intent(getActivity(), SelectSongActivity.class)
                                        .putParcelableArrayListExtra("audio", ((MainActivity) getActivity()).songs)
                                        .putExtra("playlist_id", newPlaylistId)
                                        .putExtra("from", 1), 174);
                            } catch (NumberFormatException nfe) {
                                Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                            }
                        }
                    }, new DialogUtils.CancelCallback() {
                        @Override
                        public void onCancel() {
                            loadTab(position);
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(context, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                }
            }
        }, null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_item_list, container, false);
        // The create-playlist button is shown only on the playlist tab, and it takes the host's
        // navTintList when the host is a MainActivity with one set.
        if (position == 4) {
            root.findViewById(R.id.fab).setVisibility(View.VISIBLE);
            if (getActivity() instanceof MainActivity && ((MainActivity) getActivity()).navTintList != null)
                ((FloatingActionButton) root.findViewById(R.id.fab)).setBackgroundTintList(((MainActivity) getActivity()).navTintList);
            root.findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showCreatePlaylistDialog(getActivity());
                }
            });
        }
        emptyLayout = (LinearLayout) root.findViewById(R.id.ll_empty);
        progressBar = (ProgressBar) root.findViewById(R.id.progress_empty);
        emptyText = (TextView) root.findViewById(R.id.text_empty_view);
        // Set the adapter
        Context context = root.getContext();

        recyclerView = (RecyclerView) root.findViewById(R.id.list);

        // Only the album tab uses the two-column grid; every other tab is a vertical list.
        if (position != 1) {
            recyclerView.setLayoutManager(new LinearLayoutManager(context));
        } else {
            recyclerView.setLayoutManager(new GridLayoutManager(context, 2));
        }
        recyclerView.setHasFixedSize(true);
        recyclerView.addItemDecoration(new MaterialViewPagerHeaderDecorator());
        // A TrackAdapter is installed immediately, and loadTab below replaces it for the other
        // tabs.
        recyclerView.setAdapter(
                new TrackAdapter(getActivity().getApplicationContext(), ((MainActivity) getActivity()).songs, listener)
        );
        // The listener removes itself on its first layout pass, so the reveal runs once. It grows
        // from the top-left corner to max(w, h) * 1.5. For example, on 1080x1920 that is 1920 +
        // 960 = 2880, which is beyond the 2203 diagonal, so the whole list is uncovered.
        recyclerView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                v.removeOnLayoutChangeListener(this);
                int cx = root.getWidth();
                int cy = root.getHeight();
                int radius = Math.max(cx, cy) / 2;
                int startX = 0;
                int startY = 0;
                float finalRadius = Math.max(cx - startX, cy - startY) + radius;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Animator anim = ViewAnimationUtils.createCircularReveal(recyclerView, startX, startY, 0.0f, finalRadius);
                    anim.setDuration(500);
                    anim.start();
                }

            }
        });
        loadTab(position);

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throwing here makes a missing listener fail at attach time, rather than later when an
        // adapter uses it.
        if (context instanceof ListInteractionListener) {
            listener = (ListInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Detaching the adapter lets a cursor-backed one close its cursor.
        recyclerView.setAdapter(null);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Passing true lets the task's background thread be interrupted if it is running.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment holds no reference to the activity after it detaches.
        listener = null;
    }

    /**
     * Positions outside 0 to 5 do nothing. Case 0 rebuilds the track adapter from the host's
     * current song list, and case 5 regroups that list by folder on every call.
     */
    public void loadTab(int position) {
        switch (position) {
            case 0:
                if (recyclerView != null) {
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyLayout.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    recyclerView.setAdapter(
                            new TrackAdapter(getActivity().getApplicationContext(), ((MainActivity) getActivity()).songs, listener)
                    );
                }
                break;
            case 1:
                showAlbums(1, getActivity().getApplicationContext());
                break;
            case 2:
                showArtists(2, getActivity().getApplicationContext());
                break;
            case 3:
                showGenres(3, getActivity().getApplicationContext());
                break;
            case 4:
                showPlaylists(4);
                break;
            case 5:
                showGroups(groupByFolder(((MainActivity) getActivity()).songs), 5, getActivity().getApplicationContext());
                break;
        }
    }

    /**
     * The playlist adapter gets no data from this fragment, so no empty state is decided here.
     */
    private void showPlaylists(int dataType) {
        if (recyclerView != null) {
            recyclerView.setAdapter(new PlaylistAdapter(getActivity().getApplicationContext(), listener, dataType));
            recyclerView.setVisibility(View.VISIBLE);
            emptyLayout.setVisibility(View.GONE);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Null or empty groups show the empty layout with "No " plus the tab title. For example,
     * dataType 5 uses tabTitles[5], which is the folder string.
     */
    private void showGroups(final ArrayList<Category> groups, int dataType, Context context) {
        if (recyclerView != null) {
            if (groups != null && groups.size() > 0) {
                recyclerView.setAdapter(new FolderAdapter(context, groups, listener, dataType));
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setText("No " + getString(tabTitles[dataType]));
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Checks only that the host's song list is non-empty. AlbumAdapter receives no song list here,
     * only the listener and the tab index.
     */
    public void showAlbums(int dataType, Context context) {
        Log.d("ItemFragment", "filtered songs list : " + ((MainActivity) getActivity()).songs.size());
        if (recyclerView != null) {
            if (((MainActivity) getActivity()).songs.size() != 0) {
                recyclerView.setAdapter(new AlbumAdapter(context, listener, dataType));
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setText("No " + getString(tabTitles[dataType]));
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Uses the same rule as showAlbums: a non-empty host song list installs ArtistAdapter, and an
     * empty one shows "No " plus the artist title.
     */
    public void showArtists(int dataType, Context context) {
        Log.d("ItemFragment", "filtered songs list : " + ((MainActivity) getActivity()).songs.size());
        if (recyclerView != null) {
            if (((MainActivity) getActivity()).songs.size() != 0) {
                recyclerView.setAdapter(new ArtistAdapter(context, listener, dataType));
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setText("No " + getString(tabTitles[dataType]));
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Uses the same rule as showAlbums: a non-empty host song list installs GenreAdapter, and an
     * empty one shows "No " plus the genre title.
     */
    public void showGenres(int dataType, Context context) {
        Log.d("ItemFragment", "filtered songs list : " + ((MainActivity) getActivity()).songs.size());
        if (recyclerView != null) {
            if (((MainActivity) getActivity()).songs.size() != 0) {
                recyclerView.setAdapter(new GenreAdapter(context, listener, dataType));
                recyclerView.setVisibility(View.VISIBLE);
                emptyLayout.setVisibility(View.GONE);
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                recyclerView.setVisibility(View.GONE);
                emptyLayout.setVisibility(View.VISIBLE);
                emptyText.setText("No " + getString(tabTitles[dataType]));
            }
        }
        progressBar.setVisibility(View.GONE);
    }

    // Groups songs by their parent folder path; null when there are no songs
    private ArrayList<Category> groupByFolder(ArrayList<Song> songs) {
        // Folders keep the order in which they are first seen, and each song searches the groups
        // linearly. For example, "/sdcard/Music/a.mp3" goes into "/sdcard/Music". A path with no
        // "/" makes lastIndexOf return -1, and substring then throws.
        ArrayList<Category> groups = new ArrayList<>();
        if (songs == null || songs.size() == 0)
            return null;
        for (Song song : songs) {
            int index = song.getPath().lastIndexOf("/");
            String folderPath = song.getPath().substring(0, index);
            int groupIndex = indexOfFolder(groups, folderPath);
            if (groupIndex == -1) {
                ArrayList<Song> tempList = new ArrayList<>();
                tempList.add(song);
                groups.add(new Category(folderPath, tempList));
            } else {
                groups.get(groupIndex).getItems().add(song);
            }

        }
        return groups;
    }

    /**
     * Uses an exact string match, so "/Music" and "/Music/" would form separate groups.
     */
    private int indexOfFolder(ArrayList<Category> groups, String path) {
        for (int i = 0; i < groups.size(); i++) {
            if (groups.get(i).getName().equals(path)) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // The playlist tab reloads every time it becomes visible to the user.
        if (isVisibleToUser && position == 4) {
            loadTab(4);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d("itemFrag", "onResume : " + position);

    }

    /**
     * Passes the selected positions to the TrackAdapter, so it throws ClassCastException if
     * another tab's adapter is installed.
     */
    public void removeItems(ArrayList<Integer> selected) {
        if (recyclerView.getAdapter() != null) {
            ((TrackAdapter) recyclerView.getAdapter()).removeItems(selected);
        }
    }

    /**
     * Always installs the all-tracks adapter, whatever this fragment's own position is.
     */
    public void reload() {
        loadTab(0);
    }

}
