/*
 * Lists the device's artists from the external media store in a RecyclerView, one row each, from a
 * single cursor that the constructor queries sorted by artist name. onBindViewHolder moves that
 * cursor to the row's position and builds a MediaItem from the id, name and track count. It then
 * sets the title, a song count with a singular or plural word, a striped background and card
 * margins that differ for the last row. A tap hands the holder's item and the adapter's tag to the
 * listener. The cursor is shared by every bind and is closed when the adapter is detached from its
 * RecyclerView.
 */
package com.zalsanex.musicplayer.x2player.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.ListInteractionListener;
import com.zalsanex.musicplayer.x2player.model.MediaItem;

public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.ArtistViewHolder> {
    private final ListInteractionListener listener;
    private Context context;
    private Cursor cursor;
    private int tag;

    public ArtistAdapter(Context context, ListInteractionListener listener, int tag) {
        this.listener = listener;
        this.context = context;
        this.tag = tag;

        ContentResolver musicResolver = context.getContentResolver();
        // onBindViewHolder looks up its columns by name, so any column it reads must be in this
        // projection.
        String[] proj = new String[]{MediaStore.Audio.Artists._ID,
                MediaStore.Audio.Artists.ARTIST,
                MediaStore.Audio.Artists.ARTIST_KEY,
                MediaStore.Audio.Artists.NUMBER_OF_ALBUMS,
                MediaStore.Audio.Artists.NUMBER_OF_TRACKS
        };
        cursor = musicResolver.query(MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Audio.Artists.ARTIST + " ASC");
    }

    @Override
    public ArtistViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.artist_item, parent, false);
        return new ArtistViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ArtistViewHolder holder, int position) {
        // Binding relies on the cursor row matching the list position; the rows are ordered by the
        // ascending sort in the query.
        cursor.moveToPosition(position);

        long artist_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Artists._ID));
        String artist_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
        int number_of_tracks = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS));

        // The track count is stored on the item as text, and the third field is null for artists.
        holder.item = new MediaItem(artist_id, artist_name, null, String.valueOf(number_of_tracks));
        holder.title.setText(holder.item.getTitle());
        if (String.valueOf(number_of_tracks) != null) {
            // Exactly one track gives "1 song"; any other count, including 0, takes the plural, so
            // 12 becomes "12 songs".
            if(String.valueOf(number_of_tracks).equals("1")) {
                holder.subtitle.setText(String.valueOf(number_of_tracks)+" song");
            } else {
                holder.subtitle.setText(String.valueOf(number_of_tracks)+" songs");
            }

        } else {
            holder.subtitle.setText("0 song");
        }
        holder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // Notify the active listener
                    listener.onArtistClick(holder.item, tag);
                }
            }
        });
        // Even positions get the cyan tint and odd ones white, so rows alternate. Both branches
        // set a color because a recycled holder keeps the background from its previous position.
        if(position%2 == 0) {
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.head_3_cyan_s));
        } else {
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // The artist vector icon is the placeholder shown in the image view while Picasso handles
        // the request.
        Picasso.with(context).load(holder.item.getArtist()).placeholder(VectorDrawableCompat.create(context.getResources(),R.drawable.ic_artist_,null)).into(holder.albumArt);

        // Only the last row gets a 10 px bottom margin and every other row gets 0. Fresh params
        // are set in both branches because a holder that was last can be reused anywhere. These
        // margins are raw pixels, not dp.
        if(position == cursor.getCount()-1){
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 10;
            params.topMargin = 2;
            params.leftMargin = 20;
            params.rightMargin = 20;
            holder.cardView.setLayoutParams(params);
        } else {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.bottomMargin = 0;
            params.topMargin = 2;
            params.leftMargin = 20;
            params.rightMargin = 20;
            holder.cardView.setLayoutParams(params);
        }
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

    /**
     * Finds the row's views once when the layout is inflated, so each bind only sets values.
     */
    public class ArtistViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView albumArt;
        RelativeLayout itemLayout;
        public final View root;
        CardView cardView;
        public MediaItem item;

        public ArtistViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.songListLayout1);
            albumArt = (ImageView) itemView.findViewById(R.id.album_art);
            title = (TextView) itemView.findViewById(R.id.litem1);
            subtitle = (TextView) itemView.findViewById(R.id.litem2);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
        }
    }
}
