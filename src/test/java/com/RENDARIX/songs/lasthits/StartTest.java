/*
 * Holds shared helpers for the Robolectric tests of the main screen, plus two tests of it.
 * Robolectric only records started services, so runServices takes each recorded intent, runs the
 * matching service by hand and idles the main looper between intents. bindAudioService registers a
 * real AudioService binder and must be called before an activity is built. record, contextItem and
 * layOut let tests capture local broadcasts, fake a context menu choice and give views a 480 x 800
 * px size.
 */
package com.RENDARIX.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Runs the app's services on the intents the app started, as the system would. */
    static void runServices(AudioService audio) {
        // With no cache handler and no list, intents for AudioCacheService and for unknown
        // services are dropped. AudioService intents are dropped too when audio is null.
        runServices(audio, null, null);
    }

    /**
     * The same, handing the intents for the player to audio, those for the audio cache to cache, and
     * those for a service not given to others, where given.
     */
    static void runServices(AudioService audio, AudioCacheService cache, List<Intent> others) {
        Intent intent;
        // Idling first lets work posted during setup run, which may start services, before the
        // queue is read.
        ShadowLooper.idleMainLooper();
        // Each call takes the next intent off the shadow application's queue, so every intent is
        // handled once. The loop ends only when handling an intent starts no further service.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            // Keeps the text after the last dot, so ".AudioService" and "com.x.AudioService" both
            // give "AudioService". An intent without a component gives "", matches no case and
            // goes to others.
            String name = intent.getComponent() != null ? intent.getComponent().getShortClassName().replaceAll(".*\\.", "") : "";
            // Only onStartCommand is called, with flags and start id 0; the caller passes an
            // instance it has already built.
            if (name.equals("AudioService") && audio != null) {
                audio.onStartCommand(intent, 0, 0);
            } else if (name.equals("AudioCacheService") && cache != null) {
                cache.onStartCommand(intent, 0, 0);
            } else if (!runIntentService(name, intent) && others != null) {
                others.add(intent);
            }
            // Lets work that a service posted to the main looper run, so any services it starts
            // are picked up by the next loop check.
            ShadowLooper.idleMainLooper();
        }
    }

    /** Runs the app's intent service of that name on intent; false when it is none of them. */
    private static boolean runIntentService(String name, Intent intent) {
        // Each case builds a new instance for this one intent and calls onCreate. It then runs
        // onHandleIntent on the test thread, so the work finishes before this method returns.
        switch (name) {
            case "Audio573485_PlaylistManager":
                Robolectric.buildIntentService(Audio573485_PlaylistManager.class, intent).create().get().onHandleIntent(intent);
                return true;
            case "FileDownloader":
                Robolectric.buildIntentService(FileDownloader.class, intent).create().get().onHandleIntent(intent);
                return true;
            case "AudioCacheLoader":
                Robolectric.buildIntentService(AudioCacheLoader.class, intent).create().get().onHandleIntent(intent);
                return true;
            case "AudioCacheSaver":
                Robolectric.buildIntentService(AudioCacheSaver.class, intent).create().get().onHandleIntent(intent);
                return true;
            case "AudioCacheUpdater":
                Robolectric.buildIntentService(AudioCacheUpdater.class, intent).create().get().onHandleIntent(intent);
                return true;
            case "SetRingtoneService":
                Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
                return true;
            default:
                return false;
        }
    }

    /** Collects the app's local broadcasts that filter lets through into broadcasts. */
    static void record(IntentFilter filter, final List<Intent> broadcasts) {
        // A filter rejects an intent that carries a category the filter does not list, so the
        // default category is added to let such broadcasts match. The caller's filter is changed
        // in place.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /** A context menu choice of the row at index, in the given group. */
    static MenuItem contextItem(int group, int index) {
        // The item id is the row index and the group id picks the action; TrackInfoTest passes
        // group 6 for track info.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        return item;
    }

    /** Measures and lays the view out on a 480 x 800 px screen. */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 480, 800);
    }

    /** Binds the screen to a real AudioService, as the system would. */
    static AudioService bindAudioService() {
        // The service is created but never started; onBind(null) supplies the binder that later
        // bindService calls receive.
        AudioService service = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class), service.onBind(null));
        return service;
    }

    @Test
    public void firstStartExpandsListsAndSavesThePlaylistAndTheNextStartLoadsIt() {
        bindAudioService();
        ActivityController<Audio573485> controller = Robolectric.buildActivity(Audio573485.class).setup();
        runServices(null);
        runServices(null);
        RecyclerView list = controller.get().findViewById(R.id.recycler);
        assertEquals(4, list.getAdapter().getItemCount());
        // The playlist is expected as a file in the application's private files directory.
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Audio573485_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio573485_PlaylistManager.readStatus(controller.get()));

        // Clearing the shared current playlist keeps the second screen from reusing the one in
        // memory, so its rows must come from the saved file.
        Audio573485_PlaylistManager.setCurrentPlaylist(null);
        Audio573485 second = Robolectric.buildActivity(Audio573485.class).setup().get();
        runServices(null);
        RecyclerView secondList = second.findViewById(R.id.recycler);
        assertEquals(4, secondList.getAdapter().getItemCount());
        assertEquals("Morning Tone", Audio573485_PlaylistManager.getCurrentPlaylist().getItem(0).title);
    }

    @Test
    public void aTapAndALongPressOnARowReachTheScreensHandlers() {
        bindAudioService();
        Audio573485 screen = Robolectric.buildActivity(Audio573485.class).setup().get();
        runServices(null);
        RecyclerView list = screen.findViewById(R.id.recycler);
        layOut(list);

        // No services are run after the tap, so the PLAY intent it started is still the next one
        // in the queue.
        list.getChildAt(1).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.RENDARIX.songs.lasthits.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.RENDARIX.songs.lasthits.extra.TRACK_INDEX", -1));

        // ContextMenuBuilder is an internal platform class; the row fills it as a long press
        // would.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(3).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            // Every entry carries the row index 3 as its item id, while the group ids differ, with
            // the track info group 6 listed first.
            assertEquals(3, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        assertEquals(List.of(6, 1, 2, 3, 4), groups);
    }
}
