/*
 * Lists the media store's genres in a RecyclerView. The constructor queries one cursor of genre
 * ids and names, sorted by name. Each bind moves that cursor to the row and then runs a second
 * query on that genre's member table only to count its tracks, so every bind performs a
 * content-provider query on the binding thread. The row shows the name, a song count, a red or
 * white stripe and last-row margins. A tap passes the item and tag to the listener's
 * onArtistClick. The main cursor is closed when the adapter is detached.
 */
package com.zalsanex.musicplayer.x2player.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.ListInteractionListener;
import com.zalsanex.musicplayer.x2player.model.MediaItem;

public class GenreAdapter extends RecyclerView.Adapter<GenreAdapter.GenreViewHolder> {
    private final ListInteractionListener listener;
    private Context context;
    private Cursor cursor;
    private int tag;

    public GenreAdapter(Context context, ListInteractionListener listener, int tag) {
        this.listener = listener;
        this.context = context;
        this.tag = tag;

        ContentResolver musicResolver = context.getContentResolver();
        // The genre table supplies only id and name; the track count comes from a separate query
        // in onBindViewHolder.
        String[] proj = new String[]{MediaStore.Audio.Genres._ID,
                MediaStore.Audio.Genres.NAME
        };
        cursor = musicResolver.query(MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, proj, null, null, MediaStore.Audio.Genres.NAME + " ASC");
    }

    @Override
    public GenreViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.genre_item, parent, false);
        return new GenreViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final GenreViewHolder holder, int position) {
        cursor.moveToPosition(position);

        long genre_id = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Genres._ID));
        String genre_name = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Genres.NAME));

        // Count the tracks that belong to this genre
        Uri contentUri = MediaStore.Audio.Genres.Members.getContentUri("external", genre_id);
        // Only AUDIO_ID is projected because just the row count is used, so a genre with 7 member
        // tracks yields a cursor of 7 rows.
        Cursor membersCursor = context.getContentResolver().query(contentUri, new String[]{MediaStore.Audio.Genres.Members.AUDIO_ID}, null, null, null);

        int number_of_tracks = 0;
        // A null result leaves the count at 0. The member cursor is closed straight after counting
        // because nothing keeps it.
        if (membersCursor != null) {
            number_of_tracks = membersCursor.getCount();
            membersCursor.close();
        }

        if(position%2 == 0) {
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.head_4_red_s));
        } else {
            holder.itemLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // The third field is an empty string, and the track count is stored as text.
        holder.item = new MediaItem(genre_id, genre_name, "", String.valueOf(number_of_tracks));
        holder.title.setText(holder.item.getTitle());
        if (String.valueOf(number_of_tracks) != null) {
            // Exactly one track gives "1 song"; any other count, including 0, gives the plural,
            // such as "7 songs".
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
        // Only the last row gets a 10 px bottom margin. Fresh params are set in both branches
        // because a recycled holder keeps whatever it had before.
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
        // Only the main cursor needs closing here, because each member cursor is already closed
        // inside the bind that opened it.
        cursor.close();
    }

    /**
     * Finds the row's views once when the layout is inflated, so each bind only sets values.
     */
    public class GenreViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        TextView subtitle;
        ImageView icon;
        RelativeLayout itemLayout;
        CardView cardView;
        public final View root;
        public MediaItem item;

        public GenreViewHolder(View itemView) {
            super(itemView);
            root = itemView;
            itemLayout = (RelativeLayout) itemView.findViewById(R.id.songListLayout1);
            icon = (ImageView) itemView.findViewById(R.id.album_art);
            title = (TextView) itemView.findViewById(R.id.litem1);
            subtitle = (TextView) itemView.findViewById(R.id.litem2);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
        }
    }
}
