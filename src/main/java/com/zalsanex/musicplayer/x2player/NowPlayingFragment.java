/*
 * Shows the shared playback queue held in PlayerState.playlistQueue as a vertical list, or an
 * empty-state view when the queue is empty. newInstance stores three arguments, onCreate reads
 * them back, onCreateView picks the layout from one of them, and onViewCreated passes the other
 * two, with the host listener, to QueueAdapter. The adapter gets swipe and drag handling from an
 * ItemTouchHelper, and a background task scrolls the list to the song whose id matches
 * PlayerState.currentSongId. The public refresh methods do nothing until onViewCreated has set an
 * adapter, which happens only for a non-empty queue.
 */
package com.zalsanex.musicplayer.x2player;

import android.content.ContentResolver;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalsanex.musicplayer.x2player.adapter.QueueAdapter;
import com.zalsanex.musicplayer.x2player.listeners.DataChangeListener;
import com.zalsanex.musicplayer.x2player.listeners.DragStartListener;
import com.zalsanex.musicplayer.x2player.listeners.SwipeDragCallback;
import com.zalsanex.musicplayer.x2player.model.Song;

import java.util.List;

public class NowPlayingFragment extends Fragment implements DataChangeListener, DragStartListener {

    final String tag = "SecondActivity";
    /**
     * Set in onAttach and handed to QueueAdapter, so row events go straight to the host.
     */
    private ListInteractionListener listener;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private TextView emptyText;
    private ProgressBar progressBar;
    /**
     * Read from the "id" and "type" arguments and passed unchanged to QueueAdapter.
     */
    int mediaId;
    int listType;
    ContentResolver resolver;
    private ItemTouchHelper touchHelper;
    /**
     * Read from the "from" argument: 3 selects nowplaying_fragment, any other value selects
     * nowplaying_fragment_1.
     */
    private int origin;

    /**
     * The keys "id", "type" and "from" must match those read in onCreate.
     */
    public static NowPlayingFragment newInstance(int id, int listType, int from) {
        NowPlayingFragment fragment = new NowPlayingFragment();
        Bundle args = new Bundle();
        args.putInt("id", id);
        args.putInt("type", listType);
        args.putInt("from", from);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);
        // Fails fast when attached, so the adapter never receives a null listener.
        if (context instanceof ListInteractionListener) {
            listener = (ListInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // Without arguments all three fields stay 0, so origin 0 selects nowplaying_fragment_1.
        if (getArguments() != null) {
            mediaId = getArguments().getInt("id");
            listType = getArguments().getInt("type");
            origin = getArguments().getInt("from");
        }
    }

    public void setSongs(List<Song> newSongs) {

        // Does nothing before onViewCreated or when the queue was empty, since no adapter is set
        // in those cases.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            ((QueueAdapter) recyclerView.getAdapter()).setItems(newSongs);
        }

    }

    public void refresh() {
        // Rebinds every visible row from the adapter's current list.
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        // Inflate the layout for this fragment
        if (origin == 3) {
            view = inflater.inflate(R.layout.nowplaying_fragment, container, false);
        } else {
            view = inflater.inflate(R.layout.nowplaying_fragment_1, container, false);
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        resolver = getActivity().getApplicationContext().getContentResolver();

        emptyLayout = view.findViewById(R.id.ll_empty);
        progressBar = view.findViewById(R.id.progress_empty);
        emptyText = view.findViewById(R.id.text_empty_view);
        // The empty view shows fixed text with no spinner, because the queue is already in memory.
        progressBar.setVisibility(View.GONE);
        emptyText.setText("No Song");
        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        recyclerView.setHasFixedSize(true);

        // The adapter and touchHelper are created only in this branch; with an empty queue both
        // stay null.
        if (PlayerState.playlistQueue.size() > 0) {
            emptyLayout.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            // The adapter gets the same list object as PlayerState.playlistQueue, and this
            // fragment acts as its drag-start and data-change listener.
            QueueAdapter adapter = new QueueAdapter(getActivity(), PlayerState.playlistQueue, listener, this, mediaId, listType);
            recyclerView.setAdapter(adapter);
            // SwipeDragCallback routes swipe and drag gestures to the adapter; onStartDrag later
            // uses touchHelper to start drags by hand.
            ItemTouchHelper.Callback callback = new SwipeDragCallback(adapter);
            touchHelper = new ItemTouchHelper(callback);
            touchHelper.attachToRecyclerView(recyclerView);

            // scroll to the currently playing song
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected Integer doInBackground(Void... params) {
                    // Runs off the main thread. The first song whose id equals
                    // PlayerState.currentSongId wins, and -1 means no match.
                    Integer position = -1;
                    for (int i = 0; i < PlayerState.playlistQueue.size(); i++) {
                        if (PlayerState.playlistQueue.get(i).getSongId() == PlayerState.currentSongId) {
                            position = i;
                            break;
                        }
                    }
                    return position;
                }

                @Override
                protected void onPostExecute(Integer position) {
                    super.onPostExecute(position);
                    // For example, with queue ids [5, 9, 12] and current id 9, position is 1, and
                    // row 1 is placed 20 pixels below the top of the list.
                    if (position != -1) {
                        ((LinearLayoutManager) recyclerView.getLayoutManager()).scrollToPositionWithOffset(position, 20);
                    }
                }
            }.execute();

        } else {
            emptyLayout.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        // Assumes the queue was non-empty in onViewCreated, because touchHelper is set only then.
        touchHelper.startDrag(viewHolder);
    }

    @Override
    public void onDataChanged() {
        recyclerView.setVisibility(View.GONE);
        emptyLayout.setVisibility(View.VISIBLE);
    }

    public void reload() {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * Delegates to the adapter's trimToSelected, so it needs an adapter to be set.
     */
    public void resetAdapter() {
        ((QueueAdapter) recyclerView.getAdapter()).trimToSelected();
    }
}
