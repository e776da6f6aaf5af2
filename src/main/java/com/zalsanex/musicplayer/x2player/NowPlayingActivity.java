/*
 * Shows one collection: the header image comes from the launching intent's data Uri, the header
 * text from its "title" extra, and a list fragment is chosen from the "type" extra. A bottom card
 * mirrors the shared PlayerState queue and position, together with the inherited playbackState and
 * musicService. The card is filled in onCreate and refreshed in onStart. PlaybackReceiver keeps it
 * current only between onStart and onStop, because registration and unregistration are paired
 * there. Tapping a song makes its list the queue and plays it through musicService. A row's popup
 * menu offers ringtone editing, sharing, or adding the song to a playlist.
 */
package com.zalsanex.musicplayer.x2player;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.zalsanex.musicplayer.x2player.model.AlbumItem;
import com.zalsanex.musicplayer.x2player.model.Category;
import com.zalsanex.musicplayer.x2player.model.Folder;
import com.zalsanex.musicplayer.x2player.model.MediaItem;
import com.zalsanex.musicplayer.x2player.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Screen for one collection. The header shows the item from the launching intent, a
 * NowPlayingFragment lists its songs, and a bottom card mirrors the player. PlaybackReceiver keeps
 * the card in sync while the activity is started.
 */
public class NowPlayingActivity extends BasePlayerActivity implements ListInteractionListener {
     /**
      * Header views; PlaybackReceiver rewrites the title and art whenever the track changes.
      */
     ImageView collapseView;
     CollapsingToolbarLayout collapsingToolbar;
     TextView subTitle, title;
    /**
     * Both come from the intent extras and are handed on to the list fragment.
     */
    private int type;
    private int id;
    /**
     * Created once and then reused, since onStart can run again after onStop.
     */
    private PlaybackReceiver receiver;

    private CardView controlFrame;
    private ImageView controlAlbumArt, controlPlay;
    private TextView controlTitle, controlArtist;

    private final String logTag = "NowPlayingActivity";


    @Override
    public void loadSongs(int tab) {

        Log.d("MangerActivity", "onReadWritePermissionResult: " + getClass().getName());

        if (tab == initialTab)
            return;

        if (tab == grantedTab) {
            return;

        }
        if (tab == fallbackTab) {

            return;

        }
    }

    @Override
    public void loadFolders(int tab) {

    }

    @Override
    protected void onStart() {
        // Finishing does not end onStart. The rest still runs, so the receiver is registered here
        // and onStop can still unregister it.
        if (!hasReadPermission()) {
            supportFinishAfterTransition();
            Toast.makeText(this, R.string.please_allow_permissions, Toast.LENGTH_SHORT).show();
        }


        super.onStart();
        if (receiver == null) {
            receiver = new PlaybackReceiver();
        }
        // The receiver's onReceive compares each action against these same six constants.
        IntentFilter intentFilter = new IntentFilter(PlayerState.ACTION_TRACK_CHANGED);
        intentFilter.addAction(PlayerState.ACTION_PAUSE);
        intentFilter.addAction(PlayerState.ACTION_PLAY);
        intentFilter.addAction(PlayerState.ACTION_NEXT);
        intentFilter.addAction(PlayerState.ACTION_PREVIOUS);
        intentFilter.addAction(PlayerState.ACTION_STOP);
        registerReceiver(receiver, intentFilter);

        //Check for which screen was playing
        updatePlayerViews();

        // The tag is the one used when the fragment was added in onCreate. Only a
        // NowPlayingFragment is reloaded when the screen returns.
        Fragment f = getSupportFragmentManager().findFragmentByTag("second_frag");
        if (f instanceof NowPlayingFragment)
            ((NowPlayingFragment) f).reload();

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Balances the registerReceiver call in onStart; outside that window the card is not
        // updated.
        unregisterReceiver(receiver);
    }

    @Override
    public void finish() {
        super.finish();
        // Matches the fade used on opening, so the screen leaves the same way it came in.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // -1 means no theme has been stored. The theme must be set before setContentView so the
        // layout inflates with it.
        int res = preferences.getInt("theme", -1);
        if (res != -1) {
            setTheme(res);
        }

        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.activity_now_playing);

        // Must come before updatePlayerViews, which writes into the views that initControls looks
        // up.
        initControls();
        updatePlayerViews();

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                supportFinishAfterTransition();
            }
        });

        // Both extras default to 0 when absent. They are passed on to the list fragment: the queue's
        // NowPlayingFragment, with the fixed 4, or a collection's SongListFragment.
        id = getIntent().getIntExtra("id", 0);
        type = getIntent().getIntExtra("type", 0);
        Uri uri = getIntent().getData();

        // Get references to views
        collapseView = (ImageView) findViewById(R.id.collapse_view);
        title = (TextView) findViewById(R.id.title);
        subTitle = (TextView) findViewById(R.id.sub_title);
        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.toolbar_layout);

        Picasso.with(this)
                .load(uri)
                .placeholder(R.drawable.album_art_default)
                .into(collapseView);

        // Set tool bar text
        subTitle.setText(getIntent().getStringExtra("title"));

        ((AppBarLayout) findViewById(R.id.app_bar)).addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            boolean isCollapsed = false;
            int scrollRange = -1;

            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // The scroll range is read only on the first offset callback. The layout's own
                // title is set to a single space at every offset, so the header text is the one in
                // subTitle.
                if (scrollRange == -1) {
                    scrollRange = appBarLayout.getTotalScrollRange();
                }
                collapsingToolbar.setTitle(" ");
            }
        });

        Log.d(logTag, "id is : " + id);

        // A recreated screen gets its fragment back from the saved state.
        if (savedInstanceState == null)
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.frame_layout, type == 0 || type == 6 ? NowPlayingFragment.newInstance(id, type, 4)
                            : SongListFragment.newInstance(id, type, getIntent().getStringExtra("title")), "second_frag")
                    .commit();
    }

    /**
     * Finds the bottom card's views and wires their clicks. Whenever the queue has an entry at
     * currentPosition, it fills the texts and art whatever the playback state. updatePlayerViews,
     * by contrast, does this only for state 2.
     */
    private void initControls() {

        controlAlbumArt = (ImageView) findViewById(R.id.control_album_art);
        controlPlay = (ImageView) findViewById(R.id.control_play);
        controlTitle = (TextView) findViewById(R.id.control_title);
        controlArtist = (TextView) findViewById(R.id.control_artist);
        controlFrame = (CardView) findViewById(R.id.control_frame);
        // A TextView scrolls a marquee only while it is selected.
        controlTitle.setSelected(true);


        controlFrame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The full player opens only when the queue has songs; an empty queue shows a
                // toast instead.
                if (PlayerState.playlistQueue.size() > 0)
                    startActivity(new Intent(NowPlayingActivity.this, MusicActivity.class));
                else {
                    Toast.makeText(NowPlayingActivity.this, "No song to play", Toast.LENGTH_SHORT).show();
                }
            }
        });
        controlPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //check playback and intiate state transition

                Log.d(logTag, "music bond " + initialized + " STATE " + (musicService != null ? musicService.getCurrentState() : "null"));
                // Worked cases: state 2 calls pausePlayer and shows the play icon. States 4, 1 and
                // 7 call go() and show the pause icon. Any other state, or a null service, changes
                // nothing.
                if (musicService != null) {

                    if (musicService.getCurrentState() == 2) {
                        musicService.pausePlayer();
                        controlPlay.setImageResource(R.drawable.ic_play);

                    } else if (musicService.getCurrentState() == 4) { // pause state
                        musicService.go();
                        controlPlay.setImageResource(R.drawable.ic_pause);
                    } else if (musicService.getCurrentState() == 1) {
                        musicService.go();
                        controlPlay.setImageResource(R.drawable.ic_pause);
                    } else if (musicService.getCurrentState() == 7) {
                        musicService.go();
                        controlPlay.setImageResource(R.drawable.ic_pause);
                    }
                }

            }
        });

        // The size check keeps currentPosition in range. For example, a queue of 3 with position 3
        // is skipped and the card keeps its layout defaults.
        if (PlayerState.playlistQueue != null) {
            if (PlayerState.playlistQueue.size() > PlayerState.currentPosition) {
                Song currentSong = PlayerState.playlistQueue.get(PlayerState.currentPosition);
                controlTitle.setText(currentSong.getTitle());
                controlArtist.setText(currentSong.getArtist());
                Picasso.with(this)
                        .load(PlayerState.playlistQueue.get(PlayerState.currentPosition).getAlbumArt())
                        .placeholder(VectorDrawableCompat.create(getResources(), R.drawable.ic_track_, null))

                        .into(controlAlbumArt);

            }
        }

    }

    /**
     * When playbackState is 2, the pause icon is shown, with the song's texts and art when the queue
     * holds an entry at currentPosition. Otherwise only the play icon is shown.
     */
    public void updatePlayerViews() {
        if (playbackState == 2) {
            if (PlayerState.playlistQueue.size() > PlayerState.currentPosition) {
                controlTitle.setText(PlayerState.playlistQueue.get(PlayerState.currentPosition).getTitle());
                controlArtist.setText(PlayerState.playlistQueue.get(PlayerState.currentPosition).getArtist());

                Picasso.with(this)
                        .load(PlayerState.playlistQueue.get(PlayerState.currentPosition).getAlbumArt())
                        .placeholder(VectorDrawableCompat.create(getResources(), R.drawable.ic_track_, null))

                        .into(controlAlbumArt);
            }
            controlPlay.setImageResource(R.drawable.ic_pause);
        } else {
            controlPlay.setImageResource(R.drawable.ic_play);
        }

    }


    @Override
    public void onSongPlayQueue(Song item, List<Song> songList, int selectedPosition) {

        Log.d(logTag, "onListFragmentInteraction " + selectedPosition);
        // A list other than the queue becomes the queue, so the tapped row is the song played.
        if (songList != PlayerState.playlistQueue) {
            PlayerState.playlistQueue.clear();
            PlayerState.playlistQueue.addAll(songList);
        }
        // Without a bound service the queue is still replaced, but nothing plays.
        if (musicService != null) {
            // The index must be set before playSong so the tapped row is the one started.
            musicService.setSong(selectedPosition);
            musicService.playSong();
        }
    }

    @Override
    public void onAlbumClick(AlbumItem item, int pos) {
        Log.d(logTag, "onAlbumClicked");
    }

    @Override
    public void onFolderClick(Category song, int pos) {

    }

    @Override
    public void onPlaylistDeleteClick(long playlistId) {

    }

    /**
     * SongListFragment loads only while this screen is not finishing.
     */
    public boolean isFragmentShown() {
        return !isFinishing();
    }

    /**
     * Loads the header art from a string path or URL, with the same default placeholder used in
     * onCreate.
     */
    public void setCollapseImage(String albumArt) {
        Picasso.with(this).load(albumArt).placeholder(R.drawable.album_art_default).into(collapseView);
    }

    /**
     * An inner class so it can reach the activity's views. It is registered with no handler, so
     * onReceive runs on the main thread and may touch views directly.
     */
    private class PlaybackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A track change redraws the bottom controls, refreshes the song list and, when the
            // position is inside the queue, the control texts, the header title and art.
            if (intent.getAction().equals(PlayerState.ACTION_TRACK_CHANGED)) {
                if (PlayerState.playlistQueue.size() > PlayerState.currentPosition) {
                    controlTitle.setText(PlayerState.playlistQueue.get(PlayerState.currentPosition).getTitle());
                    controlArtist.setText(PlayerState.playlistQueue.get(PlayerState.currentPosition).getArtist());

                    Picasso.with(NowPlayingActivity.this)
                            .load(PlayerState.playlistQueue.get(PlayerState.currentPosition).getAlbumArt())
                            .placeholder(VectorDrawableCompat.create(getResources(), R.drawable.ic_track_, null))
                            .into(controlAlbumArt);
                }
                // The pause icon is shown even when the position falls outside the queue.
                controlPlay.setImageResource(R.drawable.ic_pause);
                Fragment f = getSupportFragmentManager().findFragmentByTag("second_frag");
                // Only a NowPlayingFragment is refreshed; a SongListFragment is left unchanged.
                if (f instanceof NowPlayingFragment)
                    ((NowPlayingFragment) f).refresh();
                if (PlayerState.playlistQueue.size() > PlayerState.currentPosition) {
                    Song currentSong = PlayerState.playlistQueue.get(PlayerState.currentPosition);
                    subTitle.setText(currentSong.getTitle());
                    Picasso.with(NowPlayingActivity.this).load(currentSong.getAlbumArt()).placeholder(R.drawable.album_art_default).into(collapseView);
                }
            } else if (intent.getAction().equals(PlayerState.ACTION_PLAY)) {
                Log.d(logTag, " Music payer play");
                controlPlay.setImageResource(R.drawable.ic_pause);
            } else if (intent.getAction().equals(PlayerState.ACTION_PAUSE)) {
                Log.d(logTag, " Music payer pause");
                controlPlay.setImageResource(R.drawable.ic_play);
            } else if (intent.getAction().equals(PlayerState.ACTION_NEXT)) {
                Log.d(logTag, " Music payer next");
            } else if (intent.getAction().equals(PlayerState.ACTION_PREVIOUS)) {
                Log.d(logTag, " Music payer prev");
            } else if (intent.getAction().equals(PlayerState.ACTION_STOP)) {
                Log.d(logTag, " Music payer stop");
                // Stop shows the play icon, the same as pause does.
                controlPlay.setImageResource(R.drawable.ic_play);
            }

        }
    }

    @Override
    public void onArtistClick(MediaItem item, int pos) {

    }

    /**
     * Shows a popup anchored to the tapped row; each menu action works on the song and list that
     * were captured.
     */
    @Override
    public void onSongClick(View view, final Song song, final List<Song> songList, final int position) {
        Log.d(logTag, "onPopUpShow");
        // Create a PopupMenu, giving it the clicked view for an anchor
        PopupMenu popup = new PopupMenu(NowPlayingActivity.this, view);


        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.ringdroid:
                        // The editor receives the song's file path.
                        openRingdroidEditor(song.getPath());
                        return true;
                    case R.id.share:
                        // Builds a file Uri from the song's path and lets the user pick a target
                        // for an audio share.
                        Uri uri = Uri.fromFile(new File(song.getPath()));
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("audio/*");
                        share.putExtra(Intent.EXTRA_STREAM, uri);
                        startActivity(Intent.createChooser(share, "Share Sound File"));
                        return true;

                    case R.id.add_to_playlist:

                        // The cast requires songList to be an ArrayList. The whole list goes along
                        // with the tapped position and from set to 1.
                        startActivity(new Intent(NowPlayingActivity.this, SelectSongActivity.class).putParcelableArrayListExtra("audio", (ArrayList<? extends Parcelable>) songList).putExtra("selected_pos", position).putExtra("from", 1));

                        return true;

                    default:
                        // Returning false leaves any other menu item unhandled here.
                        return false;
                }
            }
        });
        popup.getMenuInflater().inflate(R.menu.popup_menu_nowplaying, popup.getMenu());

        popup.show();
    }

    @Override
    public void onSongRemoved(Song song) {
        // Only shows a toast; the list change itself is not handled here.
        Toast.makeText(NowPlayingActivity.this, "song removed", Toast.LENGTH_SHORT).show();

    }

    @Override
    public void onQueueItemMoved() {

    }

    @Override
    public void onPlaylistClick(Folder item, int pos) {

    }
}
