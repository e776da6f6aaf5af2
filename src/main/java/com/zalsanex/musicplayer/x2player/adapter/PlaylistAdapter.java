/*
 * Builds a playlist screen whose first three rows are fixed entries (recently added, most played,
 * favourites), followed by one row per device playlist read from the MediaStore. The constructor
 * opens the playlist cursor once, sorted by name, and creates two SQLite helpers. bindPlaylist
 * maps each position either to a fixed entry, with a count read from a local table or from
 * PlayerState, or to cursor row position minus 3. For a device playlist it also queries that
 * playlist's members for an album-art URI and a song count. Clicks go to the
 * ListInteractionListener, and onDetachedFromRecyclerView closes the cursor and helpers that
 * getItemCount and binding read.
 */
package com.zalsanex.musicplayer.x2player.adapter;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zalsanex.musicplayer.x2player.ListInteractionListener;
import com.zalsanex.musicplayer.x2player.PlayerState;
import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.database.MostPlayedMediaDbHelper;
import com.zalsanex.musicplayer.x2player.database.MyFavouriteMediaDbHelper;
import com.zalsanex.musicplayer.x2player.model.Folder;

/**
 * {@link RecyclerView.Adapter} that displays the built-in lists and the device playlists as
 * {@link Folder}s and reports clicks to the specified {@link ListInteractionListener}.
 * The first three rows are the recently added, most played and favourite lists.
 */
public class PlaylistAdapter extends RecyclerView.Adapter {


    /**
     * Row clicks are ignored while this is null.
     */
    private final ListInteractionListener listener;
    private Context context;
    /**
     * Mode code handed to onPlaylistClick for device playlist rows; the three fixed rows pass 7, 8
     * and 9 instead.
     */
    private int playlistMode;
    /**
     * Device playlists ordered by name; cursor row i is shown at adapter position i + 3.
     */
    private Cursor playlistCursor;
    private MostPlayedMediaDbHelper mostPlayedDb;
    private MyFavouriteMediaDbHelper favouriteDb;

    public PlaylistAdapter(Context context, ListInteractionListener listener, int playlistMode) {
        this.listener = listener;
        this.context = context;
        this.playlistMode = playlistMode;
        // Each helper opens its database only when bindPlaylist asks for it, and both are closed
        // on detach.
        this.mostPlayedDb = new MostPlayedMediaDbHelper(context);
        this.favouriteDb = new MyFavouriteMediaDbHelper(context);
        ContentResolver cr = context.getContentResolver();
        String[] playlistProjection = {BaseColumns._ID, MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.NAME, MediaStore.Audio.Playlists.NAME};
        String playlistWhere = null;
        // Queried once here, so playlists created or deleted later appear only in a new adapter.
        this.playlistCursor = cr.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistProjection, playlistWhere, null, MediaStore.Audio.Playlists.NAME + " ASC");
    }

    public PlaylistViewHolder inflateHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.playlist_item, parent, false);
        PlaylistViewHolder viewHolder = new PlaylistViewHolder(view);
        return viewHolder;
    }

    long recentId =-1;
    long mostPlayedId=-1;
    /**
     * Fills holder.playlist first and then derives every view from it. The three fixed rows use id
     * -1 and an empty art string, which selects the default icon. Only device rows hit the
     * MediaStore.
     */
    public void bindPlaylist(final PlaylistViewHolder holder, final int position) {
        if (position == 0){
            // This row's count text comes from PlayerState.librarySize; a value of -1 shows
            // "counting songs...".
            holder.playlist = new Folder(-1,
                    context.getString(R.string.recent_added), "", String.valueOf(PlayerState.librarySize));
        }
        else if (position == 1){

            // Counts rows of the most_played_media table on every bind, so the shown number
            // follows the table's current size.
            SQLiteDatabase db = mostPlayedDb.getWritableDatabase();
            long count = DatabaseUtils.queryNumEntries(db, "most_played_media");
            holder.playlist = new Folder(-1,
                    context.getString(R.string.most_played), "", String.valueOf(count));
        }

        else if (position == 2){

            // Same per-bind row count as above, taken from the my_favourite_media table.
            SQLiteDatabase db = favouriteDb.getWritableDatabase();
            long count = DatabaseUtils.queryNumEntries(db, "my_favourite_media");
            holder.playlist = new Folder(-1,
                    context.getString(R.string.my_favourite), "", String.valueOf(count));
        }
        else {
            // Skips the three fixed rows; for example, position 5 reads cursor row 2.
            playlistCursor.moveToPosition(position - 3);
            long playlistid = playlistCursor.getLong(playlistCursor.getColumnIndex(BaseColumns._ID));
            String playlistName = playlistCursor.getString(playlistCursor.getColumnIndex(MediaStore.Audio.Playlists.NAME));
            String playlistCount = null;

            String[] playlistImageProjection = {MediaStore.Audio.Playlists.Members.ALBUM_ID, MediaStore.Audio.Playlists.Members.DATA};
            // One members query per bind for this playlist id, closed below.
            Cursor cr = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", playlistid), playlistImageProjection, null, null, null);

            Log.d("ItemFragment", "cursor count : " + (cr == null ? 0 : cr.getCount()));
            String playlistArt = null;
            // Only the first member's album id sets the artwork, while the count is the total
            // number of member rows. For an empty playlist, art and count both stay null, which
            // shows the default icon and "0 song".
            if (cr != null && cr.moveToFirst()) {
                try {
                    long albumArtId = cr.getLong(cr.getColumnIndex(MediaStore.Audio.Playlists.Members.ALBUM_ID));
                    Uri artworkUri = Uri.parse("content://media/external/audio/albumart");
                    Uri albumArt = ContentUris.withAppendedId(artworkUri, albumArtId);
                    playlistArt = albumArt.toString();
                    playlistCount = String.valueOf(cr.getCount());

                } catch (Exception e) {
                    Log.e("ItemFragment", e.getMessage());
                }
            }
            if (cr != null)
                cr.close();
            // playlistArt stays null when the member lookup failed, which shows the default icon
            // below.
            holder.playlist = new Folder(playlistid, playlistName, playlistArt, playlistCount);
        }
        // Even positions get the brown tint and odd ones white, giving alternating row colours.
        if (position%2 == 0){
            holder.listLayout.setBackgroundColor(context.getResources().getColor(R.color.head_5_brown_s));

        } else {
            holder.listLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
        }

        // Fixed rows pass "" and empty playlists pass null, and both show the vector icon.
        if (holder.playlist.getAlbumArt() == null || holder.playlist.getAlbumArt().equals("")){
            holder.albumArt.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_playlist_, null));
        } else {
            Picasso.with(context).load(holder.playlist.getAlbumArt()).into(holder.albumArt);
        }


        holder.titleText.setText(holder.playlist.getName());

        if (holder.playlist.getSongCount() != null){
            String count = holder.playlist.getSongCount();
            // A count of "-1", the value used while the library size is unknown, shows a
            // placeholder. "0" and "1" take the singular word, and any other count takes "songs".
            if (count.trim().equals("-1")){
                holder.countText.setText("counting songs...");
            }
            else if (count.trim().equals("1") || count.trim().equals("0")){
                holder.countText.setText(count + " song");
            } else {
                holder.countText.setText(count + " songs");
            }
        } else {
            holder.countText.setText("0 song");
        }

        // The fixed rows cannot be deleted, so their button is hidden; device rows show it.
        if (position < 3){
            holder.deleteButton.setVisibility(View.GONE);
        } else {
            holder.deleteButton.setVisibility(View.VISIBLE);
        }
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reports the MediaStore playlist id of the row.
                listener.onPlaylistDeleteClick(holder.playlist.getId());
            }
        });

        holder.rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (null != listener) {
                    // position is the one captured at bind time; the fixed rows map to modes 7, 8
                    // and 9.
                    if (position == 0){
                        listener.onPlaylistClick(holder.playlist, 7);
                    } else if (position == 1){
                        listener.onPlaylistClick(holder.playlist, 8);
                    } else if (position == 2){
                        listener.onPlaylistClick(holder.playlist, 9);
                    } else
                        listener.onPlaylistClick(holder.playlist, playlistMode);
                }
            }
        });

        // Matches only the last row, whose index is cursor count + 2. For example, with 4
        // playlists the list has 7 rows and row 6 gets the extra 10 bottom margin.
        if (position == playlistCursor.getCount() + 2) {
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
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        bindPlaylist((PlaylistViewHolder) holder, position);
    }

    @Override
    public int getItemCount() {
        // Three fixed rows plus one row per playlist; an empty cursor still yields 3.
        return playlistCursor.getCount() + 3;
    }

    /**
     * The list has let go of this adapter, so its cursor and database helpers are closed.
     */
    @Override
    public void onDetachedFromRecyclerView(RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        // After these closes the adapter cannot bind or count again.
        playlistCursor.close();
        mostPlayedDb.close();
        favouriteDb.close();
    }

    /**
     * Caches the row's child views once per inflated layout; playlist is replaced on every bind.
     */
    public class PlaylistViewHolder extends RecyclerView.ViewHolder {
        public final View rootView;
        public Folder playlist;
        RelativeLayout listLayout;
        ImageView albumArt, deleteButton;
        TextView titleText, countText;

        CardView cardView;
        public PlaylistViewHolder(View view) {
            super(view);
            rootView = view;
            listLayout = (RelativeLayout) view.findViewById(R.id.songListLayout1);
            albumArt = (ImageView) view.findViewById(R.id.album_art);
            deleteButton = (ImageView)view.findViewById(R.id.delete);
            titleText = (TextView) view.findViewById(R.id.litem1);
            countText = (TextView) view.findViewById(R.id.litem2);
            cardView = (CardView) view.findViewById(R.id.card_view);
        }

    }
}
