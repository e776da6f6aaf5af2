/*
 * Shows search results as one flat list in which each Track's getIndex() value picks its row type:
 * 1 track, 2 album, 3 artist, 4 section title. Title rows are extra Track objects whose title is
 * the header text. The constructor and setResults insert one before track results, and
 * appendResults inserts one before album or artist batches. onCreateViewHolder picks layout and
 * holder by type, and onBindViewHolder casts the holder back, fills it and routes clicks to the
 * SongListener method for that kind of row. The list stays null when the constructor gets no
 * results, and appendResults then has nothing to append to.
 */
package com.zalsanex.musicplayer.x2player.adapter;

import android.content.Context;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.listeners.SongListener;
import com.zalsanex.musicplayer.x2player.model.Track;

import java.util.ArrayList;

public class SearchResultsAdapter extends
    RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These values are compared against Track.getIndex(), because getItemViewType passes that
     * value straight through.
     */
    private final int viewTypeTrack = 1;
    private final int viewTypeAlbum = 2;
    private final int viewTypeArtist = 3;
    private final int viewTypeTitle = 4;

    private Context context;
    private SongListener listener;

    /**
     * Null until the constructor receives results or setResults is called; getItemCount reports 0
     * while it is null.
     */
    private ArrayList<Track> items;

    public class TitleViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        public TitleViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.text_search_title);
        }
    }

    public class TrackViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView subtitleView;
        ImageView albumArtView;
        ImageView moreButton;
        RelativeLayout songLayout;

        public TrackViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.text_search1);
            subtitleView = (TextView) view.findViewById(R.id.text_search2);
            albumArtView = (ImageView) view.findViewById(R.id.album_art);
            moreButton = (ImageView) view.findViewById(R.id.more);
            songLayout = (RelativeLayout) view.findViewById(R.id.songListLayout1);
        }
    }

    /**
     * Album and artist holders bind the same views as TrackViewHolder except the more button,
     * which gets no listener.
     */
    public class AlbumViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView subtitleView;
        ImageView albumArtView;
        RelativeLayout songLayout;

        public AlbumViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.text_search1);
            subtitleView = (TextView) view.findViewById(R.id.text_search2);
            albumArtView = (ImageView) view.findViewById(R.id.album_art);
            songLayout = (RelativeLayout) view.findViewById(R.id.songListLayout1);
        }
    }

    public class ArtistViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;
        TextView subtitleView;
        ImageView albumArtView;
        RelativeLayout songLayout;

        public ArtistViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.text_search1);
            subtitleView = (TextView) view.findViewById(R.id.text_search2);
            albumArtView = (ImageView) view.findViewById(R.id.album_art);
            songLayout = (RelativeLayout) view.findViewById(R.id.songListLayout1);
        }
    }

    public SearchResultsAdapter(Context context, ArrayList<Track> items,
                                SongListener listener) {
        this.context = context;
        this.listener = listener;
        // A null or empty list leaves items null rather than empty, so nothing is shown and
        // appendResults does nothing until setResults is called.
        if (items != null && items.size() > 0) {
            // Track results are preceded by a section title row
            this.items = new ArrayList<>();
            // The 4 here matches viewTypeTitle, and the title "TRACK" is the header text shown.
            this.items.add(new Track(0L, "TRACK", "", "", "", 4, null));
            this.items.addAll(items);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        // The three result types share one item layout and differ only in holder class, while
        // titles use their own layout. An unknown type reaches default and returns a null holder.
        LayoutInflater inflator = LayoutInflater.from(parent.getContext());
        View view;
        RecyclerView.ViewHolder viewHolder = null;
        switch (viewType) {
            case viewTypeTrack:
                view = inflator.inflate(R.layout.search_fragment_item, parent, false);
                viewHolder = new TrackViewHolder(view);
                break;
            case viewTypeAlbum:
                view = inflator.inflate(R.layout.search_fragment_item, parent, false);
                viewHolder = new AlbumViewHolder(view);
                break;
            case viewTypeArtist:
                view = inflator.inflate(R.layout.search_fragment_item, parent, false);
                viewHolder = new ArtistViewHolder(view);
                break;
            case viewTypeTitle:
                view = inflator.inflate(R.layout.search_title, parent, false);
                viewHolder = new TitleViewHolder(view);
                break;
            default:
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Track item = items.get(position);
        // Switches on the holder's own type, which RecyclerView took from getItemViewType for this
        // position, so each cast matches the holder created for that type.
        switch (holder.getItemViewType()) {
            case viewTypeTrack:
                final TrackViewHolder trackViewHolder = (TrackViewHolder) holder;
                trackViewHolder.titleView.setText(item.getTitle());
                // Track rows use getPath() as the subtitle and load their image from getArtist()
                // through Picasso, with the track icon as the placeholder.
                trackViewHolder.subtitleView.setText(item.getPath());

                Picasso.with(context)
                        .load(item.getArtist())
                        .placeholder(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_audiotrack, null))
                        .into(trackViewHolder.albumArtView);

                trackViewHolder.songLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onSongClick(item);
                    }
                });

                trackViewHolder.moreButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onMoreClick(view, item);
                    }
                });
                break;
            case viewTypeArtist:
                final ArtistViewHolder artistViewHolder = (ArtistViewHolder) holder;
                artistViewHolder.titleView.setText(item.getTitle());
                // Artist rows build their subtitle from two fields: getPath() "12" and
                // getAlbumArt() "3" give "12 song | 3 album". The image is the fixed track icon,
                // with no download.
                artistViewHolder.subtitleView.setText(item.getPath() + " song | " + item.getAlbumArt() + " album");

                artistViewHolder.albumArtView.setImageResource(R.drawable.ic_audiotrack);

                artistViewHolder.songLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onArtistClick(item);
                    }
                });
                break;
            case viewTypeAlbum:
                final AlbumViewHolder albumViewHolder = (AlbumViewHolder) holder;
                albumViewHolder.titleView.setText(item.getTitle());
                // Album rows append " song" to getPath() and load their image from getArtist(), as
                // track rows do.
                albumViewHolder.subtitleView.setText(item.getPath() + " song");
                Picasso.with(context)
                        .load(item.getArtist())
                        .placeholder(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_audiotrack, null))
                        .into(albumViewHolder.albumArtView);

                albumViewHolder.songLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listener.onAlbumClick(item);
                    }
                });
                break;
            case viewTypeTitle:
                final TitleViewHolder titleViewHolder = (TitleViewHolder) holder;
                // Header rows show only the Track title, such as "TRACK", "ALBUM" or "ARTIST".
                titleViewHolder.titleView.setText(item.getTitle());
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns each item's getIndex() unchanged, so header and result Tracks choose their
        // holder by that value alone.
        return items.get(position).getIndex();
    }

    /**
     * Returns early when there is no list yet or the batch is empty. Only the first element's
     * index picks the header: 3 adds ARTIST, 2 adds ALBUM, and a batch starting with a track (1)
     * is appended with no header. Every row is rebound afterwards.
     */
    public void appendResults(ArrayList<Track> list) {
        if (items == null || list.size() <= 0) {
            return;
        }
        // Album and artist results get their own section title row
        switch (list.get(0).getIndex()) {
            case viewTypeArtist:
                items.add(new Track(0L, "ARTIST", "", "", "", 4, null));
                break;
            case viewTypeAlbum:
                items.add(new Track(0L, "ALBUM", "", "", "", 4, null));
                break;
            default:
                break;
        }

        items.addAll(list);
        notifyDataSetChanged();
    }

    /**
     * Replaces everything with a new list and adds the TRACK header only for a non-empty batch. An
     * empty batch still leaves a non-null list, so appendResults works afterwards.
     */
    public void setResults(ArrayList<Track> list) {
        items = new ArrayList<>();
        if (list.size() > 0) {
            items.add(new Track(0L, "TRACK", "", "", "", 4, null));
        }
        items.addAll(list);
        notifyDataSetChanged();
    }
}
