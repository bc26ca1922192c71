/*
 * Robolectric tests of Audio573485_PlaylistManager, driven by calling onHandleIntent directly.
 * Loading must report a missing playlist file, one older than the allowed age and a fresh one, and
 * a cancel sent first must make the next load end cancelled. Each result is read from the last
 * recorded broadcast as its action suffix plus any status extra.
 */
package com.RENDARIX.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String PREFIX = "com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.";
    private static final String FILE = "Audio573485_playlist.json";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter(PREFIX + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PREFIX + "broadcast.ERROR");
        StartTest.record(filter, broadcasts);
    }

    private Audio573485_PlaylistManager run(Audio573485_PlaylistManager manager, Intent intent) {
        if (manager == null) {
            // Builds a new IntentService only when none is passed, so the cancel test can reuse
            // the instance it marked.
            manager = Robolectric.buildIntentService(Audio573485_PlaylistManager.class, intent).create().get();
        }
        manager.onHandleIntent(intent);
        // Runs the main looper so that broadcasts sent by the service reach the recording
        // receiver.
        ShadowLooper.idleMainLooper();
        return manager;
    }

    private String lastBroadcast() {
        Intent last = broadcasts.get(broadcasts.size() - 1);
        String status = last.getStringExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.STATUS");
        // Strips the action prefix; for example, broadcast.PLAYLIST_NOT_LOADED with status
        // NOT_FOUND gives "PLAYLIST_NOT_LOADED NOT_FOUND".
        return last.getAction().substring(PREFIX.length() + "broadcast.".length()) + (status != null ? " " + status : "");
    }

    @Test
    public void loadReportsAMissingFileAStaleOneAndAFreshOne() {
        Intent load = Audio573485_PlaylistManager.createLoadIntent(app, FILE);
        // Allows one day of age: 24*60*60*1000 = 86400000 ms.
        load.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
        run(null, load);
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", lastBroadcast());
        assertEquals(PlaylistStatus.NOT_FOUND, Audio573485_PlaylistManager.readStatus(app));

        StartTest.bindAudioService();
        // Setting up the screen with the service bound writes the playlist file that the next
        // loads find.
        Robolectric.buildActivity(Audio573485.class).setup();
        StartTest.runServices(null);
        File saved = app.getFileStreamPath(FILE);
        // Two days old, past the one-day limit, so the load reports STALE.
        assertTrue(saved.setLastModified(System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L));
        broadcasts.clear();
        run(null, load);
        assertEquals("PLAYLIST_NOT_LOADED STALE", lastBroadcast());

        assertTrue(saved.setLastModified(System.currentTimeMillis() - 60 * 1000L));
        // Clears the held playlist, so PLAYLIST_LOADED and the size of 4 must come from this load.
        Audio573485_PlaylistManager.setCurrentPlaylist(null);
        run(null, load);
        assertEquals("PLAYLIST_LOADED", lastBroadcast());
        assertEquals(4, Audio573485_PlaylistManager.getCurrentPlaylist().size());
    }

    @Test
    public void cancelMarksTheManagerSoItsLoadEndsCancelled() {
        Intent cancel = new Intent(PREFIX + "action.CANCEL", null, app, Audio573485_PlaylistManager.class);
        Audio573485_PlaylistManager manager = Robolectric.buildIntentService(Audio573485_PlaylistManager.class, cancel).create().get();
        // Delivered through onStartCommand, so the manager is marked before the load below is
        // handled directly on the same instance.
        manager.onStartCommand(cancel, 0, 1);
        run(manager, Audio573485_PlaylistManager.createLoadIntent(app, FILE));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, Audio573485_PlaylistManager.readStatus(app));
        assertEquals("ERROR CANCELLED_LOADING", lastBroadcast());
    }
}
