/*
 * Robolectric tests of the track context menu on the Audio573485 screen: setting a track as
 * ringtone, notification or alarm sound, and sharing. Menu items come from StartTest.contextItem
 * and are passed to onContextItemSelected. The group picks the action (1 ringtone, 2 notification,
 * 3 alarm, 4 share, as the asserts show) and the index picks the track. The sound tests read the
 * default sound URIs from RingtoneManager and compare the stored bytes with the app's assets.
 */
package com.RENDARIX.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;

import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private Audio573485 screen;

    @Before
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        StartTest.bindAudioService();
        screen = Robolectric.buildActivity(Audio573485.class).setup().get();
        StartTest.runServices(null);
    }

    private void select(int group, int index) {
        screen.onContextItemSelected(StartTest.contextItem(group, index));
        StartTest.runServices(null);
    }

    @Test
    public void choosingRingtoneOnAnAssetTrackMakesItTheDefaultRingtone() throws Exception {
        // The permission is granted up front, so the ringtone is set without a request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        select(1, 0);
        // Track 0 is Morning Tone, so the toast names it together with the ringtone string.
        assertEquals(screen.getString(R.string.sound_set, "Morning Tone", screen.getString(R.string.ringtone)), ShadowToast.getTextOfLatestToast());
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(LocalServer.asset("track_1.mp3"), in.readAllBytes());
        }
    }

    @Test
    public void theNotificationSoundWaitsForTheStoragePermissionAndALiveStreamIsRefused() throws Exception {
        select(2, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        // Without the permission, the screen asks for it with request code 2 and sets nothing yet.
        assertEquals(2, request.requestCode);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the grant carries out the pending notification-sound request for track 1,
        // whose file holds the track_2 asset.
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
        StartTest.runServices(null);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream in = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(LocalServer.asset("track_2.mp3"), in.readAllBytes());
        }

        // Track 3 is the live stream, which cannot become a sound, so a toast refuses it and the
        // alarm stays unset.
        select(3, 3);
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsTheListeningToText() {
        select(4, 2);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Remote Tone http://127.0.0.1:8765/track_3.mp3", share.getStringExtra(Intent.EXTRA_TEXT));

        screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
        // The options-menu share has no track, so it sends the general text without a title or
        // link.
        assertEquals("Listening to Last Hits", shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }
}
