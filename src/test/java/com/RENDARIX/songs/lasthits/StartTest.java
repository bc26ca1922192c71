package com.RENDARIX.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /** Runs the playlist manager and the audio service on the intents the app started, as the system would. */
    static void runServices(AudioService audio) {
        Intent intent;
        ShadowLooper.idleMainLooper();
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
            if (name.endsWith("PlaylistManager")) {
                Audio573485_PlaylistManager manager = Robolectric.buildIntentService(Audio573485_PlaylistManager.class, intent).create().get();
                manager.onHandleIntent(intent);
            } else if (name.endsWith("AudioService") && audio != null) {
                audio.onStartCommand(intent, 0, 0);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    /** Binds the screen to a real AudioService, as the system would. */
    static AudioService bindAudioService() {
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
        assertTrue(RuntimeEnvironment.getApplication().getFileStreamPath("Audio573485_playlist.json").exists());
        assertEquals(PlaylistStatus.SAVED, Audio573485_PlaylistManager.readStatus(controller.get()));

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
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);

        list.getChildAt(1).performClick();
        Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("com.RENDARIX.songs.lasthits.audio.action.PLAY", play.getAction());
        assertEquals(1, play.getIntExtra("com.RENDARIX.songs.lasthits.extra.TRACK_INDEX", -1));

        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getChildAt(3).createContextMenu(menu);
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            assertEquals(3, menu.getItem(i).getItemId());
            groups.add(menu.getItem(i).getGroupId());
        }
        assertEquals(List.of(6, 1, 2, 3, 4), groups);
    }
}
