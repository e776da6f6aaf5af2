/*
 * Feeds a RecyclerView with one row per album from the device's external media store, using a
 * single cursor sorted by album name. The constructor runs the query and getItemCount reports its
 * row count. onBindViewHolder moves that same cursor to the bound position, copies the row into an
 * AlbumItem and fills the holder's views. A tap on a row passes the holder's item and the
 * adapter's tag to the listener. The cursor is closed when the adapter is detached from its
 * RecyclerView, and binding needs it open.
 */
package com.zalsanex.musicplayer.x2player.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.ListInteractionListener;
import com.zalsanex.musicplayer.x2player.model.AlbumItem;

import java.io.File;

public class AlbumAdapter extends RecyclerView.Adapter<AlbumAdapter.AlbumViewHolder> {
    private final ListInteractionListener listener;
    private Context context;
    private Cursor cursor;
    /**
     * Handed back unchanged to the listener with every click; the adapter itself never reads it.
     */
    private int tag;

    public AlbumAdapter(Context context, ListInteractionListener listener, int tag) {
        this.listener = listener;
        this.context = context;
        this.tag = tag;

        ContentResolver musicResolver = context.getContentResolver();
        // onBindViewHolder looks up each column by name, so any column it reads must also be
        // listed in this projection.
        String[] proj = new String[]{MediaStore.Audio.Albums._ID,
                MediaStore.Audio.Albums.ALBUM,
                MediaStore.Audio.Albums.ARTIST,
                MediaStore.Audio.Albums.ALBUM_ART,
                MediaStore.Audio.Albums.NUMBER_OF_SONGS};
        // The query runs once, synchronously, in the constructor, so list position N is row N of
        // this ascending result.
        cursor = musicResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Audio.Albums.ALBUM + " ASC");
    }

    @Override
    public AlbumViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.album_item, parent, false);
        return new AlbumViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final AlbumViewHolder holder, int position) {
        // The cursor is moved rather than re-queried; every column read below depends on this
        // move.
        cursor.moveToPosition(position);

        long album_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Albums._ID));
        String album_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM));
        String artist_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST));
        String album_art = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART));
        String nos = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS));

        // The holder keeps the item it was last bound to, so the click handler reports the row
        // currently shown even after recycling.
        holder.item = new AlbumItem(album_id, album_name, artist_name, album_art, nos);

        // Only a non-empty art path is loaded from disk through Picasso. A null or empty path sets
        // the bundled album icon, which also replaces any image left from an earlier bind of this
        // holder.
        if(holder.item.getAlbumArt() != null && !holder.item.getAlbumArt().equals("")) {
            File imageFile = new File(holder.item.getAlbumArt());
            Picasso.with(context).load(imageFile).into(holder.albumArt);
        } else {
            holder.albumArt.setImageResource(R.drawable.ic_album_);
        }
        holder.albumName.setText(holder.item.getAlbumName());
        holder.artistName.setText(holder.item.getArtistName());

        // A new listener is set on each bind. It reads holder.item at click time, and a null
        // listener makes the click do nothing.
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Notify the active listener
                    listener.onAlbumClick(holder.item, tag);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return cursor.getCount();
    }

    /**
     * The list has let go of this adapter, so its cursor is closed.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        cursor.close();
    }

    public class AlbumViewHolder extends RecyclerView.ViewHolder {
        TextView albumName;
        ImageView albumArt;
        TextView artistName;
        public final View root;

        public AlbumItem item;

        public AlbumViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            albumArt = (ImageView) itemView.findViewById(R.id.album_art);
            albumName = (TextView) itemView.findViewById(R.id.album_name);
            artistName = (TextView) itemView.findViewById(R.id.artist_name);
        }
    }
}
