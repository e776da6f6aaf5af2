/*
 * Manages playlists in the device MediaStore through the ContentResolver: it lists them, adds and
 * removes songs, and creates new ones. The add flow starts at showAddToPlaylistDialog, which lists
 * saved playlists through DialogUtils. Picking a playlist calls addToPlaylist. The create button
 * leads through showCreatePlaylistDialog to createPlaylist, which inserts the playlist and then
 * reuses addToPlaylist. addToPlaylist drops ids already in the playlist with excludeExistingIds,
 * appends the rest after the current members, shows a toast and sets PlayerState.muted. Failures
 * are logged or printed, not thrown.
 */
package com.zalsanex.musicplayer.x2player.ui;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import com.zalsanex.musicplayer.x2player.MusicActivity;
import com.zalsanex.musicplayer.x2player.PlayerState;
import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.model.Folder;

import java.util.ArrayList;

public class PlaylistUtils {
    /**
     * playlists and playlistNames are built in the same order, so the position the list dialog
     * reports indexes straight back into playlists.
     */
    public static void showAddToPlaylistDialog(final long[] songIds, final Context context) {
        final ArrayList<Folder> playlists = getPlaylists(context);
        ArrayList<String> playlistNames = new ArrayList<>();
        for (int i = 0; i < playlists.size(); i++)
            playlistNames.add(playlists.get(i).getName());
        DialogUtils.showListDialog(context, context.getString(R.string.saved_playlist), context.getString(R.string.there_is_no_saved_playlist), playlistNames,
                new DialogUtils.ItemSelectedCallback() {
                    @Override
                    public void onItemSelected(int position) {
                        // The playlist id is cast to int because addToPlaylist takes an int.
                        addToPlaylist(context, songIds, (int) playlists.get(position).getId());
                    }
                }, new DialogUtils.CreateCallback() {
                    @Override
                    public void onCreate() {
                        showCreatePlaylistDialog(context, songIds);
                    }
                });
    }

    /**
     * Returns one Folder per distinct playlist name, sorted by name ascending. Each holds the
     * album-art URI of its first filtered member and the number of filtered members. A failed or
     * empty query yields an empty list.
     */
    public static ArrayList<Folder> getPlaylists(Context context) {
        ContentResolver resolver = context.getContentResolver();
        String playlistProjection[] = {
                MediaStore.Audio.Playlists._ID,// 0
                MediaStore.Audio.Playlists.NAME,// 1
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.NAME,
                MediaStore.Audio.Playlists.NAME,
        };
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, playlistProjection, null, null, MediaStore.Audio.Playlists.NAME + " ASC");
        ArrayList<Folder> playlists = new ArrayList<>();
        // A null cursor and an empty result both skip straight to returning the empty list.
        if (cursor != null && cursor.moveToFirst()) {
            int playlistIdIdx = cursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            int ipath = cursor.getColumnIndex(MediaStore.Audio.Playlists.NAME);
            int ifavorite = 0;
            while (true) {
                long id = cursor.getLong(playlistIdIdx);

                final String name = cursor.getString(ipath);
                String albumArt = null;
                String songCount = null;
                String[] cursor_cols = {
                        MediaStore.Audio.Media.ALBUM_ID,
                        MediaStore.Audio.Media.DATA
                };

                // Only members whose file path ends in .mp3, .wmv or .ogg are counted or used for
                // art.
                String where = MediaStore.Audio.Media.DATA + " LIKE ? or " + MediaStore.Audio.Media.DATA + " LIKE ? or " + MediaStore.Audio.Media.DATA + " LIKE ?";
                String[] wherePrams = {"%.mp3", "%.wmv", "%.ogg"};
                Cursor cur = resolver.query(MediaStore.Audio.Playlists.Members.getContentUri("external", id), cursor_cols, where, wherePrams, null);
                Log.d("ItemFragment", "cursor count : " + (cur == null ? 0 : cur.getCount()));
                // With no matching members, albumArt and songCount stay null; otherwise the first
                // row's album id is appended to the album-art content URI.
                if (cur != null && cur.moveToFirst()) {
                    try {
                        long albumId = cur.getLong(cur.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID));
                        Uri sArtworkUri = Uri.parse("content://media/external/audio/albumart");
                        Uri myURI = ContentUris.withAppendedId(sArtworkUri, albumId);
                        albumArt = myURI.toString();
                        // songCount is the number of filtered member rows as text, e.g. "4" for
                        // four matching files.
                        songCount = String.valueOf(cur.getCount());
                    } catch (Exception e) {
                        Log.e("ItemFragment", e.getMessage());
                    }
                }
                if (cur != null)
                    cur.close();

                // Deduplicates by name: rows arrive sorted by name, so the first playlist seen
                // with a name is kept and later ones with that name are dropped, ids included.
                if (playlists.size() == 0) {
                    playlists.add(new Folder(id, name, albumArt, songCount));
                } else {
                    if (!containsPlaylistName(playlists, name)) {
                        playlists.add(new Folder(id, name, albumArt, songCount));
                    }
                }
                if (!cursor.moveToNext())
                    break;
            }
            cursor.close();
        }
        return playlists;
    }

    /**
     * Exact, case-sensitive name match, scanning every playlist collected so far.
     */
    static boolean containsPlaylistName(ArrayList<Folder> playlists, String name) {
        for (Folder mPlaylist : playlists) {
            if (mPlaylist.getName().equals(name))
                return true;
        }
        return false;
    }

    /**
     * Adds the given song ids to the playlist and shows one of three toasts. Ids already present
     * are skipped. Every exception is caught and printed, so callers never see a failure.
     */
    public static void addToPlaylist(Context context, long[] ids, int playlistId) {

        try {
            ContentResolver resolver = context.getContentResolver();

            String[] projection = new String[] {
                    "count(*)"
            };
            Uri uri = MediaStore.Audio.Playlists.Members.getContentUri("external",
                    playlistId);
            int oldSize = ids.length;
            // Sizes before and after trimming tell whether any ids were skipped.
            long[] trim = PlaylistUtils.excludeExistingIds(uri,ids, resolver);
            int newSize = trim.length;
            ids = trim;
            // Every id was already present, so nothing is inserted.
            if (ids.length == 0) {
                Toast.makeText(context, R.string.not_added_, Toast.LENGTH_SHORT).show();
            } else {
                // The current member count is used as an offset in play_order. For example, with 3
                // existing members, the added songs get play_order 3, 4 and so on, in their order.
                Cursor cursor = resolver.query(uri, projection, null, null, null);
                cursor.moveToFirst();
                int nnn = cursor.getInt(0);
                cursor.close();
                ContentValues[] values = new ContentValues[ids.length];
                for (int i = 0; i < ids.length; i++) {
                    ContentValues cv = new ContentValues();
                    cv.put("play_order",
                            nnn + i);
                    cv.put("audio_id", (long) ids[i]);
                    values[i] = cv;
                }
                // bulkInsert writes all new member rows in one call.
                resolver.bulkInsert(uri, values);
                // Equal sizes mean nothing was skipped; if some ids were dropped as existing
                // members, a different toast is shown.
                if (oldSize == newSize)
                    Toast.makeText(context, R.string.added, Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(context, R.string.not_added, Toast.LENGTH_SHORT).show();
                PlayerState.muted = true;
                // Outside MusicActivity the context is cast to AppCompatActivity and finished with
                // its exit transition; a context of another kind makes the cast throw, and the
                // catch below swallows it.
                if(!(context instanceof MusicActivity)) {
                    AppCompatActivity someActivity = (AppCompatActivity) context;
                    {
                        someActivity.supportFinishAfterTransition();
                    }
                }
            }

        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
    }

    /**
     * Builds audio_id IN(?,?,...) with one placeholder per id and binds the ids as strings. For
     * ids {5, 7, 9} where 7 is already a member, the result is {5, 9}. If no id matches, the
     * original array itself is returned.
     */
    private static long[] excludeExistingIds(Uri uri, long[] songIds, ContentResolver resolver) {
        String where = "audio_id" + " IN(";
        String[] songIdsStr = new String[songIds.length];
        for (int i = 0; i < songIds.length; i++) {
            if (i == songIds.length - 1)
                where += "?)";
            else
                where += "?,";
            songIdsStr[i] = String.valueOf(songIds[i]);
        }
        Cursor cursor = resolver.query(uri, new String[]{"audio_id"}, where, songIdsStr, null);
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            ArrayList<Long> inputList = new ArrayList<>();
            for (long songId : songIds)
                inputList.add(songId);
            do {
                long id = cursor.getLong(cursor.getColumnIndex("audio_id"));
                // remove gets a boxed Long here, so it removes one element by value, not by index;
                // a duplicated input id loses one copy per matching row.
                if (inputList.contains(id))
                    inputList.remove(id);
            } while (cursor.moveToNext());
            cursor.close();
            long[] trimmedIds = new long[inputList.size()];
            for (int i = 0; i < inputList.size(); i++)
                trimmedIds[i] = inputList.get(i);
            return trimmedIds;
        }
        if (cursor != null)
            cursor.close();
        return songIds;
    }

    /**
     * Prompts for a name and creates the playlist with songIds; no cancel callback is passed, so
     * cancelling only closes the prompt.
     */
    public static void showCreatePlaylistDialog(final Context context, final long[] songIds) {
        DialogUtils.showEditTextDialog(context,context.getString(R.string.createplaylist),context.getString(R.string.playlist_name),
                new DialogUtils.TextEnteredCallback() {
                    @Override
                    public void onTextEntered(String textEntered) {
                        PlaylistUtils.createPlaylist(context, textEntered, songIds);
                    }
                }, null);
    }

    /**
     * Inserts a playlist row, reads its _id back, then adds the songs through addToPlaylist.
     * Because addToPlaylist catches its own exceptions, the success toast shows whenever the row
     * was created and read back.
     */
    public static void createPlaylist(Context context, String playlistName, long[] songIds) {

        try {
            ContentResolver resolver = context.getContentResolver();
            String[] projection = new String[]{
                    "count(*)"
            };
            Uri uri = MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI;
            ContentValues values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.NAME, playlistName);
            Uri newPlaylistUri = resolver.insert(uri, values);
            // The URI the provider returned for the new row is queried to get its numeric id.
            Cursor newCursor = resolver.query(newPlaylistUri, new String[]{MediaStore.Audio.Playlists._ID}, null, null, null);
            long id = 0;
            newCursor.moveToFirst();
            int index = newCursor.getColumnIndex(MediaStore.Audio.Playlists._ID);
            id = newCursor.getLong(index);
            newCursor.close();
            addToPlaylist(context, songIds, (int) id);
            Log.d("MainActivity", "newPlaylistUri:" + newPlaylistUri + " id : " + id);
            PlayerState.muted = true;
            Toast.makeText(context, "Playlist created successfully", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Log.e("SongsAndCats", e.getMessage());
            Toast.makeText(context, "Couldn't create playlist", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Builds one delete operation per song id against the playlist's members URI and applies them
     * as a single batch under the MediaStore authority; batch errors are only logged.
     */
    public static void removeFromPlaylist(ContentResolver contentResolver, long[] idsToDelete, int playlistId) {
        Log.v("PlaylistUtils",""+idsToDelete);
        Uri musicUri = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        ArrayList<ContentProviderOperation> operations = new ArrayList<>();
        for (long anIdsToDelete1 : idsToDelete)
            operations.add(ContentProviderOperation.newDelete(musicUri).withSelection("audio_id = ?", new String[]{String.valueOf(anIdsToDelete1)}).build());

        try {
            contentResolver.applyBatch(MediaStore.AUTHORITY, operations);
        } catch (RemoteException e) {
            Log.d("PlaylistUtils","removeFromPlaylist: "+e.getMessage());
        } catch (OperationApplicationException e) {
            Log.d("PlaylistUtils","removeFromPlaylist: "+e.getMessage());
        }
    }
}
