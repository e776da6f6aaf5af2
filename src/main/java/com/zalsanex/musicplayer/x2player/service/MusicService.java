/*
 * Drives music playback from one long-lived service that notification buttons, widgets, headset
 * keys, a floating window and activities all call into. A play request moves currentPosition in
 * PlayerState, playSong asks for audio focus and hands a track URI to the CrossfadePlayer, and
 * onPrepared then starts audio, broadcasts the change, refreshes widgets, fills the session
 * metadata and calls the session's play control. That control's callback posts the notification
 * and redraws the floating window. Pause, stop and skip follow the same pattern: the service acts
 * on the player first and then tells the media session, whose callbacks only mirror the state into
 * the session and the notification. onCreate must run before the other methods, because almost
 * every path uses the media session and player it creates; showChatHead also needs the manager
 * that the first onStartCommand builds.
 */
package com.zalsanex.musicplayer.x2player.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.audiofx.BassBoost;
import android.media.audiofx.Equalizer;
import android.media.audiofx.Virtualizer;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserServiceCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaButtonReceiver;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.support.v7.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Target;
import com.squareup.picasso.Picasso;
import com.zalsanex.musicplayer.x2player.BasePlayerActivity;
import com.zalsanex.musicplayer.x2player.CrossfadePlayer;
import com.zalsanex.musicplayer.x2player.IntentExtras;
import com.zalsanex.musicplayer.x2player.MainActivity;
import com.zalsanex.musicplayer.x2player.PlayerState;
import com.zalsanex.musicplayer.x2player.R;
import com.zalsanex.musicplayer.x2player.database.MostPlayedMediaDbHelper;
import com.zalsanex.musicplayer.x2player.database.MyFavouriteMediaDbHelper;
import com.zalsanex.musicplayer.x2player.model.Song;
import com.zalsanex.musicplayer.x2player.ui.EqualizerUtils;
import com.zalsanex.musicplayer.x2player.ui.FavouriteUtils;
import com.zalsanex.musicplayer.x2player.ui.SongListUtils;
import com.zalsanex.musicplayer.x2player.widget.Large;
import com.zalsanex.musicplayer.x2player.widget.Normal;
import com.zalsanex.musicplayer.x2player.widget.Small;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Playback service: owns the CrossfadePlayer, the media session and its notification, widget
 * refreshes, the floating chat-head player, audio effects and play-count records. The queue and
 * current position live in the static PlayerState, so most methods read and write shared state.
 * BasePlayerActivity.playbackState holds the player state code: 1 idle or reset, 2 playing, 4 paused;
 * other values are set briefly during prepare and release.
 */
public class MusicService extends MediaBrowserServiceCompat implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener, jp.a.a.a.a.b_2 {

    /**
     * Log tag for the lifecycle and playback methods; logTag below holds the same text and is used
     * by the floating-window touch handlers.
     */
    private final String serviceTag        = "MusicService";
    private final String logTag            = "MusicService";

    //media player
    private CrossfadePlayer audioPlayer;
    //binder
    private final IBinder binder = new LocalBinder();

    /**
     * Set only through setCdtRunning, which also refreshes the notification.
     */
    private boolean cdtRunning = false;

    //title of current song
    private String currentTitle = "";
    //shuffle flag
    private boolean shuffleOn = false;
    private Random random;

    //media session
    private MediaSessionCompat mediaSession;
    /**
     * Preferences file "my-default-pref", which holds the theme colour, the last song id under
     * a_id and the equalizer, bass, virtualizer, volume and balance levels. The floating_view,
     * allow_headset_control and play_headset switches are read from the default shared preferences
     * instead, so a new key must go to the store its readers use.
     */
    public SharedPreferences prefs;
    /**
     * True from onPrepared until stopPlayer or releasePlayer clears it. go() resumes with start()
     * only while this is true; otherwise it falls back to playSong, which opens the track again
     * from its beginning.
     */
    private boolean prepared = false;
    /**
     * playSong refreshes the notification only while this is false. Every assignment shown sets it
     * to false.
     */
    private boolean foregroundStopped = false;
    /**
     * Start id of the latest onStartCommand call, kept as received.
     */
    private int startId;
    private TelephonyManager telephonyManager;
    public AudioManager audioManager;
    /**
     * Set when a ringing call paused playback. On return to idle it is cleared only after
     * resuming, and only if the player is still paused (code 4), so a track the user stopped
     * during the call stays stopped.
     */
    private boolean pausedByCall=false;
    /**
     * Chooses between the queue list and the play controls in the expanded floating view.
     * refreshExpandedView applies it again, so the choice survives refreshes and later expansions.
     */
    private boolean showingList=false;

    /**
     * Music stream volume saved when focus loss allows ducking. 0 means there is nothing to
     * restore when focus comes back.
     */
    private int savedVolume;

    /**
     * Channel levels read in setupEqualizer. -1 means not set; when both are set they are passed
     * to the player's setVolume in the order rBalance, lBalance.
     */
    public float rBalance,lBalance;
    /**
     * Drag and resize bookkeeping for the expanded window. downX/downY hold the raw point where a
     * header press began, resizeX/resizeY the last raw point seen by the resize handle, and
     * prevX/prevY a copy of the drag point taken when a resize starts.
     */
    int downX,downY,prevX,prevY,resizeX,resizeY;
    /**
     * Window parameters shared by the expanded view. getChatHeadParams builds them lazily and
     * collapse sets them to null, so the next expansion gets fresh parameters that carry the saved
     * size.
     */
    WindowManager.LayoutParams layoutParams;

    /**
     * Opened in onCreate and used by recordPlay each time a track is prepared.
     */
    MostPlayedMediaDbHelper mostPlayedDb;
    /**
     * Used by the widget's fav_action path in onStartCommand.
     */
    private MyFavouriteMediaDbHelper favoritesDb;
    /**
     * Collapsed floating icon. It is inflated again on every showChatHead(true) call, and
     * onPrepared swaps its image whenever it is non-null.
     */
    private ImageView chatHead;
    /**
     * Non-null only while the expanded window is shown; refreshExpandedView does nothing while it
     * is null.
     */
    private View expandedView;
    /**
     * These three effects are created in setupEqualizer on the current player's audio session and
     * released in onDestroy.
     */
    public Equalizer equalizer;
    public BassBoost bassBoost;
    public Virtualizer virtualizer;
    /**
     * Created once in the first onStartCommand call. showChatHead dereferences it, so that command
     * must have arrived before the floating view is shown.
     */
    private jp.a.a.a.a.c chatHeadManager;
    /**
     * Built together with the manager. Field b gets 16 scaled by screen density and field a gets
     * 1.
     */
    private jp.a.a.a.a.c.a_2 chatHeadConfig;
    /**
     * Last window position, copied from getChatHeadParams before the floating views are taken
     * down.
     */
    private float chatHeadX;
    private float chatHeadY;

    /**
     * Registered in onCreate for the "ACTION_TIMER" broadcast and unregistered in onDestroy.
     */
    private TimerReceiver timerReceiver;
    public MusicService(){
    }
    /**
     * Refuses when no song exists at currentPosition. For example, with 3 songs queued and
     * position 3, it shows a toast and leaves the flag and the notification unchanged.
     */
    public void setCdtRunning(boolean cdtRunning) {

        if(PlayerState.playlistQueue.size()<=PlayerState.currentPosition){
            Toast.makeText(this,"No song available in current list",Toast.LENGTH_SHORT).show();
        }else {
            this.cdtRunning = cdtRunning;
            updateNotification("setCDTRunning");
        }
    }
    public boolean isShuffling(){
        return this.shuffleOn;
    }

    /**
     * Debounce for next and previous. Each skip cancels the pending timer and starts a new 500 ms
     * one, so only the last skip in a quick burst calls playSong. Three fast next presses move the
     * position by 3 but open only one track.
     */
    private CountDownTimer skipTimer;

    /**
     * One update broadcast per widget provider class, so each widget size redraws from the current
     * PlayerState.
     */
    private void updateWidgets() {

        updateWidget(Small.class);
        updateWidget(Normal.class);
        updateWidget(Large.class);
    }

    /**
     * Sends an explicit update intent to the given provider carrying the ids of all its placed
     * instances. When no instance is placed, the array is empty.
     */
    private void updateWidget(Class classType) {
        Intent intent = new Intent(this, classType);

        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);

        // Ids are looked up by component for the class passed in, so each provider only gets its
        // own instances.
        int[] ids = AppWidgetManager.getInstance(getApplication()).getAppWidgetIds(new ComponentName(getApplication(), classType));

        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);

        sendBroadcast(intent);
    }

    /**
     * Shows a toast, stores false under floating_view in the default preferences, and keeps the
     * window position from the shared parameters.
     */
    @Override
    public void b() {
        Toast.makeText(this,"floating finished",Toast.LENGTH_SHORT).show();

        PreferenceManager.getDefaultSharedPreferences(this.getBaseContext()).edit().putBoolean("floating_view",false).apply();
        chatHeadX = getChatHeadParams().x;
        chatHeadY = getChatHeadParams().y;
    }

    @Override
    public void a(boolean isClosed, int remainingChatCount, int removedPos) {

    }

    /**
     * With true, inflates a new chat head showing the current song's art and hands it with
     * chatHeadConfig to chatHeadManager.a. Its click builds the expanded window with its drag,
     * resize, list and transport listeners. With false, saves the position and calls
     * chatHeadManager.b(). The queue must hold a song at currentPosition, or the art lookup
     * throws.
     */
    public void showChatHead(boolean show) {
        if(show){
            final LayoutInflater inflater = LayoutInflater.from(this);
            chatHead = (ImageView)inflater.inflate(R.layout.widget_chathead, null, false);
            SongListUtils.showAlbumArt(this,PlayerState.playlistQueue.get(PlayerState.currentPosition),chatHead);
            chatHead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Exceptions from saving the position and from b() are only printed, so
                    // expanding continues.
                    try {
                        chatHeadX = getChatHeadParams().x;
                        chatHeadY = getChatHeadParams().y;

                        chatHeadManager.b();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    // The WindowManager returned by c() is captured so the listeners below can
                    // update and remove the expanded view.
                    final WindowManager windowManager = chatHeadManager.c();
                    expandedView = inflater.inflate(R.layout.floating_view_expanded, null, false);

                    // theme_color stores a colour resource id, defaulting to colorPrimary, and is
                    // resolved through ContextCompat.
                    expandedView.findViewById(R.id.rl_1).setBackgroundColor(ContextCompat.getColor(getBaseContext(),prefs.getInt("theme_color",R.color.colorPrimary)));
                    // Resize handle. A press records the raw pointer. Each move changes width and
                    // height by the pointer delta, checks each axis against its minimum on its
                    // own, saves the size for later expansions and applies it at once.
                    expandedView.findViewById(R.id.img_resize).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            WindowManager.LayoutParams params = getChatHeadParams();
                            switch (event.getActionMasked()){
                                case MotionEvent.ACTION_DOWN:
                                    Log.d(logTag,"onTouchDown: X: "+event.getX()+" Y: "+event.getY());
                                    resizeX = (int)event.getRawX();
                                    resizeY = (int)event.getRawY();
                                    prevX = touchX;
                                    prevY=touchY;
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    int dx = (int)event.getRawX()-resizeX;
                                    int dy = (int)event.getRawY()-resizeY;
                                    // The move is refused only when both axes would fall below
                                    // their minimums. resizeX/resizeY are then left alone, so the
                                    // next delta is still measured from the last accepted point.
                                    // Width 420 with dx -30 gives 390 and height 520 with dy -30
                                    // gives 490, so this returns false.
                                    if(params.width+dx< minWidth&&params.height+dy<minHeight){
                                        return false;
                                    }
                                    resizeX = (int)event.getRawX();
                                    resizeY = (int)event.getRawY();

                                    // Strict comparison: a move that lands exactly on the minimum
                                    // is dropped. Width 420 with dx -20 gives 400, which is not
                                    // above 400, so the width stays 420.
                                    if(params.width+dx>minWidth) {
                                        params.width += dx;
                                    }
                                    if(params.height+dy>minHeight) {
                                        params.height += dy;
                                    }
                                    // Saved so getChatHeadParams can rebuild the window at this
                                    // size after a collapse.
                                    savedWidth = params.width;
                                    savedHeight = params.height;
                                    windowManager.updateViewLayout(expandedView,params);

                                    break;
                            }
                            return true;
                        }
                    });
                    // Opens MainActivity on tab 2 in a new, cleared task. FLAG_ACTIVITY_NEW_TASK
                    // is required when starting an activity from a service context.
                    expandedView.findViewById(R.id.ll_head).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(MusicService.this, MainActivity.class);
                            intent.putExtra(IntentExtras.TAB,2);
                            intent.setAction("com.example.appdev.musico.action.main");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                        }
                    });
                    // Header drag. The press stores the raw start point. Moves shift the window by
                    // the pointer delta while one finger is down. A move whose total distance is
                    // under 2 pixels on both axes returns false so the press can still count as a
                    // click.
                    expandedView.findViewById(R.id.ll_head).setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View v, MotionEvent event) {

                            WindowManager.LayoutParams params = getChatHeadParams();
                            // Totals are computed before the switch updates touchX/touchY, so they
                            // measure movement up to the previous event. On the first move after a
                            // press they are still 0, so that move always takes the no-drag branch
                            // below.
                            int totDx = touchX-downX;
                            int totDy = touchY-downY;
                            switch (event.getActionMasked()){
                                case MotionEvent.ACTION_DOWN:
                                    Log.d(logTag,"onTouchDown: X: "+event.getX()+" Y: "+event.getY());
                                    touchX = (int)event.getRawX();
                                    touchY = (int)event.getRawY();
                                    downX = touchX;
                                    downY = touchY;
                                    break;
                                case MotionEvent.ACTION_UP:
                                    Log.d(logTag,"onTouchUp: X: "+event.getX()+" Y: "+event.getY());
                                    break;
                                case MotionEvent.ACTION_MOVE:
                                    int dx = (int)event.getRawX()-touchX;
                                    int dy = (int)event.getRawY()-touchY;
                                    touchX = (int)event.getRawX();
                                    touchY = (int)event.getRawY();
                                    //too small a movement since touch down counts as a click
                                    if(Math.abs(totDx)<2&&Math.abs(totDy)<2){
                                        draggable = false;
                                        return false;
                                    }
                                    // Only single-finger moves drag. Other pointer counts leave
                                    // the window in place and return false.
                                    if(event.getPointerCount()==1){
                                        params.x+=dx;
                                        params.y+=dy;
                                        draggable=true;
                                        windowManager.updateViewLayout(expandedView,params);
                                    }else {
                                        draggable=false;

                                    }

                                    break;
                            }
                            return draggable;
                        }
                    });
                    // The list reads PlayerState.playlistQueue directly through PlaylistAdapter.
                    ListView listView = (ListView) expandedView.findViewById(R.id.list_view);
                    listView.setAdapter(new PlaylistAdapter());
                    // Fills art, labels, play icon and the list or controls before the view is
                    // added below.
                    refreshExpandedView();
                    // Flips showingList and swaps the list and controls along with the toggle
                    // icon; refreshExpandedView repeats the same choice later.
                    expandedView.findViewById(R.id.img_show_list).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showingList = !showingList;
                            if(showingList){
                                expandedView.findViewById(R.id.list_view).setVisibility(View.VISIBLE);
                                expandedView.findViewById(R.id.play_controls).setVisibility(View.GONE);
                                ((ImageView)expandedView.findViewById(R.id.img_show_list)).setImageResource(R.drawable.ic_play_arrow_white_24dp);
                            }else {
                                expandedView.findViewById(R.id.list_view).setVisibility(View.GONE);
                                expandedView.findViewById(R.id.play_controls).setVisibility(View.VISIBLE);
                                ((ImageView)expandedView.findViewById(R.id.img_show_list)).setImageResource(R.drawable.ic_queue_music_white_24dp);
                            }
                        }
                    });
                    // Labels are written from the song at currentPosition before playPrevious
                    // moves it. The new song's labels come later, when onPrepared triggers the
                    // session's onPlay, which calls refreshExpandedView.
                    expandedView.findViewById(R.id.status_bar_prev).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((TextView) expandedView.findViewById(R.id.status_bar_track_name)).setText(PlayerState.playlistQueue.get(PlayerState.currentPosition).getTitle());
                            ((TextView) expandedView.findViewById(R.id.status_bar_artist_name)).setText(PlayerState.playlistQueue.get(PlayerState.currentPosition).getArtist());
                            playPrevious();
                        }
                    });
                    expandedView.findViewById(R.id.status_bar_next).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ((TextView) expandedView.findViewById(R.id.status_bar_track_name)).setText(PlayerState.playlistQueue.get(PlayerState.currentPosition).getTitle());
                            ((TextView) expandedView.findViewById(R.id.status_bar_artist_name)).setText(PlayerState.playlistQueue.get(PlayerState.currentPosition).getArtist());
                            playNext(false);
                        }
                    });
                    // Uses the media session's recorded state, not the player's isPlaying, to
                    // choose between pause and resume.
                    expandedView.findViewById(R.id.status_bar_play).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING)
                                pausePlayer();
                            else
                                go();
                        }
                    });
                    // A tapped row becomes the current position and plays at once through
                    // playSong, without the 500 ms debounce that next and previous use.
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            Toast.makeText(MusicService.this,"clicked position : "+position,Toast.LENGTH_SHORT).show();
                            ((TextView) expandedView.findViewById(R.id.status_bar_track_name)).setText(PlayerState.playlistQueue.get(position).getTitle());
                            ((TextView) expandedView.findViewById(R.id.status_bar_artist_name)).setText(PlayerState.playlistQueue.get(position).getArtist());
                            PlayerState.currentPosition = position;
                            playSong();
                        }
                    });
                    // Removes the expanded view, clears the shared parameters so the next
                    // expansion rebuilds them from the saved size, and detaches the chat head from
                    // any old parent before handing it back to the manager. A view that still has
                    // a parent cannot be added to another window.
                    expandedView.findViewById(R.id.collapse).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            chatHeadManager.c().removeViewImmediate(expandedView);
                            expandedView = null;
                            layoutParams=null;
                            try {
                                if(chatHead.getParent()!=null) {
                                    ((ViewGroup) chatHead.getParent()).removeAllViews();
                                }
                                chatHeadManager.a(chatHead, chatHeadConfig);
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });

                    // Uses getChatHeadParams, so after a collapse this call builds new parameters
                    // centred at the top.
                    windowManager.addView(expandedView, getChatHeadParams());
                }
            });
            // The new chat head and its click listener go to the manager with the config built in
            // onStartCommand.
            chatHeadManager.a(chatHead, chatHeadConfig);

        }else{
            // Keeps the current window position before calling b().
            chatHeadX = getChatHeadParams().x;
            chatHeadY = getChatHeadParams().y;
            chatHeadManager.b();
        }
    }
    /**
     * Pixel floors for resizing, and the default size when no size has been saved.
     */
    int minWidth = 400;
    int minHeight = 500;
    /**
     * -1 in either value means no size has been saved yet.
     */
    int savedWidth=-1,savedHeight=-1;
    /**
     * Returns the one shared parameter object, creating it when null. Drags and resizes mutate
     * this same object, so those changes carry into the window it was added with. It is a
     * non-focusable, translucent system alert window with CENTER|TOP gravity, so x offsets count
     * from the horizontal centre.
     */
    private WindowManager.LayoutParams getChatHeadParams() {
        WindowManager.LayoutParams params;
        if(layoutParams!=null){
            params = layoutParams;
        }else{
            layoutParams = new WindowManager.LayoutParams();
            layoutParams.format = PixelFormat.TRANSLUCENT;
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
            layoutParams.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
            layoutParams.gravity = Gravity.CENTER|Gravity.TOP;
            // Both values must be saved before the saved size is used; otherwise the minimum size
            // applies.
            if(savedWidth!=-1&&savedHeight!=-1){
               layoutParams.width = savedWidth;
               layoutParams.height = savedHeight;
            }else {
                layoutParams.width = minWidth;
                layoutParams.height = minHeight;
            }
            params = layoutParams;

        }
        return params;
    }
    /**
     * Last raw pointer position seen by the header drag handler.
     */
    int touchX,touchY;
    /**
     * Result of the last header move. It is also returned for press and release events, so whether
     * those events reach the header's click handling depends on the previous move.
     */
    boolean draggable=true;
    boolean resizable=true;
    /**
     * Redraws the expanded window from PlayerState and the session state. It returns at once while
     * the window is collapsed, and otherwise needs a song at currentPosition.
     */
    private void refreshExpandedView() {
        if(expandedView==null)
            return;
        SongListUtils.showAlbumArt(this,PlayerState.playlistQueue.get(PlayerState.currentPosition),(ImageView)expandedView.findViewById(R.id.album_art));
        ((TextView) expandedView.findViewById(R.id.status_bar_track_name)).setText(PlayerState.playlistQueue.get(PlayerState.currentPosition).getTitle());
        ((TextView) expandedView.findViewById(R.id.status_bar_artist_name)).setText(PlayerState.playlistQueue.get(PlayerState.currentPosition).getArtist());

        // The play/pause icon follows the session's playback state, which the session callbacks
        // set.
        if (mediaSession.getController().getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING)
            ((ImageView)expandedView.findViewById(R.id.status_bar_play)).setImageResource(R.drawable.ic_pause_white_24dp);
        else
            ((ImageView)expandedView.findViewById(R.id.status_bar_play)).setImageResource(R.drawable.ic_play_arrow_white_24dp);

        // The adapter is rebuilt only when its count differs from the queue size.
        if(    ((ListView) expandedView.findViewById(R.id.list_view)).getAdapter()!=null&&((ListView) expandedView.findViewById(R.id.list_view)).getAdapter().getCount()!=PlayerState.playlistQueue.size()) {
            ((ListView) expandedView.findViewById(R.id.list_view)).setAdapter(new PlaylistAdapter());
        }
        // Reapplies the list or controls choice, so a view created again keeps the user's last
        // toggle.
        if(showingList){
            expandedView.findViewById(R.id.list_view).setVisibility(View.VISIBLE);
            expandedView.findViewById(R.id.play_controls).setVisibility(View.GONE);
            ((ImageView)expandedView.findViewById(R.id.img_show_list)).setImageResource(R.drawable.ic_play_arrow_white_24dp);
        }else {
            expandedView.findViewById(R.id.list_view).setVisibility(View.GONE);
            expandedView.findViewById(R.id.play_controls).setVisibility(View.VISIBLE);
            ((ImageView)expandedView.findViewById(R.id.img_show_list)).setImageResource(R.drawable.ic_queue_music_white_24dp);
        }
    }

    /**
     * Rows are drawn straight from the shared queue by position, with title and artist in each
     * row. getCount follows the queue's current size.
     */
    private class PlaylistAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return PlayerState.playlistQueue.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when the list supplies one and inflates a new row otherwise.
            if (convertView == null)
                convertView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_app_widget, parent, false);
            Song s = PlayerState.playlistQueue.get(position);
            ((TextView) convertView.findViewById(R.id.litem1)).setText(s.getTitle());
            ((TextView) convertView.findViewById(R.id.litem2)).setText(s.getArtist());
            return convertView;
        }
    }

    /**
     * Publishes the current song to the media session. It returns without a change when no song
     * exists at currentPosition. The duration is parsed from the song's string; a value that is
     * not a number leaves 0. Without album art, loadAlbumArt then fetches the image from the icon
     * URI and sets it afterwards.
     */
    public void updateMetadata() {
        long duration=0;
        // For an empty queue, position 0 is at least size 0, so nothing is published.
        if(PlayerState.playlistQueue.size()<=PlayerState.currentPosition) return;
        Song s = PlayerState.playlistQueue.get(PlayerState.currentPosition);
        try {
            duration = Long.parseLong(s.getDuration());
        }catch (Exception e)
        {
            e.printStackTrace();
        }

        MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder();
        builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, s.getTitle());
        builder.putString(MediaMetadataCompat.METADATA_KEY_ALBUM, s.getAlbum());
        builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, s.getArtist());
        builder.putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON_URI, s.getAlbumArtUri());
        builder.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, duration);
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, s.getPath());
        builder.putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID,String.valueOf(s.getId()));
        // When the song already has art, its bitmap fills both the album-art and display-icon
        // keys.
        if(s.getAlbumArt()!=null) {
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART,s.getBitmap());
            builder.putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,s.getBitmap());
        }

        mediaSession.setMetadata(builder.build());
        // Runs after setMetadata because loadAlbumArt reads the icon URI from the session's
        // current metadata.
        if(s.getAlbumArt()==null) {
            loadAlbumArt();
        }
        Log.d(serviceTag,"updateMetadata: ");
    }
    /**
     * Fetches the icon only when the session metadata has an icon URI but no icon bitmap. On
     * success the loaded bitmap, and on failure the launcher icon, is merged into a copy of the
     * session's current metadata, and the notification is rebuilt so it shows the image.
     */
    private void loadAlbumArt() {
        MediaDescriptionCompat description = mediaSession.getController().getMetadata().getDescription();
        if (description != null && description.getIconBitmap() == null && description.getIconUri() != null) {
            String iconUriString = description.getIconUri().toString();
            Picasso.with(this)
                    .load(iconUriString)
                    .into(new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                            // Starts from the session's metadata at callback time, so the other
                            // keys are kept and only the two art keys are replaced.
                            MediaMetadataCompat metaData = new MediaMetadataCompat.Builder(mediaSession.getController().getMetadata())
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, bitmap)
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,bitmap)
                                    .build();
                            mediaSession.setMetadata(metaData);
                            updateNotification("updateMetadata");
                        }

                        @Override
                        public void onBitmapFailed(Drawable errorDrawable) {
                            // The launcher icon stands in so the notification still gets a large
                            // image.
                            Bitmap b =  BitmapFactory.decodeResource(getResources(),R.mipmap.ic_launcher);
                            MediaMetadataCompat metaData = new MediaMetadataCompat.Builder(mediaSession.getController().getMetadata())
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_ALBUM_ART, b)
                                    .putBitmap(MediaMetadataCompat.METADATA_KEY_DISPLAY_ICON,b)
                                    .build();
                            mediaSession.setMetadata(metaData);
                            updateNotification("updateMetadata");
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {

                        }
                    });
        }
    }

    /**
     * Publishes this instance through BasePlayerActivity.musicService, loads preferences,
     * registers the timer and headset receivers, creates the player, and then sets up the session
     * with its callbacks and token and opens the two databases. telephonyManager is assigned
     * before initMusicPlayer so the new player can start listening for calls.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        // Other classes read this static field to reach the running service.
        BasePlayerActivity.musicService = this;
        prefs = getSharedPreferences("my-default-pref", MODE_PRIVATE);
        audioManager = (AudioManager)getBaseContext().getSystemService(Context.AUDIO_SERVICE);
        if(timerReceiver==null)
            timerReceiver = new TimerReceiver();
        registerReceiver(timerReceiver, new IntentFilter("ACTION_TIMER"));
        // initMusicPlayer below starts listening for calls.
        telephonyManager = (TelephonyManager)getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
        IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // One receiver handles both plugging and noisy output. HEADSET_PLUG is sticky, so the
        // current plug state arrives right after registration; HeadsetReceiver ignores it through
        // isInitialStickyBroadcast.
        registerReceiver(headsetReceiver, filter);

        Log.d(serviceTag,"onCreate");
        random = new Random();
        initMusicPlayer();

        mediaSession = new MediaSessionCompat(getBaseContext(), serviceTag);
        mediaSession.setMediaButtonReceiver(null);
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS |
                MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        // The initial state lists the supported actions and sets no playback state.
        PlaybackStateCompat.Builder builder = new PlaybackStateCompat.Builder()
                .setActions(PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_SKIP_TO_NEXT
                        | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS);

        mediaSession.setPlaybackState(builder.build());
        mediaSession.setActive(true);
        // These callbacks do not drive the player. The service's own methods change playback and
        // then call the transport controls, and each callback only records the new state,
        // refreshes the notification and redraws the floating window.
        mediaSession.setCallback(new MediaSessionCompat.Callback() {
            @Override
            public void onPlay() {
                super.onPlay();
                Log.e("MediaBrowser", "onPlay");
                // Position -1 and speed 1. This builder sets no action flags, so the state
                // published here carries none.
                mediaSession.setPlaybackState(
                        new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PLAYING, -1, 1).build()
                );
                updateNotification("onPlay");
                refreshExpandedView();

            }

            @Override
            public void onPause() {
                super.onPause();
                Log.e("MediaBrowser", "onPause");
                mediaSession.setPlaybackState(
                        new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_PAUSED, -1, 1).build()
                );
                updateNotification("onPause");
                // The notification is rebuilt first, then the service leaves the foreground with
                // false, which keeps the notification shown.
                stopForeground(false);
                refreshExpandedView();
            }

            // Only records a transitional state and refreshes the notification. The player is not
            // touched here.
            @Override
            public void onSkipToNext() {
                super.onSkipToNext();
                Log.e("MediaBrowser", "onSkipToNext");
                mediaSession.setPlaybackState(
                        new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_SKIPPING_TO_NEXT, -1, 1).build()
                );
                updateNotification("onSkipToNext");
            }

            // Reached when playPrevious calls skipToPrevious. The actual track change waits for
            // that method's debounce timer.
            @Override
            public void onSkipToPrevious() {
                super.onSkipToPrevious();
                Log.e("MediaBrowser", "onSkipToPrevious");
                mediaSession.setPlaybackState(
                        new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_SKIPPING_TO_PREVIOUS, -1, 1).build()
                );
                updateNotification("onSkipToPrevious");
            }

            @Override
            public void onFastForward() {
                super.onFastForward();
                Log.e("MediaBrowser", "onFastForward");
            }

            @Override
            public void onRewind() {
                super.onRewind();
                Log.e("MediaBrowser", "onRewind");

            }

            // Records STOPPED and removes the notification by leaving the foreground with true.
            // stopPlayer reaches this through the transport controls.
            @Override
            public void onStop() {
                super.onStop();
                Log.e("MediaBrowser", "onStop");
                mediaSession.setPlaybackState(
                        new PlaybackStateCompat.Builder().setState(PlaybackStateCompat.STATE_STOPPED, -1, 1).build()
                );
                stopForeground(true);
                refreshExpandedView();
            }

            @Override
            public void onSeekTo(long pos) {
                super.onSeekTo(pos);
            }

            // While allow_headset_control is off (the default), returns false and does nothing
            // else. While it is on, a button release toggles pause or resume, and a second release
            // inside the 500 ms timer skips to the next song. The event is then passed to the
            // superclass handler, whose result is returned.
            @Override
            public boolean onMediaButtonEvent(Intent intent) {
                boolean handled = false;
                if(!PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getBoolean("allow_headset_control",false)){
                    Log.d("MediaBrowser", "onMediaButtonEvent: headset controls are disabled");
                    handled=false;
                }else {
                    KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
                    Log.d("MediaBrowser", "onMediaButtonEvent: "+ke.getAction());
                    if (ke.getAction() == KeyEvent.ACTION_UP) {
                        //a second press within the timer window skips to the next song
                        if(!buttonHandled) {
                            // The timer's ticks, the first about when it starts and then every 200
                            // ms, keep buttonHandled true, and onFinish clears it. For example, a
                            // release at 0 ms pauses and a release at 300 ms finds the flag set
                            // and skips.
                            new CountDownTimer(500, 200) {
                                @Override
                                public void onTick(long l) {
                                    buttonHandled = true;
                                }

                                @Override
                                public void onFinish() {
                                    buttonHandled = false;
                                    Log.d("Media", "onFinish: ");
                                }
                            }.start();

                            // A paused player (code 4) resumes. Idle or any other code leaves
                            // playback alone.
                            if(isPlaying()){
                                pausePlayer();
                            }
                            else if(BasePlayerActivity.playbackState==4){
                                go();
                            }
                        }else{
                            // keyD is broadcast after the skip, as in onStartCommand's media-next
                            // path.
                            playNext(false);
                            sendBroadcast(new Intent(PlayerState.keyD));

                        }
                    }
                    handled = super.onMediaButtonEvent(intent);
                }

                return handled;
            }
        });
        // Exposes the session to clients of the browser service. onGetRoot still decides whether a
        // browser connection is accepted.
        setSessionToken(mediaSession.getSessionToken());
        // Both helpers are created after the session; recordPlay and the favourite action use
        // them.
        mostPlayedDb = new MostPlayedMediaDbHelper(getBaseContext());
        favoritesDb = new MyFavouriteMediaDbHelper(getBaseContext());


    }
    /**
     * True while the double-press timer runs.
     */
    private boolean buttonHandled=false;

    /**
     * Created with the service so onCreate can register it and onDestroy can unregister the same
     * instance.
     */
    private HeadsetReceiver headsetReceiver = new HeadsetReceiver();
    private int queueState = 0;

    /**
     * Handles commands from the notification, widgets and media keys. A KeyEvent extra is acted on
     * first; the action string is checked separately; finally the intent is given to
     * MediaButtonReceiver.handleIntent. A null intent skips to the chat-head setup and
     * handleIntent. The chat head manager and its config are made on the first start command and
     * kept.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if(intent!=null) {
            KeyEvent ke = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (ke != null) {
                int keycode = ke.getKeyCode();
                // Play/pause reads the session's recorded state, so it depends on the callbacks
                // having kept that state current.
                MediaControllerCompat controller = mediaSession.getController();
                switch (keycode) {
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        if (controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING)
                            pausePlayer();
                        else
                            go();
                        break;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        playPrevious();
                        // keyE after previous, keyD after next, and keyF before stopping are
                        // broadcast for other components of the app.
                        sendBroadcast(new Intent(PlayerState.keyE));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        playNext(false);
                        sendBroadcast(new Intent(PlayerState.keyD));
                        break;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        Log.i(serviceTag, "Received Stop Foreground Intent");
                        sendBroadcast(new Intent(PlayerState.keyF));
                        // releasePlayer dereferences the player, so it runs only while one exists.
                        if (audioPlayer != null)
                            releasePlayer();

                        foregroundStopped = false;
                        break;
                }
            }
        }
        // Built only once; every later start command reuses the same manager and config.
        if (chatHeadManager == null) {
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);

            chatHeadManager = new jp.a.a.a.a.c(this, this);
            chatHeadManager.c(R.drawable.ic_trash_fixed);
            chatHeadManager.d(R.drawable.ic_trash_action);

            chatHeadConfig = new jp.a.a.a.a.c.a_2();
            // Density scaling: on a screen with density 2.0 this stores 32 pixels.
            chatHeadConfig.b = (int)(16 * dm.density);
            chatHeadConfig.a = 1;
        }
        this.startId = startId;
        if (intent != null && intent.getAction() != null) {
            // When the queue is empty, songs are loaded from SongListUtils and the widgets are
            // refreshed, so the notification built next has a song to show.
            if (intent.getAction().equals("com.example.sample.musico.action.startforeground")) {
                if(PlayerState.playlistQueue.size()==0) {
                    PlayerState.playlistQueue.addAll(SongListUtils.loadSongs(getApplicationContext(), prefs));
                    updateWidgets();
                }
                updateNotification("onStartCommand STARTFOREGROUND_ACTION");
                Toast.makeText(this, "Service Started", Toast.LENGTH_SHORT).show();


            } else if (intent.getAction().equals("com.example.sample.musico.action.fav_action")) {
                Log.i(serviceTag, "fav button clicked from widget");
                // Per the toasts, result 1 means added and 0 means already present; any other
                // value shows the failure message. Widgets are refreshed only when a song was
                // added.
                int result=FavouriteUtils.addFavouriteIfAbsent(this,PlayerState.playlistQueue.get(PlayerState.currentPosition),favoritesDb);
                if(result==1){
                    Toast.makeText(this,"Added to Fav list Successfully",Toast.LENGTH_SHORT).show();
                    updateWidgets();
                }else if(result==0){
                    Toast.makeText(this,"Song already exist in fav list",Toast.LENGTH_SHORT).show();

                }else {
                    Toast.makeText(this,"Something went wrong. Please try again",Toast.LENGTH_SHORT).show();

                }

            }else if (intent.getAction().equals("com.example.sample.musico.action.shuf_action")) {
                Log.i(serviceTag, "shuffle button clicked from widget");
                toggleShuffle();
                updateWidgets();
            }else if (intent.getAction().equals("com.example.sample.musico.action.list_click")) {
                Log.i(serviceTag, "list item clicked from widget");

            } else if (intent.getAction().equals("com.example.sample.musico.action.play_action_first_index")) {
                // Moves to the first queue entry and plays at once, with no debounce.
                setSong(0);
                playSong();

            } else if (intent.getAction().equals("com.example.sample.musico.action.prev")) {
                Log.i(serviceTag, "Clicked Previous");
                playPrevious();
            } else if (intent.getAction().equals("com.example.sample.musico.action.next")) {
                Log.i(serviceTag, "Clicked Next");
                playNext(false);
            } else if (intent.getAction().equals("com.example.sample.musico.action.play")) {
                Log.i(serviceTag, "Clicked Play");
                // The widget's play button checks the player's isPlaying, while the media-key path
                // above checks the session state.
                if (isPlaying()) pausePlayer();
                else
                    go();
            }else if (intent.getAction().equals("com.example.sample.musico.action.stopforeground")) {
                Log.i(serviceTag, "Received Stop Foreground Intent");
                sendBroadcast(new Intent(PlayerState.keyF));
                if (audioPlayer != null)
                    releasePlayer();
                foregroundStopped = false;
            }
        }
        // Every intent, including a null one, is passed on to the session's media-button handling
        // after the checks above.
        MediaButtonReceiver.handleIntent(mediaSession, intent);


        // START_NOT_STICKY: the system does not recreate the service after killing it unless
        // another start command arrives.
        return START_NOT_STICKY;
    }

    /**
     * Turning shuffle on keeps the original order once, shuffles the shared queue in place with a
     * time-based seed, and moves currentPosition to the same song's new index. Turning it off
     * restores the saved order only when the sizes still match, finding the current song by id.
     * For example, [A,B,C] at index 1 shuffled to [C,A,B] puts the position at 2; turning shuffle
     * off restores [A,B,C] at index 1.
     */
    private void toggleShuffle() {
        shuffleOn = !shuffleOn;
        if(shuffleOn)
        {
            if(PlayerState.playlistQueue.size()>0)
            {
                //keep the unshuffled order to restore it later
                if(PlayerState.unshuffledQueue==null||PlayerState.unshuffledQueue.size()==0) {
                    PlayerState.unshuffledQueue = new ArrayList<Song>();
                    PlayerState.unshuffledQueue.addAll(PlayerState.playlistQueue);
                }
                // Needs a valid currentPosition whenever the queue is not empty.
                Song s=PlayerState.playlistQueue.get(PlayerState.currentPosition);
                long seed= System.nanoTime();
                Collections.shuffle(PlayerState.playlistQueue,new Random(seed));
                // indexOf uses Song.equals and returns the first match when the song occurs more
                // than once.
                PlayerState.currentPosition=PlayerState.playlistQueue.indexOf(s);
            }
        }
        else
        {
            if(PlayerState.unshuffledQueue==null||PlayerState.unshuffledQueue.size()==0)
                return;
            if(PlayerState.unshuffledQueue.size()==PlayerState.playlistQueue.size()) {
                // The song is matched by id here, unlike the indexOf lookup above. If no id
                // matches, currentPosition keeps its shuffled value.
                long s=PlayerState.playlistQueue.get(PlayerState.currentPosition).getId();
                PlayerState.playlistQueue.clear();
                PlayerState.playlistQueue.addAll(PlayerState.unshuffledQueue);
                PlayerState.unshuffledQueue.clear();
                PlayerState.unshuffledQueue=null;
                for (int i=0;i<PlayerState.playlistQueue.size();i++)
                {
                    Song e=PlayerState.playlistQueue.get(i);
                    if(e.getId()==s)
                    {
                        PlayerState.currentPosition=i;
                        break;
                    }
                }
            }
            else {
                // A size mismatch means the queue changed while shuffled. The snapshot is dropped
                // and the shuffled order stays.
                PlayerState.unshuffledQueue.clear();
                PlayerState.unshuffledQueue=null;
            }
        }
    }

    /**
     * Creates the player once; later calls only reset the state code to 1. A new player, also one
     * made after releasePlayer, listens for calls again. The field is assigned before
     * setupEqualizer, so its getMediaPlayer call does not re-enter here. Effect setup failures are
     * caught, so playback still works without effects.
     */
    public void initMusicPlayer() {
        Log.d(serviceTag, "initMusicPlayer");
        if (audioPlayer == null)
        {
            Log.d(serviceTag, "Media player is null");
            audioPlayer = new CrossfadePlayer();
            // A partial wake lock keeps the CPU running during playback with the screen off.
            audioPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
            audioPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // All three player events come back to this service's onPrepared, onCompletion and
            // onError.
            audioPlayer.setOnPreparedListener(this);
            audioPlayer.setOnCompletionListener(this);
            audioPlayer.setOnErrorListener(this);
            if (telephonyManager != null)
                telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);
            BasePlayerActivity.playbackState= 1;
            sendBroadcast(new Intent("com.example.appdev.musico.action.media_plauer_created"));
            try {
                setupEqualizer();
            } catch (Exception e) {
                Log.e(serviceTag,"createPlaylistIfNeeded: AudioFx engine not supported");
                e.printStackTrace();
            }

        }else {
            Log.d(serviceTag, "media player is not null");
            BasePlayerActivity.playbackState= 1;
        }
    }

    /**
     * Creates the player if needed and returns the MediaPlayer that CrossfadePlayer reports as
     * current. setupEqualizer reads the audio session id from it.
     */
    public MediaPlayer getMediaPlayer()
    {
        if(audioPlayer==null)
            initMusicPlayer();
        return audioPlayer.getCurrentPlayer();
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(serviceTag, "onBind");
        return binder;
    }
    @Nullable
    @Override
    public BrowserRoot onGetRoot(@NonNull String clientPackageName, int clientUid, @Nullable Bundle rootHints) {
        return null;
    }

    @Override
    public void onLoadChildren(@NonNull String parentId, @NonNull Result<List<MediaBrowserCompat.MediaItem>> result) {

    }

    @Override
    public boolean onUnbind(Intent intent) {

        Log.d(serviceTag, "onUnbind");
        return false;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {


        sendBroadcast(new Intent(PlayerState.keyG));
        if (audioPlayer.getCurrentPosition() >= 0) {
            mediaPlayer.reset();
            playNext(true);
        }

    }
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        Log.d(serviceTag, "onError");
        mediaPlayer.reset();
        return false;
    }
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d("prep", "onPrepared");

        // Code 6 holds only during start(); code 2 replaces it right after.
        BasePlayerActivity.playbackState = 6;

        mediaPlayer.start();
        BasePlayerActivity.playbackState= 2;
        prepared=true;

        broadcastMetaChanged(PlayerState.playlistQueue.get(PlayerState.currentPosition));
        sendBroadcast(new Intent(PlayerState.keyA));
        updateWidgets();
        updateMetadata();
        mediaSession.getController().getTransportControls().play();

        // The chat head gets the current song's art URI parsed directly.
        if(chatHead!=null)
            chatHead.setImageURI(Uri.parse(PlayerState.playlistQueue.get(PlayerState.currentPosition).getAlbumArtUri()));

        // A play is counted each time a track finishes preparing.
        recordPlay();
    }

    /**
     * queryPlayCount returns -1 when the song has no row, and a new row is then inserted with
     * count 1. Otherwise the stored count goes up by one: a count of 4 becomes 5.
     */
    private void recordPlay() {
        int count=queryPlayCount(PlayerState.playlistQueue.get(PlayerState.currentPosition).getId(),mostPlayedDb);
        if(count==-1){
            insertMostPlayed(PlayerState.playlistQueue.get(PlayerState.currentPosition),mostPlayedDb);
        }else{
            updatePlayCount(PlayerState.playlistQueue.get(PlayerState.currentPosition).getId(),mostPlayedDb,count);
        }
    }

    /**
     * Writes currentCount+1 into the play_count of every row whose song_id matches, and returns
     * how many rows changed.
     */
    private int updatePlayCount(long songId, MostPlayedMediaDbHelper dbHelper,int currentCount) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

// New value for one column
        ContentValues values = new ContentValues();

        values.put("play_count",currentCount+1);

// Which row to update, based on the ID
        String selection = "song_id = ?";
        String[] selectionArgs = { String.valueOf(songId)};

        int result = db.update(
                "most_played_media",
                values,
                selection,
                selectionArgs);

        return result;


    }
    /**
     * Copies the song's display fields into a new row with play_count 1. Per
     * SQLiteDatabase.insert, the result is the new row id, or -1 when the insert fails.
     */
    private long insertMostPlayed(Song playedSong, MostPlayedMediaDbHelper dbHelper) {

// Gets the data repository in write mode
        SQLiteDatabase db = dbHelper.getWritableDatabase();

// Create a new map of values, where column names are the keys
        ContentValues values = new ContentValues();
        values.put("song_id", playedSong.getId());
        values.put("play_count",1);
        values.put("title",playedSong.getTitle());
        values.put("artist",playedSong.getArtist());
        values.put("path",playedSong.getPath());
        values.put("duration",playedSong.getDuration());
        values.put("album_art",playedSong.getAlbumArtUri());
        values.put("ind",playedSong.getIndex());
        values.put("album",playedSong.getAlbum());


// Insert the new row, returning the primary key value of the new row
        long newRowId = db.insert("most_played_media", null, values);
        return newRowId;
    }
    /**
     * Returns the play count for the song id, or -1 when no row exists. When several rows match,
     * the first one read is used. The cursor is closed on both paths.
     */
    private int queryPlayCount(long songId, MostPlayedMediaDbHelper dbHelper) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();

// Define a projection that specifies which columns from the database
// you will actually use after this query.
        String[] projection = {
                "_id",
                "song_id",
                "play_count",
        };

        String selection = "song_id = ?";

// Specify arguments in placeholder order.
        String[] selectionArgs = { String.valueOf(songId)};

        Cursor cursor = db.query(
                "most_played_media",   // The table to query
                projection,             // The array of columns to return
                selection,              // The columns for the WHERE clause
                selectionArgs,          // The values for the WHERE clause
                null,                   // don't group the rows
                null,                   // don't filter by row groups
                null                    // no sort order
        );
        if(cursor.getCount()==0) {
            cursor.close();
            return -1;
        }
        else {
            // A fresh cursor sits before the first row, so this moves onto the first match.
            cursor.moveToNext();
            int playCount = cursor.getInt(
                    cursor.getColumnIndexOrThrow("play_count"));
            cursor.close();
            return playCount;
        }
    }

    /**
     * Returns the state code kept in BasePlayerActivity.playbackState (2 playing, 4 paused, 1 idle).
     */
    public int getCurrentState()
    {
        return BasePlayerActivity.playbackState;
    }
    //set the song
    public void setSong(int songIndex){
        Log.d(serviceTag, "setSong");
        PlayerState.currentPosition=songIndex;
    }

    public int getCurrentIndex()
    {
        return PlayerState.currentPosition;
    }

    /**
     * Returns the shared list itself, so changes made by callers change the live queue.
     */
    public List<Song> getPlaylist()
    {
        return PlayerState.playlistQueue;
    }
    //play a song
    public void playSong(){
        if(PlayerState.playlistQueue.size()<=PlayerState.currentPosition){
            PlayerState.playlistQueue.clear();
            PlayerState.playlistQueue.addAll(SongListUtils.loadSongs(getApplicationContext(),prefs));
        }
        Log.d(serviceTag, "playSong");
        initMusicPlayer();
        if(!foregroundStopped)
            updateNotification("playSong");
        if(requestAudioFocus()) {
            Song playSong = PlayerState.playlistQueue.get(PlayerState.currentPosition);
            currentTitle = playSong.getTitle();
            //get id
            long currSong = playSong.getId();
            //set uri
            Uri trackUri;
            // A song whose id equals 1000 is opened from its stored path. Any other id is appended
            // to the MediaStore external audio URI.
            if (currSong == 1000)
                trackUri = Uri.parse(playSong.getPath());
            else
                trackUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, currSong);
            try {
                audioPlayer.play(getApplicationContext(), trackUri);
                // Code 8 marks a track that is opening and waiting for onPrepared.
                BasePlayerActivity.playbackState = 8;
            } catch (Exception e) {
                Log.e("MUSIC SERVICE", "Error setting data source", e);
                // A song that cannot be opened is not recorded as the one playing.
                Toast.makeText(this, R.string.something_went_wrong, Toast.LENGTH_SHORT).show();
                return;
            }

            // The id is also saved under the a_id preference and in PlayerState.currentSongId.
            PlayerState.currentSongId=currSong;
            // apply() writes the preference in the background.
            prefs.edit().putLong("a_id",currSong).apply();
        }
    }
    /**
     * Requests lasting focus for the music stream with the shared focusListener, and returns true
     * only when the request is granted.
     */
    private boolean requestAudioFocus() {
        int result = audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        return result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }
    /**
     * Dereferences the player, so it must not be called after releasePlayer until a new player
     * exists. broadcastMetaChanged and broadcastPlayState use it.
     */
    public int getPosition(){
        Log.d(serviceTag, "getPosn");
        return audioPlayer.getCurrentPosition();
    }

    public int getDuration(){
        Log.d(serviceTag, "getDur");
        return audioPlayer.getDuration();
    }

    /**
     * Reports false while no player exists rather than creating one.
     */
    public boolean isPlaying(){
        Log.d(serviceTag, "isPng");
        if(audioPlayer==null) return false;
        return audioPlayer.isPlaying();
    }

    /**
     * Pauses, sets code 4, and tells the session to pause; the onPause callback refreshes the
     * notification and leaves the foreground. It then broadcasts keyC, refreshes widgets and sends
     * a play-state broadcast with playing false. A song must exist at currentPosition.
     */
    public void pausePlayer(){
        Log.d(serviceTag, "pausePlayer");
        pausedPosition= audioPlayer.getDuration();
        audioPlayer.pause();
        BasePlayerActivity.playbackState= 4;
        mediaSession.getController().getTransportControls().pause();

        sendBroadcast(new Intent(PlayerState.keyC));
        updateWidgets();
        broadcastPlayState(PlayerState.playlistQueue.get(PlayerState.currentPosition),false);

    }

    /**
     * Stops and resets the player and clears prepared, so the next go() reopens the track through
     * playSong. The session's onStop callback removes the notification.
     */
    public void stopPlayer(){
        Log.d(serviceTag, "stopPlayer");
        pausedPosition=0;
        audioPlayer.stop();
        audioPlayer.reset();
        prepared = false;
        BasePlayerActivity.playbackState= 1;
        mediaSession.getController().getTransportControls().stop();

        broadcastPlayState(PlayerState.playlistQueue.get(PlayerState.currentPosition),false);

    }

    /**
     * Position in milliseconds, passed on to the player.
     */
    public void seekTo(int posn){
        Log.d(serviceTag, "seek");
        audioPlayer.seekTo(posn);
    }

    /**
     * Setter and getter let other classes store and read a position. pausePlayer and stopPlayer
     * also write it.
     */
    public void setPausedPosition(long position) {
        this.pausedPosition = position;
    }
    private long pausedPosition=0;

    public long getPausedPosition() {
        return pausedPosition;
    }

    /**
     * Resumes the prepared track only when focus is granted. Otherwise playSong runs, which
     * reopens the current track from its beginning and asks for focus again. In both cases the
     * session is told to play, keyB is broadcast and the widgets are refreshed.
     */
    public void go()
    {
        Log.d(serviceTag, "go");
        if (prepared && requestAudioFocus()) {
            audioPlayer.start();
            BasePlayerActivity.playbackState = 2;
        }
        else
            playSong();
        mediaSession.getController().getTransportControls().play();
        sendBroadcast(new Intent(PlayerState.keyB));
        updateWidgets();


    }
    /**
     * At position 0 nothing happens: there is no wrap to the end. Otherwise the index drops by
     * one, the debounce timer restarts so the track opens after 500 ms, and the session is told to
     * skip back at once.
     */
    public void playPrevious(){
        Log.d(serviceTag, "playPrev");
        if(PlayerState.currentPosition!=0) {
            PlayerState.currentPosition--;
            if (PlayerState.currentPosition < 0) PlayerState.currentPosition = PlayerState.playlistQueue.size() - 1;
            //play song
            if(skipTimer!=null)
                skipTimer.cancel();
            skipTimer = new CountDownTimer(500,500) {
                @Override
                public void onTick(long millisUntilFinished) {

                }

                @Override
                public void onFinish() {
                    playSong();
                }
            };
            skipTimer.start();
            mediaSession.getController().getTransportControls().skipToPrevious();
        }
    }
    //skip to next
    public void playNext(boolean completed){
        Log.d(serviceTag, "playNext");
        if(!PlayerState.repeatEnabled||completed==false) {
            //get next in playlist
            PlayerState.currentPosition++;
            if (PlayerState.currentPosition >= PlayerState.playlistQueue.size()) PlayerState.currentPosition = 0;
        }

        //play song
        if(skipTimer!=null)
            skipTimer.cancel();
        skipTimer = new CountDownTimer(500,500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                playSong();
            }
        };
        skipTimer.start();

    }

    //clean up

    @Override
    public void onDestroy()
    {
        // Releases the player if it still exists, the media session and the effects, and
        // unregisters both receivers registered in onCreate.
        Log.d(serviceTag, "onDestroy");

        if(audioPlayer!=null)
            releasePlayer();
        mediaSession.release();
        if (equalizer != null) equalizer.release();
        if (bassBoost != null) bassBoost.release();
        if (virtualizer != null) virtualizer.release();
        unregisterReceiver(headsetReceiver);
        unregisterReceiver(timerReceiver);

    }

    /**
     * Stops listening for calls and gives up audio focus before tearing the player down, so no
     * listener acts on it afterwards. The player is then stopped, reset, released and set to null,
     * the widgets are refreshed and the notification is removed. The next playSong creates a new
     * player through initMusicPlayer, which listens for calls again.
     */
    private void releasePlayer() {
        //unregister phone listener
        if (telephonyManager != null) {
            telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
        }

        //remove audio focus
        audioManager.abandonAudioFocus(focusListener);

        //release

        audioPlayer.stop();
        BasePlayerActivity.playbackState = 5;
        audioPlayer.reset();
        BasePlayerActivity.playbackState=1;
        audioPlayer.release();
        // Code 7 stays after release until initMusicPlayer sets 1 again.
        BasePlayerActivity.playbackState=7;
        audioPlayer=null;
        foregroundStopped = false;
        updateWidgets();
        stopForeground(true);
        prepared = false;
    }


    /**
     * When the session has no metadata yet, this call only fills it and posts nothing; the next
     * call, or the art loader's callback, posts the notification. Otherwise it builds a MediaStyle
     * notification from the session metadata with previous, play/pause and next actions as
     * media-button intents, and a play or pause icon chosen from the session state.
     */
    public void updateNotification(String tag)
    {
        MediaControllerCompat controller = mediaSession.getController();
        MediaMetadataCompat mediaMetadata = controller.getMetadata();
        if (mediaMetadata == null) {
            updateMetadata();
        }else{
            MediaDescriptionCompat description = mediaMetadata.getDescription();
            int icon;
            // Before Lollipop, platform media icons are used in place of the app's drawables.
            if (controller.getPlaybackState().getState() == PlaybackStateCompat.STATE_PLAYING)
                icon = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? android.R.drawable.ic_media_pause : R.drawable.ic_pause_circle_filled_black_24dp;
            else
                icon = (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? android.R.drawable.ic_media_play : R.drawable.ic_play_circle_filled_black_24dp;
            Intent openMainIntent = new Intent(MusicService.this, MainActivity.class);
            openMainIntent.putExtra(IntentExtras.TAB, 2);
            openMainIntent.setAction("com.example.appdev.musico.action.main");
            openMainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // Tapping the notification opens MainActivity on tab 2, as the floating header does.
            PendingIntent mainActivityIntent = PendingIntent.getActivity(this,0,openMainIntent,0);
            // A stored colour of 0 falls back to colorAccent in the builder below.
            int color = prefs.getInt("theme_color",R.color.colorPrimary);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
            builder.setContentTitle(description.getTitle())
                    .setContentText(description.getSubtitle())
                    .setSubText(description.getDescription())
                    .setLargeIcon(description.getIconBitmap())
                    .setContentIntent(mainActivityIntent)
                    .setDeleteIntent(MediaButtonReceiver.buildMediaButtonPendingIntent(this,PlaybackStateCompat.ACTION_STOP))
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setColor(ContextCompat.getColor(this,color==0?R.color.colorAccent:color))
                    .addAction(new android.support.v4.app.NotificationCompat.Action((android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? android.R.drawable.ic_media_previous : R.drawable.ic_skip_previous_black_24dp,
                            getString(android.R.string.paste),
                            MediaButtonReceiver.buildMediaButtonPendingIntent(this,PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS)))
                    .addAction(new android.support.v4.app.NotificationCompat.Action(
                            icon,
                            getString(android.R.string.paste),
                            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_PLAY_PAUSE)))
                    .addAction(new android.support.v4.app.NotificationCompat.Action(
                            (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) ? android.R.drawable.ic_media_next : R.drawable.ic_skip_next_black_24dp,
                            getString(android.R.string.paste),
                            MediaButtonReceiver.buildMediaButtonPendingIntent(this, PlaybackStateCompat.ACTION_SKIP_TO_NEXT)))
                    .setStyle(new NotificationCompat.MediaStyle()
                            .setMediaSession(mediaSession.getSessionToken())
                            .setShowActionsInCompactView(1)
                            .setShowCancelButton(true)
                            .setCancelButtonIntent(
                                    MediaButtonReceiver.buildMediaButtonPendingIntent(
                                            this, PlaybackStateCompat.ACTION_STOP))
                    );
            // Swiping the notification away, or pressing its cancel button, sends ACTION_STOP
            // through MediaButtonReceiver.
            Notification noti = builder.build();
            // Every call uses the same id, so the new notification replaces the old one and the
            // service returns to the foreground.
            startForeground(android.R.attr.id,noti);
        }
    }

    /**
     * Ringing while playing (code 2) pauses and sets pausedByCall. Returning to idle resumes only
     * if that flag is set and the player is still paused. Off-hook changes nothing.
     */
    PhoneStateListener phoneListener = new PhoneStateListener() {


        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                //incoming call
                if (BasePlayerActivity.playbackState==2) {

                    pausePlayer();
                    pausedByCall = true;
                }
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                //return from call
                //resume playing if music paused for call
                if (pausedByCall && BasePlayerActivity.playbackState == 4) {
                    go();
                    pausedByCall = false;
                }
            }
            super.onCallStateChanged(state, incomingNumber);
        }
    };
    /**
     * Returned by onBind for every client; it declares no members.
     */
    public class LocalBinder extends Binder
    {

    }

    /**
     * Logs each "ACTION_TIMER" broadcast and does nothing else.
     */
    private class TimerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            Log.d(serviceTag,"BroadCast Received");
        }
    }
    /**
     * Shows a toast when the equalizer is not supported. Otherwise it replaces any existing
     * equalizer, bass boost and virtualizer with new ones at priority 0 on the current player's
     * audio session, then applies the stored levels. -1 in a preference means not set.
     */
    public void setupEqualizer(){
        if(!EqualizerUtils.isEqualizerSupported()){
            Toast.makeText(this,R.string.device_does_not_support_eq,Toast.LENGTH_SHORT).show();
        }else {
            if(equalizer!=null){
                equalizer.release();
            }
            // Each effect is released before it is replaced, so repeated setup does not keep old
            // effect instances open.
            equalizer = new Equalizer(0, getMediaPlayer().getAudioSessionId());

            if(bassBoost!=null){
                bassBoost.release();
            }
            bassBoost = new BassBoost(0, getMediaPlayer().getAudioSessionId());

            if(virtualizer!=null){
                virtualizer.release();
            }
            virtualizer = new Virtualizer(0, getMediaPlayer().getAudioSessionId());

            equalizer.setEnabled(true);
            //2 means a preset was chosen instead of custom band levels
            if(prefs.getInt("isEqualizer_or_preset_applied",-1)==2) {
                int current_preset = prefs.getInt("current_selected_preset",-1);
                if (current_preset!=-1 )
                    equalizer.usePreset((short) current_preset);
            }else {
                // Applies stored per-band levels, defaulting to 0. With 5 bands it reads eq_band_0
                // to eq_band_4. A band that fails is skipped, and the remaining bands are still
                // set.
                for (int i = 0; i < equalizer.getNumberOfBands(); i++) {
                    int eq_band_level = prefs.getInt("eq_band_" + i, 0);
                    try {
                        equalizer.setBandLevel((short) i, (short) eq_band_level);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            Log.d(serviceTag, "Equalizer Created from manager Activity");
            int newvalue = prefs.getInt("current_bass_level",-1);
            if (newvalue!= -1) {
                bassBoost.setEnabled(true);
                // Enables the effect only when a strength is stored; the short cast follows the
                // effect's short strength API.
                bassBoost.setStrength((short)newvalue);
            }else {
                // With no stored strength, the strength is set to 0 only when the effect is
                // already enabled.
                if(bassBoost.getEnabled())
                    bassBoost.setStrength((short) 0);
                Log.d(serviceTag, "Bass not applied Yet");
            }
            newvalue = prefs.getInt("current_virtualiser_level",-1);
            if (newvalue!= -1) {
                virtualizer.setEnabled(true);
                virtualizer.setStrength((short) newvalue);
            }else {
                if(virtualizer.getEnabled())
                virtualizer.setStrength((short) 0);
                Log.d(serviceTag, "Virtualizer not applied Yet");
            }


            newvalue = prefs.getInt("current_level_level",-1);
            if (newvalue!= -1) {
                // The stored value is used as a stream volume index. Flags 0 change it without
                // showing the volume UI.
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, newvalue, 0);
            }else {
                Log.d(serviceTag, "Volume not applied Yet");
            }
            rBalance = prefs.getFloat("current_r_balance_level",-1);
            lBalance = prefs.getFloat("current_l_balance_level",-1);
            // Both channel levels must be stored; otherwise both channels are set to full volume.
            if(rBalance!=-1&&lBalance!=-1)
                getMediaPlayer().setVolume(rBalance,lBalance);
            else {
                getMediaPlayer().setVolume(1,1);
                Log.d(serviceTag, "L-R balance not applied Yet");
            }

        }
    }

    /**
     * Full loss pauses with no later resume. Transient loss pauses and marks resumeAfterLoss.
     * Ducking halves the stream volume with integer division, so 9 becomes 4. Regaining focus
     * restores the volume saved by a duck, and resumes a pause caused by transient loss.
     */
    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                //Lost audio focus forever
                if (BasePlayerActivity.playbackState==2) {
                    pausePlayer();
                }
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                //Lost audio focus temporarily
                if (BasePlayerActivity.playbackState==2) {
                    resumeAfterLoss = true;
                    pausePlayer();
                }

            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                //Can play at low volume
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume / 2, 0);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                //Regain focus
                if (savedVolume > 0) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0);
                    savedVolume = 0;
                }
                // A transient loss is resumed only while the player is still paused (code 4), so a
                // user pause during the loss is not undone.
                if(resumeAfterLoss && BasePlayerActivity.playbackState == 4)
                {
                    resumeAfterLoss=false;
                    go();
                }
            }
        }
    };

    /**
     * Set when a transient focus loss pauses playback, and cleared when focus returns and playback
     * resumes.
     */
    private boolean resumeAfterLoss=false;
    /**
     * Session callback that registers headsetReceiver for the becoming-noisy broadcast on play and
     * unregisters it on stop.
     */
    MediaSessionCompat.Callback noisyCallback = new MediaSessionCompat.Callback() {
        @Override
        public void onPlay() {
            registerReceiver(headsetReceiver,noisyFilter);
        }

        @Override
        public void onStop() {
            unregisterReceiver(headsetReceiver);
        }
    };
    private IntentFilter noisyFilter = new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
    /**
     * Sends the "com.android.music.metachanged" broadcast with track, artist, album, duration, the
     * player's position, playing=true and this package as scrobbling_source. A duration that is
     * not a number is sent as 0. A player must exist for the position call.
     */
    public void broadcastMetaChanged(Song s)
    {

        Intent i = new Intent();
        i.setAction("com.android.music.metachanged");
        Bundle bundle = new Bundle();
        bundle.putString("track", s.getTitle());
        bundle.putString("artist", s.getArtist());
        bundle.putString("album",s.getAlbum());
        long length=0;
        try {
            length = Long.parseLong(s.getDuration());
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        bundle.putLong("duration",length);
        bundle.putLong("position",getPosition());
        bundle.putBoolean("playing", true);
        bundle.putString("scrobbling_source", getApplicationInfo().packageName);
        i.putExtras(bundle);
        sendBroadcast(i);
    }

    /**
     * The same broadcast under "com.android.music.playstatechanged", with playing taken from the
     * argument; pausePlayer and stopPlayer pass false.
     */
    public void broadcastPlayState(Song s,boolean play)
    {

        Intent i = new Intent();
        i.setAction("com.android.music.playstatechanged");
        Bundle bundle = new Bundle();
        bundle.putString("track", s.getTitle());
        bundle.putString("artist", s.getArtist());
        bundle.putString("album", s.getAlbum());
        long length=0;
        try {
            length = Long.parseLong(s.getDuration());
        }catch (Exception e)
        {
            e.printStackTrace();
        }
        bundle.putLong("duration",length);
        bundle.putLong("position",getPosition());
        bundle.putBoolean("playing", play);
        bundle.putString("scrobbling_source", getApplicationInfo().packageName);
        i.putExtras(bundle);
        sendBroadcast(i);

    }
    /**
     * Unplugging (state 0) pauses a playing player and broadcasts keyC. Plugging in (state 1)
     * plays the current track from its start when play_headset is on and the broadcast is not the
     * sticky one sent at registration. Noisy output pauses a playing player.
     */
    private class HeadsetReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
                // A missing state extra gives -1, which falls to the default branch and only logs.
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        Log.d(serviceTag, "Headset is unplugged");
                        if(BasePlayerActivity.playbackState == 2) {
                            pausePlayer();
                            sendBroadcast(new Intent(PlayerState.keyC));
                        }
                        break;
                    case 1:
                        Log.d(serviceTag, "Headset is plugged");
                        // The sticky plug state handed over at registration is no new plug.
                        if(PreferenceManager.getDefaultSharedPreferences(context).getBoolean("play_headset",false) && !isInitialStickyBroadcast())
                            playSong();
                        break;
                    default:
                        Log.d(serviceTag, "I have no idea what the headset state is");
                }
            }
            else  if ("android.media.AUDIO_BECOMING_NOISY".equals(intent.getAction())) {
                //headset or speakers disconnected - pause playback if we are playing
                if (BasePlayerActivity.playbackState==2)
                {
                    pausePlayer();
                }
            }
        }
    }
}
