/*
 * Binds a list of Song objects into card rows that show a title, a subtitle and album art, and
 * marks the row whose song id equals PlayerState.currentSongId. Each PlayingViewHolder owns four
 * bar views whose scaleY is driven by one AnimatorSet. Every time a row is bound, onBindViewHolder
 * starts, resumes, pauses or ends that set according to BasePlayerActivity.playbackState. Clicks
 * go to a ListInteractionListener together with the whole backing list and the bound position. The
 * backing list is the caller's own list until setItems swaps in a copy, and removeItems and
 * updateItem edit it in place and then notify the RecyclerView.
 */
package com.zalsanex.musicplayer.x2player.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalsanex.musicplayer.x2player.BasePlayerActivity;
import com.zalsanex.musicplayer.x2player.ListInteractionListener;
import com.zalsanex.musicplayer.x2player.PlayerState;
import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.listeners.ItemStateListener;
import com.zalsanex.musicplayer.x2player.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter for a song list. The song whose id equals PlayerState.currentSongId is drawn bold and,
 * depending on BasePlayerActivity.playbackState, shows animated bars.
 */
public class AlbumListAdapter extends
        RecyclerView.Adapter<AlbumListAdapter.PlayingViewHolder> {
    private final String logTag = "SecondRecyclerAdapter";
    private final ListInteractionListener listener;
    private int selectedPosition = RecyclerView.NO_POSITION;
    /**
     * The constructor keeps the caller's list itself, so removeItems also shortens the caller's
     * list. setItems replaces it with a private copy.
     */
    private List<Song> items;
    private Context context;

    private int viewMode;
    private int itemStyle;

    /**
     * Row holder that also reacts to ItemStateListener callbacks by tinting the whole row's
     * background.
     */
    public class PlayingViewHolder extends RecyclerView.ViewHolder implements
            ItemStateListener {
        public final View rootView;
        public Song song;
        View gifView;
        /**
         * Created by the first startAnimation call and reused after that, so a recycled holder
         * keeps its paused or ended set across binds.
         */
        AnimatorSet animatorSet;
        TextView titleView;
        TextView subtitleView;
        ImageView moreButton;
        RelativeLayout songLayout;
        ImageView albumArtView;
        View musicBar1;
        View musicBar2;
        View musicBar3;
        View musicBar4;
        CardView cardView;

        public PlayingViewHolder(View view) {
            super(view);
            rootView = view;
            titleView = (TextView) view.findViewById(R.id.litem1);
            subtitleView = (TextView) view.findViewById(R.id.litem2);
            moreButton = (ImageView) view.findViewById(R.id.more);
            gifView = view.findViewById(R.id.gif);
            albumArtView = (ImageView) view.findViewById(R.id.album_art);
            songLayout = (RelativeLayout) view.findViewById(R.id.songListLayout1);
            cardView = (CardView) view.findViewById(R.id.card_view);
            musicBar1 = view.findViewById(R.id.music_bar1);
            musicBar2 = view.findViewById(R.id.music_bar2);
            musicBar3 = view.findViewById(R.id.music_bar3);
            musicBar4 = view.findViewById(R.id.music_bar4);
            // The bars are painted black once, here; only their scaleY changes after this.
            musicBar1.setBackgroundColor(Color.BLACK);
            musicBar2.setBackgroundColor(Color.BLACK);
            musicBar3.setBackgroundColor(Color.BLACK);
            musicBar4.setBackgroundColor(Color.BLACK);
            // Registered in the constructor so the pivots are set by the first layout pass, before
            // onBindViewHolder can start any scaling.
            setupPivotListeners();
        }

        /**
         * The first call builds four scaleY animators, one per bar, each walking a fixed sequence
         * of scale values and repeating forever, and starts them together. Later calls only undo a
         * stop. On API 19 and up a paused set is resumed. Below that, a set ended by stopAnimation
         * is started again from its first value.
         */
        public void startAnimation() {
            if (animatorSet == null) {
                ObjectAnimator anim1 = ObjectAnimator.ofFloat(musicBar1, "scaleY", 0.2f, 0.8f, 0.1f, 0.1f, 0.3f, 0.1f, 0.2f, 0.8f, 0.7f, 0.2f, 0.4f, 0.9f, 0.7f, 0.6f, 0.1f, 0.3f, 0.1f, 0.4f, 0.1f, 0.8f, 0.7f, 0.9f, 0.5f, 0.6f, 0.3f, 0.1f);
                anim1.setRepeatCount(ObjectAnimator.INFINITE);
                ObjectAnimator anim2 = ObjectAnimator.ofFloat(musicBar2, "scaleY", 0.2f, 0.5f, 1.0f, 0.5f, 0.3f, 0.1f, 0.2f, 0.3f, 0.5f, 0.1f, 0.6f, 0.5f, 0.3f, 0.7f, 0.8f, 0.9f, 0.3f, 0.1f, 0.5f, 0.3f, 0.6f, 1.0f, 0.6f, 0.7f, 0.4f, 0.1f);
                anim2.setRepeatCount(ObjectAnimator.INFINITE);
                ObjectAnimator anim3 = ObjectAnimator.ofFloat(musicBar3, "scaleY", 0.6f, 0.5f, 1.0f, 0.6f, 0.5f, 1.0f, 0.6f, 0.5f, 1.0f, 0.5f, 0.6f, 0.7f, 0.2f, 0.3f, 0.1f, 0.5f, 0.4f, 0.6f, 0.7f, 0.1f, 0.4f, 0.3f, 0.1f, 0.4f, 0.3f, 0.7f);
                anim3.setRepeatCount(ObjectAnimator.INFINITE);
                ObjectAnimator anim4 = ObjectAnimator.ofFloat(musicBar4, "scaleY", 1.0f, 0.7f, 0.9f, 0.6f, 0.3f, 0.5f, 0.8f, 0.7f, 1.0f, 0.7f, 0.4f, 0.5f, 0.7f, 0.5f, 0.3f, 0.5f, 0.8f, 0.6f, 0.7f, 0.8f, 0.7f, 0.5f, 0.3f, 0.4f, 0.3f, 0.7f);
                anim4.setRepeatCount(ObjectAnimator.INFINITE);
                animatorSet = new AnimatorSet();
                animatorSet.playTogether(anim2, anim3, anim1, anim4);
                // AnimatorSet.setDuration applies to every child, so each bar's full sequence
                // takes 3000 ms per repeat.
                animatorSet.setDuration(3000);
                animatorSet.setInterpolator(new LinearInterpolator());

                animatorSet.start();
            } else {
                // Pause/resume is only available from API 19
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    if (!animatorSet.isStarted()) {
                        animatorSet.start();
                    }
                    return;
                } else if (animatorSet.isPaused()) {
                    animatorSet.resume();
                }
            }
        }

        /**
         * Acts only on a running set, so a set that was never created or is already stopped is
         * left alone. API 19 and up pauses it so startAnimation can resume from the same point.
         * Older APIs end it, so the next start begins again.
         */
        public void stopAnimation() {
            if (animatorSet != null && animatorSet.isRunning() && animatorSet.isStarted()) {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
                    animatorSet.end();
                else
                    animatorSet.pause();
            }
        }

        // Anchors each bar's vertical scaling at its bottom edge once it has been laid out
        private void setupPivotListeners() {
            // A pivot at the bottom edge makes scaleY grow and shrink each bar from its base. A
            // height of 0 means the view is not laid out yet, so the listener waits for a later
            // pass. On API 16 and up it then unregisters itself; on older APIs it stays registered
            // and sets the pivot again on every layout.
            musicBar1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    if (musicBar1.getHeight() > 0) {
                        musicBar1.setPivotY(musicBar1.getHeight());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            musicBar1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
            musicBar2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    if (musicBar2.getHeight() > 0) {
                        musicBar2.setPivotY(musicBar2.getHeight());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            musicBar2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
            musicBar3.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    if (musicBar3.getHeight() > 0) {
                        musicBar3.setPivotY(musicBar3.getHeight());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            musicBar3.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
            musicBar4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    if (musicBar4.getHeight() > 0) {
                        musicBar4.setPivotY(musicBar4.getHeight());
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                            musicBar4.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
        }

        /**
         * ItemStateListener callbacks: selection paints the whole row light gray, and clearing
         * sets it back to transparent.
         */
        @Override
        public void onItemSelected() {
            itemView.setBackgroundColor(Color.LTGRAY);
        }

        @Override
        public void onItemCleared() {
            itemView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public AlbumListAdapter(Context context, ArrayList<Song> items,
                            ListInteractionListener listener, int viewMode, int itemStyle) {
        this.items = items;
        this.listener = listener;
        this.context = context;
        this.viewMode = viewMode;
        this.itemStyle = itemStyle;
    }

    /**
     * Every row uses the same layout, and viewType is ignored.
     */
    @Override
    public PlayingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
            R.layout.second_activity_frament_recycler_item, parent, false);
        return new PlayingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final PlayingViewHolder holder, final int position) {
        // The song is stored on the holder, so both click listeners read the song from the latest
        // bind when the click happens.
        holder.song = items.get(position);
        holder.titleView.setText(items.get(position).getTitle());
        holder.subtitleView.setText(items.get(position).getSubtitle());

        // Picasso shows the vector album icon while the album-art request is loading.
        Picasso.with(context).load(holder.song.getAlbumArt()).placeholder(VectorDrawableCompat.create(context.getResources(),
                R.drawable.ic_album_white_24, null)).into(holder.albumArtView);

        // position is captured at bind time. Both listeners pass it along with the full items
        // list, so the receiver gets the list and this row's index within it.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSongPlayQueue(holder.song, items, position);
                }
            }
        });
        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSongClick(view, holder.song, items, position);
            }
        });

        // The current song is shown in bold; its bars animate only while playing (state 2)
        if (holder.song.getId() == PlayerState.currentSongId && BasePlayerActivity.playbackState == 2) {
            holder.gifView.setVisibility(View.VISIBLE);
            holder.startAnimation();
            holder.titleView.setTypeface(null, Typeface.BOLD);
            holder.subtitleView.setTypeface(null, Typeface.BOLD);
        } else if (holder.song.getId() == PlayerState.currentSongId && BasePlayerActivity.playbackState == 4) {
            holder.gifView.setVisibility(View.GONE);
            holder.stopAnimation();
            holder.titleView.setTypeface(null, Typeface.BOLD);
            holder.subtitleView.setTypeface(null, Typeface.BOLD);
        } else {
            // Holders are recycled, so this branch resets what the other branches change;
            // otherwise a holder last bound to the playing song would stay bold and animated.
            holder.songLayout.setBackgroundColor(Color.TRANSPARENT);
            holder.gifView.setVisibility(View.GONE);
            holder.stopAnimation();
            holder.titleView.setTypeface(null, Typeface.NORMAL);
            holder.subtitleView.setTypeface(null, Typeface.NORMAL);
        }

        // Only the last row gets a bottom margin of 10. A fresh LayoutParams is set for every row,
        // so a recycled holder that was last bound as the last row drops that margin. setMargins
        // takes raw pixels, so the gaps change with screen density.
        if (position == (items.size()-1)) {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(20, 2, 20, 10);
            holder.cardView.setLayoutParams(lp);
        } else {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMargins(20, 2, 20, 0);
            holder.cardView.setLayoutParams(lp);
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Sorts the caller's index list ascending, then removes from the highest index down so the
     * lower indices still waiting stay valid. Example: [3, 1] on five songs sorts to [1, 3]; index
     * 3 goes first, then index 1, so the original second and fourth songs are removed. intValue()
     * selects List.remove(int) rather than remove(Object). A repeated index removes two
     * neighbouring songs, and an index past the end throws.
     */
    public void removeItems(ArrayList<Integer> selectedItems) {
        Collections.sort(selectedItems);
        for (int i = selectedItems.size() - 1; i >= 0; i--) {
            items.remove(selectedItems.get(i).intValue());
        }
        notifyDataSetChanged();
    }

    /**
     * Positions at or past the end are ignored, and only that one row is rebound.
     */
    public void updateItem(int position, Song item) {
        if (items.size() > position) {
            items.set(position, item);
            notifyItemChanged(position);
        }
    }

    /**
     * Copies the given list, so later edits by the caller do not reach the adapter and removeItems
     * no longer changes the caller's list.
     */
    public void setItems(List<Song> items) {
        this.items = new ArrayList<>();
        this.items.addAll(items);
        notifyDataSetChanged();
    }
}
