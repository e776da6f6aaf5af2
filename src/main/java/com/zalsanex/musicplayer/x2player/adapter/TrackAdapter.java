/*
 * Shows a list of Songs as cards with title, artist and album art loaded by Picasso, and marks the
 * song whose id matches PlayerState.currentSongId. That row's four-bar view animates while
 * BasePlayerActivity.playbackState is 2. In state 4 the row keeps its bold text but hides the bars
 * and pauses their animation. Row taps hand the whole list and the bound position to the listener.
 * removeItems and setTrack edit the list in place and refresh the view. Each ViewHolder builds its
 * AnimatorSet on its first startAnimation and reuses it after that, so a recycled holder resumes
 * its animation instead of rebuilding it.
 */
package com.zalsanex.musicplayer.x2player.adapter;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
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
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalsanex.musicplayer.x2player.ListInteractionListener;
import com.zalsanex.musicplayer.x2player.BasePlayerActivity;
import com.zalsanex.musicplayer.x2player.PlayerState;
import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays a list of {@link Song}s and reports clicks to the
 * specified {@link ListInteractionListener}.
 */
public class TrackAdapter extends RecyclerView.Adapter {


    /**
     * Row clicks check this for null, but the more button calls it directly.
     */
    private final ListInteractionListener listener;
    private Context context;

    /**
     * The caller's list itself, so removeItems and setTrack also change the caller's copy.
     */
    private List<Song> tracks;

    public TrackAdapter(Context context, ArrayList<Song> items, ListInteractionListener listener) {
        this.tracks = items;
        this.listener = listener;
        this.context = context;
    }

    public TrackViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_item, parent, false);
        TrackViewHolder viewHolder = new TrackViewHolder(view);
        return viewHolder;
    }

    /**
     * Sets text and art, picks one of three highlight states, wires the clicks and sets the card
     * margins. Only the last branch resets the background colour.
     */
    public void bindItem(final TrackViewHolder holder, final int position) {
        holder.track = tracks.get(position);
        holder.title.setText(tracks.get(position).getTitle());
        holder.artist.setText(tracks.get(position).getArtist());

        // The vector icon shows while the art loads, and also when it cannot load.
        Picasso.with(context).load(holder.track.getAlbumArt()).placeholder(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_track_, null)).into(holder.albumArt);

        // The current song is highlighted; the bar animation only runs while playing (state 2)
        if (holder.track.getId() == PlayerState.currentSongId && BasePlayerActivity.playbackState == 2){
            holder.gifView.setVisibility(View.VISIBLE);
            holder.startAnimation();
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.artist.setTypeface(null, Typeface.BOLD);
        } else if (holder.track.getId() == PlayerState.currentSongId && BasePlayerActivity.playbackState == 4){
            holder.gifView.setVisibility(View.GONE);
            holder.stopAnimation();
            holder.title.setTypeface(null, Typeface.BOLD);
            holder.artist.setTypeface(null, Typeface.BOLD);
        }
        else {
            holder.listLayout.setBackgroundColor(Color.TRANSPARENT);
            holder.gifView.setVisibility(View.GONE);
            holder.stopAnimation();
            holder.title.setTypeface(null, Typeface.NORMAL);
            holder.artist.setTypeface(null, Typeface.NORMAL);
        }


        // position is the one captured at bind time. Rebinding that row after playback starts lets
        // it redraw its highlight from PlayerState.
        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    listener.onSongPlayQueue(holder.track, tracks, position);
                    notifyItemChanged(position);
                }
            }
        });

        holder.moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onSongClick(view, holder.track, tracks, position);
            }
        });

        // The last row gets a 10 bottom margin; every other row gets 0.
        if (position == tracks.size() - 1) {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 10;
            params.topMargin = 2;
            params.leftMargin = 20;
            params.rightMargin = 20;
            holder.cardView.setLayoutParams(params);

        } else {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 0;
            params.topMargin = 2;
            params.leftMargin = 20;
            params.rightMargin = 20;
            holder.cardView.setLayoutParams(params);
        }

    }


    @Override
    public int getItemCount() {
        return tracks.size();
    }

    /**
     * Holds one row's views and its own equaliser animation, which lives as long as the holder.
     */
    public class TrackViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public Song track;
        TextView title, artist;
        ImageView moreButton, albumArt;
        ViewGroup listLayout;
        CardView cardView;
        View gifView;
        View musicBar1;
        View musicBar2;
        View musicBar3;
        View musicBar4;

        AnimatorSet animatorSet;

        public TrackViewHolder(View view) {
            super(view);
            rootView = view;
            title = (TextView) view.findViewById(R.id.litem1);
            artist = (TextView) view.findViewById(R.id.litem2);
            moreButton = (ImageView) view.findViewById(R.id.more);
            gifView = view.findViewById(R.id.gif);
            albumArt = (ImageView) view.findViewById(R.id.album_art);
            listLayout = (ViewGroup) view.findViewById(R.id.songListLayout1);
            cardView = (CardView) view.findViewById(R.id.card_view);

            musicBar1 = view.findViewById(R.id.music_bar1);
            musicBar2 = view.findViewById(R.id.music_bar2);
            musicBar3 = view.findViewById(R.id.music_bar3);
            musicBar4 = view.findViewById(R.id.music_bar4);
            // All four bars are drawn black.
            musicBar1.setBackgroundColor(Color.BLACK);
            musicBar2.setBackgroundColor(Color.BLACK);
            musicBar3.setBackgroundColor(Color.BLACK);
            musicBar4.setBackgroundColor(Color.BLACK);
            setupPivots();
        }

        /**
         * The first call builds four infinitely repeating scaleY animators, one per bar, each with
         * its own 26-value sequence. They play together over 3000 ms with linear timing. Later
         * calls reuse the set: before KitKat they restart it if it has stopped, and from KitKat on
         * they resume it if paused, because pause and resume exist only from API 19.
         */
        public void startAnimation(){
            if (animatorSet == null) {
                ObjectAnimator scaleY0 = ObjectAnimator.ofFloat(musicBar1, "scaleY", 0.2f, 0.8f, 0.1f, 0.1f, 0.3f, 0.1f, 0.2f, 0.8f, 0.7f, 0.2f, 0.4f, 0.9f, 0.7f, 0.6f, 0.1f, 0.3f, 0.1f, 0.4f, 0.1f, 0.8f, 0.7f, 0.9f, 0.5f, 0.6f, 0.3f, 0.1f);
                scaleY0.setRepeatCount(ObjectAnimator.INFINITE);
                ObjectAnimator scaleY1 = ObjectAnimator.ofFloat(musicBar2, "scaleY", 0.2f, 0.5f, 1.0f, 0.5f, 0.3f, 0.1f, 0.2f, 0.3f, 0.5f, 0.1f, 0.6f, 0.5f, 0.3f, 0.7f, 0.8f, 0.9f, 0.3f, 0.1f, 0.5f, 0.3f, 0.6f, 1.0f, 0.6f, 0.7f, 0.4f, 0.1f);
                scaleY1.setRepeatCount(ObjectAnimator.INFINITE);
                ObjectAnimator scaleY2 = ObjectAnimator.ofFloat(musicBar3, "scaleY", 0.6f, 0.5f, 1.0f, 0.6f, 0.5f, 1.0f, 0.6f, 0.5f, 1.0f, 0.5f, 0.6f, 0.7f, 0.2f, 0.3f, 0.1f, 0.5f, 0.4f, 0.6f, 0.7f, 0.1f, 0.4f, 0.3f, 0.1f, 0.4f, 0.3f, 0.7f);
                scaleY2.setRepeatCount(ObjectAnimator.INFINITE);
                ObjectAnimator scaleY3 = ObjectAnimator.ofFloat(musicBar4, "scaleY", 1.0f, 0.7f, 0.9f, 0.6f, 0.3f, 0.5f, 0.8f, 0.7f, 1.0f, 0.7f, 0.4f, 0.5f, 0.7f, 0.5f, 0.3f, 0.5f, 0.8f, 0.6f, 0.7f, 0.8f, 0.7f, 0.5f, 0.3f, 0.4f, 0.3f, 0.7f);
                scaleY3.setRepeatCount(ObjectAnimator.INFINITE);

                animatorSet = new AnimatorSet();
                animatorSet.playTogether(scaleY1, scaleY2, scaleY0, scaleY3);
                animatorSet.setDuration(3000);
                animatorSet.setInterpolator(new LinearInterpolator());
                animatorSet.start();
            } else {
                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT) {
                    if (!animatorSet.isStarted())
                        animatorSet.start();
                } else {
                    if (animatorSet.isPaused())
                        animatorSet.resume();
                }
            }
        }

        /**
         * Acts only on a running set. From KitKat on it pauses the set so that startAnimation can
         * resume it. Before KitKat it ends the set, and startAnimation then starts it again from
         * the beginning.
         */
        public void stopAnimation(){
            if (animatorSet != null && animatorSet.isRunning()) {
                if (animatorSet.isStarted()) {
                    if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.KITKAT)
                        animatorSet.end();
                    else
                        animatorSet.pause();
                }
            }
        }

        // Anchors each bar's vertical scaling at its bottom edge once it has been laid out
        private void setupPivots() {
            musicBar1.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Height is 0 until the first layout, so the listener waits for a positive
                    // height before setting the pivot. It removes itself only from Jelly Bean on,
                    // where removeOnGlobalLayoutListener exists; on older versions it stays and
                    // sets the same pivot after every layout.
                    if (musicBar1.getHeight() > 0) {
                        musicBar1.setPivotY(musicBar1.getHeight());

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            musicBar1.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
            musicBar2.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (musicBar2.getHeight() > 0) {
                        musicBar2.setPivotY(musicBar2.getHeight());

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            musicBar2.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
            musicBar3.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (musicBar3.getHeight() > 0) {
                        musicBar3.setPivotY(musicBar3.getHeight());

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            musicBar3.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
            musicBar4.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    if (musicBar4.getHeight() > 0) {
                        musicBar4.setPivotY(musicBar4.getHeight());

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            musicBar4.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    }
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindItem((TrackViewHolder) holder, position);
    }

    /**
     * Sorts the given list in place and removes from the highest index down, so earlier removals
     * do not shift later ones. For example, [4, 1] becomes [1, 4], which removes index 4 and then
     * index 1. The int cast selects remove(int index) rather than remove(Object).
     */
    public void removeItems(ArrayList<Integer> positions){
        Collections.sort(positions);
        for (int i = positions.size() -1; i>=0; i--){
            tracks.remove((int) positions.get(i));
        }
        notifyDataSetChanged();
    }

    /**
     * Positions at or beyond the list size are ignored.
     */
    public void setTrack(int position, Song track){
        if (tracks.size() > position) {
            tracks.set(position, track);
            notifyItemChanged(position);
        }
    }
}
