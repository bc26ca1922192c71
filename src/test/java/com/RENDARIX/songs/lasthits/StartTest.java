package com.RENDARIX.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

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
}
