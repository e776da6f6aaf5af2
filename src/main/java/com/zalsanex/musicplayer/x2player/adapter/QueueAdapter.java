/*
 * Shows the play queue as a list of Songs. The constructor keeps the caller's list itself, while
 * setItems replaces it with a fresh copy. Rows can be tapped to play from that song, dragged by a
 * handle to reorder, or swiped to remove. Moves and removals recompute PlayerState.currentPosition
 * by finding PlayerState.currentSongId in the list. A swiped song is removed only when its
 * Snackbar is dismissed without undo. The NowPlayingFragment passed in acts both as the drag
 * starter and as the listener told when the queue becomes empty.
 */
package com.zalsanex.musicplayer.x2player.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.design.widget.Snackbar;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalsanex.musicplayer.x2player.ListInteractionListener;
import com.zalsanex.musicplayer.x2player.BasePlayerActivity;
import com.zalsanex.musicplayer.x2player.PlayerState;
import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.NowPlayingFragment;
import com.zalsanex.musicplayer.x2player.listeners.DataChangeListener;
import com.zalsanex.musicplayer.x2player.listeners.DragStartListener;
import com.zalsanex.musicplayer.x2player.listeners.ItemStateListener;
import com.zalsanex.musicplayer.x2player.listeners.ItemTouchListener;
import com.zalsanex.musicplayer.x2player.model.Song;
import com.zalsanex.musicplayer.x2player.ui.SongListUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@link android.support.v7.widget.RecyclerView.Adapter} that displays the play queue, supports
 * dragging and swiping items, and reports clicks to the specified {@link ListInteractionListener}.
 */
public class QueueAdapter extends RecyclerView.Adapter
        implements ItemTouchListener{

    private final String logTag = "SecondRecyclerAdapter";

    /**
     * Row clicks check this for null, but the more button, move and remove callbacks call it
     * directly.
     */
    private final ListInteractionListener listener;
    private final DragStartListener dragStarter;
    /**
     * Same object as dragStarter, used only to report that the last song was removed.
     */
    private DataChangeListener emptyListener;
    private Context context;
    /**
     * Holds the most recently shown removal Snackbar.
     */
    Snackbar snackbar;

    private int layoutStyle, layoutMode;

    private boolean isDirty = false;

    private int selectedIndex = -1;

    private List<Song> items;

    public QueueAdapter(Context context, List<Song> items, ListInteractionListener listener,
                        NowPlayingFragment dragStartListener, int mode, int style) {
        this.items = items;
        this.listener = listener;
        this.context = context;
        this.dragStarter = dragStartListener;
        this.layoutMode = mode;
        this.layoutStyle = style;
        this.emptyListener = dragStartListener;
    }

    public QueueViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.now_playing_activity_frament_recycler_item, parent, false);
        QueueViewHolder viewHolder = new QueueViewHolder(view);
        return viewHolder;
    }

    /**
     * Binds title, artist and art. The click handlers look the song up again through holder.track,
     * because drags reorder rows without rebinding them.
     */
    public void bindItem(final QueueViewHolder holder, final int position) {
            holder.track = items.get(position);
            holder.title.setText(items.get(position).getTitle());
            holder.artist.setText(items.get(position).getArtist());

            SongListUtils.showAlbumArtGlide(context, holder.track, holder.albumArt);

            holder.rootView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (null != listener) {
                        // The index is looked up at click time for the same reason.
                        int adposition = items.indexOf(holder.track);
                        listener.onSongPlayQueue(holder.track, items, adposition);
                    }
                }
            });

            holder.dragHandle.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // A press on the handle starts the drag right away; returning false lets the
                    // event continue to other handlers.
                    if (MotionEventCompat.getActionMasked(event) ==
                            MotionEvent.ACTION_DOWN) {
                        dragStarter.onStartDrag(holder);
                    }
                    return false;
                }
            });

            holder.moreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Looked up at click time, as the row click does, since a drag moves rows
                    // without rebinding them.
                    listener.onSongClick(view, holder.track, items, items.indexOf(holder.track));
                }
            });

        // Only while playing (state 2) is the current song marked with the accent background and
        // bold text.
        if (holder.track.getId() == PlayerState.currentSongId && BasePlayerActivity.playbackState == 2){
            holder.listLayout.setBackgroundColor(context.getResources().getColor(R.color.colorAccent_light));
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.artist.setTypeface(null, Typeface.BOLD);
        } else {
            holder.listLayout.setBackgroundColor(Color.TRANSPARENT);
            holder.title.setTypeface(null, Typeface.NORMAL);
            holder.artist.setTypeface(null, Typeface.NORMAL);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindItem((QueueViewHolder) holder, position);
    }

    @Override
    public boolean onItemMove(int fromPosition, int toPosition) {
        final Song movedSong = items.get(fromPosition);
        Collections.swap(items, fromPosition, toPosition);
        notifyItemMoved(fromPosition, toPosition);
        updateSelectedIndex(movedSong);
        listener.onQueueItemMoved();
        return true;
    }

    // Stores the new index of the currently playing song after the queue changed
    private void updateSelectedIndex(final Song changedSong) {
        for (int i = 0; i < items.size(); i++){
            if (items.get(i).getId() == PlayerState.currentSongId){
                PlayerState.currentPosition = i;
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class QueueViewHolder extends RecyclerView.ViewHolder implements ItemStateListener {
        public final View rootView;
        public Song track;
        TextView title, artist;
        ImageView dragHandle, moreButton;
        ImageView albumArt;
        RelativeLayout listLayout;

        public QueueViewHolder(View view) {
            super(view);
            rootView = view;
            title = (TextView) view.findViewById(R.id.litem1);
            artist = (TextView) view.findViewById(R.id.litem2);
            dragHandle = (ImageView) view.findViewById(R.id.more);
            moreButton = (ImageView) view.findViewById(R.id.more_option);
            albumArt = (ImageView) view.findViewById(R.id.album_art);
            listLayout = (RelativeLayout) view.findViewById(R.id.songListLayout);
        }

        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemCleared() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * Keeps only the song at PlayerState.currentPosition. Nothing changes when that index is not
     * below the list size, for example when currentPosition is 5 in a 3-song queue.
     */
    public void trimToSelected(){
        if (items.size() > PlayerState.currentPosition){
            Song track = items.get(PlayerState.currentPosition);
            items.clear();
            items.add(track);
            notifyDataSetChanged();
        }
    }
    /**
     * Copies the given songs into a new list, so later changes to the argument do not reach the
     * adapter.
     */
    public void setItems(List<Song> items){
        this.items = new ArrayList<>();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public void onItemSwiped(int position, RecyclerView.ViewHolder viewHolder) {
        final Song track = items.get(position);
        // The playing song cannot be removed; notifying a change redraws the swiped-away row in
        // place.
        if (track.getId() == PlayerState.currentSongId) {
            Toast.makeText(context, "You cant remove current playing song", Toast.LENGTH_SHORT).show();
            notifyItemChanged(items.indexOf(track));
        } else {

            // Undo only redraws the row, because the song was never taken out of items.
            snackbar = Snackbar
                    .make(viewHolder.itemView, "Item removed", Snackbar.LENGTH_LONG)
                    .setAction("undo", new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final int position = items.indexOf(track);
                            notifyItemChanged(position);
                        }
                    });
            snackbar.setCallback(new Snackbar.Callback() {
                @Override
                public void onDismissed(Snackbar snack, int event) {
                    super.onDismissed(snack, event);
                    final int position = items.indexOf(track);
                    Log.d(logTag, "SnackBar dismissed : " + position);

                    // The item is only removed when the dismissal was not caused by "undo"
                    if (event != DISMISS_EVENT_ACTION) {
                        items.remove(track);
                        notifyItemRemoved(position);
                        updateSelectedIndex(track);
                        listener.onSongRemoved(track);
                        // Fired only when this removal empties the queue.
                        if (items.size() == 0) emptyListener.onDataChanged();
                    }
                }
            }).show();
        }
    }
}
