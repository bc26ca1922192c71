/*
 * Robolectric tests of playback through the Audio573485 screen and a bound AudioService. They
 * cover choosing a track, the play, pause, next, previous and seek controls, the Stop menu item,
 * and how the repeat and shuffle modes pick the next track. Every media file reports a duration of
 * 65000 ms. After each action StartTest.runServices is called, so the screen's service calls are
 * carried out before the asserts.
 */
package com.RENDARIX.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class PlayTest {

    private AudioService service;
    private Audio573485 screen;

    @Before
    public void start() {
        // 65000 ms is what time_total shows as 1:05, since 65 s is 1 minute and 5 seconds.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(65000, 0));
        service = StartTest.bindAudioService();
        screen = Robolectric.buildActivity(Audio573485.class).setup().get();
        StartTest.runServices(service);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        // Runs whatever the click started before the caller asserts.
        StartTest.runServices(service);
    }

    @Test
    public void tappingATrackPlaysItAndTheControlsPauseResumeMoveAndSeek() {
        screen.onTrackItemClick(1);
        StartTest.runServices(service);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening Tone", service.getCurrentItem().title);
        assertEquals("Evening Tone", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
        assertEquals("1:05", ((TextView) screen.findViewById(R.id.time_total)).getText().toString());
        assertEquals("audio_manager_notification_channel", shadowOf(service).getLastForegroundNotification().getChannelId());
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Rows get measured sizes only after a layout pass; the current row's indicator must then
        // measure 24 by 24.
        StartTest.layOut(list);
        View marker = list.getChildAt(1).findViewById(R.id.track_item_indicator);
        assertTrue(marker.isShown());
        assertEquals(24, marker.getMeasuredWidth());
        assertEquals(24, marker.getMeasuredHeight());

        click(R.id.pause);
        assertEquals(AudioService.State.Paused, service.getState());
        click(R.id.play);
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening Tone", service.getCurrentItem().title);

        click(R.id.next);
        assertEquals("Remote Tone", service.getCurrentItem().title);
        assertEquals(AudioService.State.Playing, service.getState());
        click(R.id.prev);
        assertEquals("Evening Tone", service.getCurrentItem().title);

        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would (fromUser true) with 30000 ms, which
        // time_current shows as 0:30.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        // The seek reaches the service only after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals(30000, service.getPosition());
        assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    @Test
    public void theOptionsMenuStopStopsTheService() {
        screen.onTrackItemClick(0);
        StartTest.runServices(service);
        assertTrue(service.isPlaying());
        shadowOf(screen).clickMenuItem(R.id.stop);
        StartTest.runServices(service);
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void nextAndPreviousFollowTheRepeatAndShuffleModesChosenFromTheMenu() {
        screen.onTrackItemClick(3);
        StartTest.runServices(service);
        click(R.id.next);
        // Index 3 is the last of the playlist's tracks, and with the starting repeat mode next
        // does not move past it.
        assertEquals(3, service.getPlaylist().getCurrentIndex());

        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        // The chosen mode is saved under REPEAT_MODE in the activity's preferences.
        assertEquals("ALL_TRACKS", screen.getSharedPreferences("com.RENDARIX.songs.lasthits.AudioActivity", 0).getString("REPEAT_MODE", null));
        click(R.id.next);
        // With ALL_TRACKS, next wraps from the last track to the first, and prev wraps back.
        assertEquals("Morning Tone", service.getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Live Radio", service.getCurrentItem().title);

        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // Simulates the player finishing a track; in ONE_TRACK mode the same track plays again.
        service.onCompletion(null);
        StartTest.runServices(service);
        assertEquals("Live Radio", service.getCurrentItem().title);
        assertTrue(service.isPlaying());

        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        // The shuffle order is a list of playlist indices; starting at its first entry, next must
        // go to its second.
        List<Integer> order = service.getPlaylist().shuffleOrder;
        screen.onTrackItemClick(order.get(0));
        StartTest.runServices(service);
        click(R.id.next);
        assertEquals(order.get(1), (Integer) service.getPlaylist().getCurrentIndex());

        // Two more taps move the repeat mode on from ONE_TRACK; the stop asserted below shows that
        // completing the last track of the shuffle order then ends playback.
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        service.getPlaylist().setCurrentIndex(order.get(order.size() - 1));
        service.onCompletion(null);
        StartTest.runServices(service);
        assertTrue(service.isStopped());
    }
}
