/*
 * Checks the track info dialog opened from a row's context menu for three cases: an asset mp3, a
 * track fetched over HTTP, and a live stream whose status page is fetched. Before each test, two
 * LocalServer instances are started with 8765 and 8766, the screen is built with a bound
 * AudioService, and its services run once. Each test serves the files it needs, then trackInfo
 * picks the menu choice and polls until a dialog or a toast shows.
 */
package com.RENDARIX.songs.lasthits;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private HttpServer files;
    private HttpServer radio;
    private Audio573485 screen;

    @Before
    public void start() throws Exception {
        files = LocalServer.start(8765);
        radio = LocalServer.start(8766);
        StartTest.bindAudioService();
        screen = Robolectric.buildActivity(Audio573485.class).setup().get();
        StartTest.runServices(null);
    }

    @After
    public void stop() {
        // A delay of 0 closes the servers at once, without waiting for open exchanges.
        files.stop(0);
        radio.stop(0);
    }

    /** Chooses "track info" in the context menu of the row at index and waits for the lookup to end. */
    private Dialog trackInfo(int index) throws InterruptedException {
        screen.onContextItemSelected(StartTest.contextItem(6, index));
        // Polls up to 500 times with 10 ms sleeps, about 5 s in all. It idles the main looper each
        // time so that results posted back from other threads are delivered.
        for (int i = 0; i < 500; i++) {
            ShadowLooper.idleMainLooper();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // && binds tighter than ||, so any toast also ends the wait; the returned dialog may
            // then be null or an earlier one.
            if (dialog != null && dialog.isShowing() && dialog.findViewById(R.id.title_text) != null
                    || ShadowToast.getLatestToast() != null) {
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no track info");
    }

    private static String row(Dialog dialog, int id) {
        TextView text = dialog.findViewById(id);
        // A hidden row reads as "", so an empty expected value means the row is not shown.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : "";
    }

    @Test
    public void theInfoOfAnAssetMp3ShowsItsId3Tags() throws Exception {
        Dialog dialog = trackInfo(0);
        assertEquals("Morning Tone", row(dialog, R.id.title_text));
        assertEquals("The Test Band", row(dialog, R.id.artist_text));
        assertEquals("First Album", row(dialog, R.id.album_text));
        assertEquals("2019", row(dialog, R.id.year_text));
        assertEquals("A short tone made for the app.", row(dialog, R.id.description_text));
    }

    @Test
    public void theInfoOfAnHttpTrackReadsTheRemoteFilesTagsAndAFailedReadSaysSo() throws Exception {
        // The bytes of asset track_2.mp3 are served at /track_3.mp3, so the expected tags are that
        // file's.
        LocalServer.serve(files, "/track_3.mp3", 200, "audio/mpeg", LocalServer.asset("track_2.mp3"));
        Dialog dialog = trackInfo(2);
        assertEquals("Second Artist", row(dialog, R.id.artist_text));
        assertEquals("Road Songs", row(dialog, R.id.album_text));
        assertEquals("2021", row(dialog, R.id.year_text));

        // HttpServer refuses a second context for the same path, so the old one is removed first.
        files.removeContext("/track_3.mp3");
        LocalServer.serve(files, "/track_3.mp3", 404, "text/plain", new byte[0]);
        trackInfo(2);
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theInfoOfALiveStreamShowsItsServersMetadataOrTheEmptyDialog() throws Exception {
        // The expected text reads 12 as listeners, 40 as peak, 100 as max, 9 as unique, 128 as the
        // bitrate and the last field as the song.
        LocalServer.serve(radio, "/7.html", 200, "text/html",
                "<html><body>12,1,40,100,9,128,Night Song</body></html>".getBytes("UTF-8"));
        Dialog dialog = trackInfo(3);
        assertEquals("Live Radio\n\nNight Song", row(dialog, R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\nBitrate: 128 kbps",
                row(dialog, R.id.shoutcast_text));
        dialog.dismiss();
        screen.removeDialog(2); // Robolectric prepares a managed dialog only when it creates it

        radio.removeContext("/7.html");
        // A body that is not a status line leaves only the station name and no status text, yet
        // still opens the dialog rather than showing a toast.
        LocalServer.serve(radio, "/7.html", 200, "text/html", "<html><body>not a status page</body></html>".getBytes("UTF-8"));
        dialog = trackInfo(3);
        assertEquals("Live Radio", row(dialog, R.id.title_text));
        assertEquals("", row(dialog, R.id.shoutcast_text));
        assertNull(ShadowToast.getLatestToast());
        assertTrue(dialog.isShowing());
    }
}
