/*
 * Exercises the player screen with the first song playing. Each test starts from MusicActivity and
 * the MusicService held by BasePlayerActivity, and reads its results from PlayerState's static
 * queue and position, the service, stored preferences or the icon resource a view shows. tap
 * clicks a view and then calls later(2000), so posted work has run before any assertion. The tests
 * cover the transport buttons, the art pager, both seek bars, shuffle and repeat, favourites, the
 * More menu, the queue panel with drag, swipe and undo, clearing the queue, and resuming.
 */
package com.zalsanex.musicplayer.x2player;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.zalsanex.musicplayer.x2player.adapter.QueueAdapter;
import com.zalsanex.musicplayer.x2player.listeners.SwipeDragCallback;
import com.zalsanex.musicplayer.x2player.ringdroid.RingdroidEditActivity;
import com.zalsanex.musicplayer.x2player.service.MusicService;
import com.zalsanex.musicplayer.x2player.ui.FavouriteUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PlayerTest extends AppTestBase {
    private MusicActivity player;
    private MusicService service;

    @Before
    public void openPlayer() {
        player = playFirstSong();
        service = BasePlayerActivity.musicService;
    }

    private String current() {
        // Returns the title at PlayerState.currentPosition; List.get throws if the position is
        // past the end of the queue.
        return PlayerState.playlistQueue.get(PlayerState.currentPosition).getTitle();
    }

    private void tap(int id) {
        player.findViewById(id).performClick();
        later(2000);
    }

    private int image(int id) {
        // Compares icons by the resource id Robolectric recorded when the drawable was created.
        return shadowOf(((ImageView) player.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void playPauseNextAndPrevious() {
        tap(R.id.play);
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.ic_play_circle_outline, image(R.id.play));
        tap(R.id.play);
        assertTrue(service.isPlaying());
        tap(R.id.next);
        assertEquals("Bravo", current());
        // Skipping also moves the art pager to page 1.
        assertEquals(1, ((ViewPager) player.findViewById(R.id.view_pager)).getCurrentItem());
        tap(R.id.prev);
        assertEquals("Alpha", current());
    }

    @Test
    public void swipingTheArtPagerSkips() {
        ((ViewPager) player.findViewById(R.id.view_pager)).setCurrentItem(1);
        // Changing the page alone, with no button pressed, must skip to Bravo and keep playing.
        later(2000);
        assertEquals("Bravo", current());
        assertTrue(service.isPlaying());
    }

    @Test
    public void seekBarSeeksTheSong() {
        SeekBar bar = (SeekBar) player.findViewById(R.id.mediacontroller_progress);
        // The listener is called directly with progress 500, marked as coming from the user; the
        // position must then be 90000 ms within 1000 ms.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
        idle();
        assertEquals(90000, service.getPosition(), 1000);
    }

    @Test
    public void rotationSpeedBarIsStored() {
        SeekBar bar = (SeekBar) player.findViewById(R.id.seek_bar);
        bar.setProgress(14800);
        // Only the end of a drag is expected to store the value, so onStopTrackingTouch is called
        // after setProgress. A progress of 14800 must be stored as 500.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
        assertEquals(500, player.getSharedPrefs().getInt("rotation_speed", 0));
    }

    @Test
    public void shuffleAndRepeatAreExclusiveAndStored() {
        tap(R.id.shuf);
        assertTrue(PlayerState.shuffleEnabled);
        assertEquals(R.drawable.ic_shuffle, image(R.id.shuf));
        assertEquals("Alpha", current());
        // Enabling repeat clears shuffle, and the repeat flag is stored under repeat.
        tap(R.id.rep);
        assertFalse(PlayerState.shuffleEnabled);
        assertTrue(PlayerState.repeatEnabled);
        assertTrue(player.getSharedPrefs().getBoolean("repeat", false));
        // Completion is simulated with a direct onCompletion call. With repeat on, Alpha plays
        // again instead of the queue advancing.
        service.onCompletion(service.getMediaPlayer());
        later(2000);
        assertEquals("Alpha", current());
    }

    @Test
    public void shuffleWithOneSongIsRefused() {
        // Removing indexes 1 and 2 leaves only Alpha, so shuffle must be refused with a toast.
        PlayerState.playlistQueue.subList(1, 3).clear();
        tap(R.id.shuf);
        assertFalse(PlayerState.shuffleEnabled);
        assertEquals(app.getString(R.string.not_applicable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void heartStoresTheFavourite() {
        tap(R.id.img5);
        assertTrue(FavouriteUtils.isFavourite(app, PlayerState.playlistQueue.get(0).getId()));
        assertEquals(R.drawable.ic_heart_fill, image(R.id.img5));
        tap(R.id.img5);
        assertFalse(FavouriteUtils.isFavourite(app, PlayerState.playlistQueue.get(0).getId()));
    }

    @Test
    public void moreOptionsShareDetailsAndRingtone() {
        tapLabelled(player, "More");
        shadowOf(ShadowPopupMenu.getLatestPopupMenu()).getOnMenuItemClickListener()
                .onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.share));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps an intent whose stream is a file URI.
        assertEquals("file", ((android.net.Uri) ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM)).getScheme());
        // The detail and set_as entries go through performIdentifierAction on the same popup menu,
        // unlike share, whose listener is called directly.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.detail, 0);
        Dialog details = ShadowDialog.getLatestDialog();
        assertTrue(texts(details.getWindow().getDecorView()).containsAll(Arrays.asList("Alpha", "First", "Ann", "3:20 min")));
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.set_as, 0);
        RingdroidEditActivity editor = startNext(RingdroidEditActivity.class);
        assertTrue(texts(editor.getWindow().getDecorView()).contains("/sdcard/Music/rock/alpha.mp3"));
    }

    @Test
    public void queuePanelPlaysReordersAndRemovesWithUndo() {
        tap(R.id.img1);
        RecyclerView queue = layout((RecyclerView) player.findViewById(R.id.container_main_).findViewById(R.id.recycler_view));
        clickRow(queue, 2);
        later(2000);
        assertEquals("Charlie", current());

        QueueAdapter adapter = (QueueAdapter) queue.getAdapter();
        // The callback is built on the panel's adapter and driven directly, in place of
        // ItemTouchHelper gestures.
        SwipeDragCallback callback = new SwipeDragCallback(adapter);
        // Moving row 0 onto row 1 swaps Alpha and Bravo in the shared queue.
        callback.onMove(queue, queue.findViewHolderForAdapterPosition(0), queue.findViewHolderForAdapterPosition(1));
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie"), titles());

        // A left swipe removes Bravo but offers undo. Clicking the view that reads undo and
        // waiting 5 seconds must restore the queue.
        callback.onSwiped(queue.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        idle();
        android.view.View undo = findText(player.getWindow().getDecorView(), "undo");
        undo.performClick();
        later(5000);
        assertEquals(Arrays.asList("Bravo", "Alpha", "Charlie"), titles());
        // Swiping again without undo makes the removal final once 5 seconds pass.
        callback.onSwiped(queue.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        later(5000);
        assertEquals(Arrays.asList("Alpha", "Charlie"), titles());
    }

    private static android.view.View findText(android.view.View view, String text) {
        // Searches depth first for the first TextView whose text equals the string, or returns
        // null; buttons match too, since they are TextViews.
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            android.view.View found = findText(((android.view.ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private List<String> titles() {
        List<String> out = new ArrayList<>();
        for (com.zalsanex.musicplayer.x2player.model.Song song : PlayerState.playlistQueue) {
            out.add(song.getTitle());
        }
        return out;
    }

    @Test
    public void clearQueueAfterAShuffleKeepsOnlyThePlayingSong() {
        // With the queue panel open and shuffle on, clearing the queue must leave only the playing
        // Alpha, both in the queue and in the adapter.
        tap(R.id.img1);
        tap(R.id.shuf);
        tap(R.id.card_view_clear_all);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.ok).performClick();
        idle();
        assertEquals(Arrays.asList("Alpha"), titles());
        assertEquals("Alpha", current());
        RecyclerView queue = layout((RecyclerView) player.findViewById(R.id.container_main_).findViewById(R.id.recycler_view));
        assertEquals(1, queue.getAdapter().getItemCount());

        // Position 1 is past the end of the one-song queue, and clearing again must still leave
        // Alpha rather than fail.
        PlayerState.currentPosition = 1;
        tap(R.id.card_view_clear_all);
        ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
        idle();
        assertEquals(Arrays.asList("Alpha"), titles());
    }

    @Test
    public void resumingFromTheServiceOrTheStillArtRestartsTheTimeAndTheSpin() {
        // Pausing and resuming directly on the service, not through the button, must still restart
        // the elapsed-time label, which has to change over the next 3 seconds.
        service.pausePlayer();
        later(2000);
        service.go();
        later(1000);
        android.widget.TextView time = (android.widget.TextView) player.findViewById(R.id.time_current);
        String resumed = time.getText().toString();
        later(3000);
        assertFalse(resumed.equals(time.getText().toString()));

        // After a pause through the button, a second MusicActivity is started. Clicking the album
        // art on pager page 0 must resume playback and set the art rotating.
        tap(R.id.play);
        MusicActivity again = start(MusicActivity.class);
        later(2000);
        ViewPager pager = (ViewPager) again.findViewById(R.id.view_pager);
        ImageView art = (ImageView) ((FragmentTabAdapter) pager.getAdapter()).getFragment(0).getView().findViewById(R.id.image);
        art.performClick();
        later(500);
        assertTrue(art.getRotation() > 0);
        assertTrue(service.isPlaying());
    }
}
