/*
 * Builds the normal-size home-screen widget, which shows title, artist and album, from static
 * player state and sends it to the widget host. updateWidgetViews takes the current song from
 * PlayerState's queue at its current index, reads shuffle and play state from the service
 * reference held by BasePlayerActivity, and attaches PendingIntents that deliver action strings to
 * MusicService. onUpdate runs it for each id it receives. Adding the first widget and removing the
 * last send foreground start and stop actions to that service.
 */
package com.zalsanex.musicplayer.x2player.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.zalsanex.musicplayer.x2player.IntentExtras;
import com.zalsanex.musicplayer.x2player.MainActivity;
import com.zalsanex.musicplayer.x2player.BasePlayerActivity;
import com.zalsanex.musicplayer.x2player.PlayerState;
import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.model.Song;
import com.zalsanex.musicplayer.x2player.service.MusicService;
import com.zalsanex.musicplayer.x2player.ui.FavouriteUtils;

public class Normal extends AppWidgetProvider {
    /**
     * Every call builds the whole RemoteViews anew, since updateAppWidget replaces the widget's
     * previous views; fields left unset show the layout defaults.
     */
    public static void updateWidgetViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        Log.d("Normal", "updateAppWidget: ");
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.normal);
        // The song fields are filled only when the queue exists, is non-empty and the index is
        // below its size; a queue of 5 with index 7 skips them and leaves the progress bar and
        // default texts, while the buttons are wired regardless.
        if (PlayerState.playlistQueue != null) {
            if (PlayerState.playlistQueue.size() != 0 && PlayerState.playlistQueue.size() > PlayerState.currentPosition) {
                views.setViewVisibility(R.id.progress_bar, View.GONE);
                Song song = PlayerState.playlistQueue.get(PlayerState.currentPosition);
                views.setTextViewText(R.id.title, song.getTitle());
                views.setImageViewUri(R.id.status_bar_album_art, Uri.parse(song.getAlbumArt()));
                // The heart shows filled when FavouriteUtils reports this song's id as a
                // favourite, outlined otherwise.
                if (FavouriteUtils.isFavourite(context, song.getId()))
                    views.setImageViewResource(R.id.status_bar_fav, R.drawable.ic_heart_fill);
                else
                    views.setImageViewResource(R.id.status_bar_fav, R.drawable.ic_heart);
                views.setTextViewText(R.id.status_bar_track_name, song.getTitle());
                views.setTextViewText(R.id.status_bar_artist_name, song.getArtist());
                views.setTextViewText(R.id.status_bar_album_name, song.getAlbum());
                Bitmap bitmap;
                try {
                    // If the content resolver load throws, a bundled track drawable is decoded;
                    // this bitmap is set after the URI on the same view, so it is what the view
                    // ends with.
                    bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), Uri.parse(song.getAlbumArt()));
                } catch (Exception e) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_track_);
                }
                views.setImageViewBitmap(R.id.status_bar_album_art, bitmap);


            }

        }
        // A null service reference shows shuffle as off, the same as a service that is not
        // shuffling.
        if (BasePlayerActivity.musicService != null && BasePlayerActivity.musicService.isShuffling()) {
            views.setImageViewResource(R.id.status_bar_shuf, R.drawable.ic_shuffle);

        } else {
            views.setImageViewResource(R.id.status_bar_shuf, R.drawable.ic_shuffle_off);
        }
        Intent main_intent = new Intent(context, MainActivity.class);
        main_intent.putExtra(IntentExtras.TAB, 2);
        main_intent.setAction("com.example.sample.musico.action.main");
        // NEW_TASK with CLEAR_TASK clears any existing task for MainActivity before launching it
        // with tab extra 2.
        main_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.content_intent, PendingIntent.getActivity(context, 0, main_intent, 0));

        Intent prev_intent = new Intent(context, MusicService.class);
        prev_intent.setAction("com.example.sample.musico.action.prev");
        // Request code 0 is reused for all five service PendingIntents; they remain separate
        // because each carries a different action, which intent matching compares.
        PendingIntent prev_pIntent = PendingIntent.getService(context, 0,
                prev_intent, 0);

        Intent play_intent = new Intent(context, MusicService.class);
        play_intent.setAction("com.example.sample.musico.action.play");
        PendingIntent play_pIntent = PendingIntent.getService(context, 0,
                play_intent, 0);

        Intent next_intent = new Intent(context, MusicService.class);
        next_intent.setAction("com.example.sample.musico.action.next");
        PendingIntent next_pIntent = PendingIntent.getService(context, 0,
                next_intent, 0);

        Intent fav_intent = new Intent(context, MusicService.class);
        fav_intent.setAction("com.example.sample.musico.action.fav_action");
        PendingIntent fav_pIntent = PendingIntent.getService(context, 0,
                fav_intent, 0);

        Intent shuf_intent = new Intent(context, MusicService.class);
        shuf_intent.setAction("com.example.sample.musico.action.shuf_action");
        PendingIntent shuf_pIntent = PendingIntent.getService(context, 0,
                shuf_intent, 0);
        views.setOnClickPendingIntent(R.id.status_bar_fav, fav_pIntent);
        views.setOnClickPendingIntent(R.id.status_bar_shuf, shuf_pIntent);
        views.setOnClickPendingIntent(R.id.status_bar_play, play_pIntent);
        views.setOnClickPendingIntent(R.id.status_bar_next, next_pIntent);
        views.setOnClickPendingIntent(R.id.status_bar_prev, prev_pIntent);


        // Only state code 2 from the service gives the pause icon; any other code, or no service
        // reference, gives play.
        if (BasePlayerActivity.musicService != null && BasePlayerActivity.musicService.getCurrentState() == 2)
            views.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_pause);
        else
            views.setImageViewResource(R.id.status_bar_play, R.drawable.apollo_holo_dark_play);


        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Each widget id receives its own RemoteViews built from the same shared state.
        for (int appWidgetId : appWidgetIds) {
            updateWidgetViews(context, appWidgetManager, appWidgetId);
        }
    }

    @Override
    public void onEnabled(Context context) {
        // Called when the first instance of this provider is placed; it sends the start-foreground
        // action to MusicService.
        Log.d("Normal", "onEnabled: ");
        Intent serviceIntent = new Intent(context, MusicService.class);
        serviceIntent.setAction("com.example.sample.musico.action.startforeground");
        context.startService(serviceIntent);
    }

    @Override
    public void onDisabled(Context context) {
        // Called when the last instance is removed; the stop-foreground action also goes through
        // startService, so the service gets it as a start command.
        Intent serviceIntent = new Intent(context, MusicService.class);
        serviceIntent.setAction("com.example.sample.musico.action.stopforeground");
        context.startService(serviceIntent);
    }
}
