/*
 * Callbacks that a host implements to hear about taps, removals, playback requests and queue
 * reordering in the app's song, album, artist, playlist and folder lists; NowPlayingFragment
 * requires its host context to implement it and passes it to QueueAdapter.
 */
package com.zalsanex.musicplayer.x2player;

import android.view.View;

import com.zalsanex.musicplayer.x2player.model.AlbumItem;
import com.zalsanex.musicplayer.x2player.model.Category;
import com.zalsanex.musicplayer.x2player.model.Folder;
import com.zalsanex.musicplayer.x2player.model.MediaItem;
import com.zalsanex.musicplayer.x2player.model.Song;

import java.util.List;

public interface ListInteractionListener {

    void onSongRemoved(Song item);

    void onPlaylistDeleteClick(long playlistId);

    void onAlbumClick(AlbumItem item, int type);

    void onArtistClick(MediaItem item, int type);

    void onSongPlayQueue(Song item, List<Song> songs, int current);

    void onSongClick(View view, Song item, List<Song> songs, int width);

    void onPlaylistClick(Folder item, int type);

    void onFolderClick(Category item, int type);

    void onQueueItemMoved();
}
