/*
 * Robolectric tests of AudioCacheService and FileDownloader against a local HTTP server on port
 * 8765. They cover a full download followed by a reload, a repeat request and a delete; error
 * answers; and cancelling a download mid-transfer. Each test starts from a cache switched to the
 * tracking file with its broadcasts cleared, and it records cache and downloader broadcasts into a
 * list. The services the cache starts are run by hand through runServices. The slow-download tests
 * run the downloader's worker on a real thread and hold the server between the two halves of the
 * body with a latch.
 */
package com.RENDARIX.songs.lasthits;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
    private static final String PREFIX = "com.RENDARIX.songs.lasthits.";
    /**
     * track_3.mp3 is served with the bytes of the asset track_2.mp3, and the first test compares
     * the downloaded file against those bytes.
     */
    private static final String TRACK = "http://127.0.0.1:8765/track_3.mp3";
    private static final String SLOW_TRACK = "http://127.0.0.1:8765/slow.mp3";
    private static final String TRACKING_FILE = "Audio573485_cache.dat";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Collects start intents for other services; the first test expects the autoplay PLAY intent
     * here.
     */
    private final List<Intent> otherServices = new ArrayList<>();
    private HttpServer server;
    private AudioCacheService cache;
    private Intent fetch;

    @Before
    public void start() throws Exception {
        server = LocalServer.start(8765);
        LocalServer.serve(server, "/track_3.mp3", 200, "audio/mpeg", LocalServer.asset("track_2.mp3"));
        // LocalServer sends an empty body with length -1, so this 404 carries no content.
        LocalServer.serve(server, "/missing.mp3", 404, "text/plain", new byte[0]);
        // A 200 answer whose text/html type the cache must refuse.
        LocalServer.serve(server, "/page.mp3", 200, "text/html", "<html></html>".getBytes("UTF-8"));
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"DOWNLOADING", "DOWNLOADED", "STATUS_CHANGE", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(PREFIX + "AudioCache.broadcast." + name);
        }
        filter.addAction(PREFIX + "FileDownloader.broadcast.CANCELLED");
        StartTest.record(filter, broadcasts);
        cache = startCache();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** A cache service on the tracking file, as a bound client switches it. */
    private AudioCacheService startCache() {
        AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
        service.switchCache(TRACKING_FILE, false);
        runServices();
        // Clears the broadcasts caused by the switch, so each test sees only its own.
        broadcasts.clear();
        return service;
    }

    /** Runs the services the cache starts, as the system would. */
    private void runServices() {
        StartTest.runServices(null, cache, otherServices);
    }

    /** Runs the services and the main looper until done holds, for at most millis. */
    private void awaitBackgroundWork(int millis, BooleanSupplier done) throws InterruptedException {
        // Polls every 10 ms, so 2000 ms gives at most 200 rounds; it stops early once done holds
        // and does not fail on timeout, which leaves that to the caller's asserts.
        for (int i = 0; i < millis / 10 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            runServices();
        }
    }

    /**
     * Downloads slow.mp3 through the cache and a downloader whose worker runs on its own thread; the
     * server sends the first half, then waits for release before the second.
     */
    private FileDownloader startSlowDownload(CountDownLatch release) throws InterruptedException {
        CountDownLatch sent = new CountDownLatch(1);
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            // Announces 200000 bytes but sends only 100000 until release, so the downloader stays
            // mid-transfer.
            exchange.sendResponseHeaders(200, 200000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[100000]);
                out.flush();
                sent.countDown();
                // Waits at most 10 seconds, so the server thread cannot hang the run if a test
                // never releases it.
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[100000]);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        cache.onStartCommand(cacheIntent("DOWNLOAD", SLOW_TRACK), 0, 1);
        // The cache's download request starts FileDownloader; that start intent is taken here and
        // delivered by hand.
        fetch = shadowOf(app).getNextStartedService();
        FileDownloader downloader = Robolectric.buildIntentService(FileDownloader.class, fetch).create().get();
        // Goes through onStartCommand, so the intent is queued to the IntentService's own worker
        // thread instead of being handled on this one.
        downloader.onStartCommand(fetch, 0, 1);
        // Returns only after the first half has been sent, so a cancel that follows arrives
        // mid-download.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        return downloader;
    }

    private Intent cancelIntent(long timestamp) {
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(PREFIX + "extra.FROM_URI", SLOW_TRACK);
        // The downloader compares this timestamp with that of the running download; the last test
        // shows that an older one leaves the download running.
        cancel.putExtra(PREFIX + "extra.TIMESTAMP", timestamp);
        return cancel;
    }

    /** Lets the downloader's worker end what it has queued, waits for it, then runs the services. */
    private void finishWorker(FileDownloader downloader) throws InterruptedException {
        // mServiceLooper is IntentService's private worker looper, reached by reflection.
        Looper looper = ReflectionHelpers.getField(downloader, "mServiceLooper");
        // quitSafely lets messages already queued, such as the download, finish before the thread
        // ends, and join waits up to 10 seconds for it.
        looper.quitSafely();
        looper.getThread().join(10000);
        runServices();
    }

    private Intent cacheIntent(String action, String uri) {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        return intent;
    }

    private Intent broadcast(String name) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals(PREFIX + "AudioCache.broadcast." + name)) {
                return intent;
            }
        }
        return null;
    }

    private List<String> statuses() {
        List<String> statuses = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")) {
                statuses.add(intent.getStringExtra(PREFIX + "extra.STATUS"));
            }
        }
        return statuses;
    }

    @Test
    public void aDownloadedTrackLiesInTheCacheReadsDownloadedAfterAReloadAndIsDeleted() throws Exception {
        Intent download = cacheIntent("DOWNLOAD", TRACK);
        download.putExtra(PREFIX + "extra.AUTOPLAY", true);
        Intent play = new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class);
        // With AUTOPLAY set, the cache fires this PendingIntent once the file is downloaded, which
        // shows up as the PLAY start checked below.
        download.putExtra(PREFIX + "extra.AUTOPLAY_INTENT", PendingIntent.getService(app, 1, play, PendingIntent.FLAG_IMMUTABLE));
        cache.onStartCommand(download, 0, 1);
        // While downloading, the cache runs in the foreground under the download notification id.
        assertEquals(R.id.audio_download_notification, shadowOf(cache).getLastForegroundNotificationId());
        runServices();

        File file = new File(broadcast("DOWNLOADED").getStringExtra(PREFIX + "extra.TO_PATH"));
        assertEquals(new File(cache.currentMap.getCacheDirectory()), file.getParentFile());
        assertArrayEquals(LocalServer.asset("track_2.mp3"), Files.readAllBytes(file.toPath()));
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
        assertTrue(broadcast("DOWNLOADING") != null);
        assertEquals(PREFIX + "audio.action.PLAY", otherServices.get(0).getAction());
        assertTrue(app.getFileStreamPath(TRACKING_FILE).exists());

        cache.onDestroy();
        // Unregisters the in-memory map for the tracking file, so the DOWNLOADED status read below
        // has to come from what the first service saved.
        AudioCacheService.registerMap(TRACKING_FILE, null);
        cache = startCache();
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItem(TRACK).status);

        cache.onStartCommand(cacheIntent("DOWNLOAD", TRACK), 0, 2);
        runServices();
        assertEquals(file.getPath(), broadcast("ALREADY_IN_CACHE").getStringExtra(PREFIX + "extra.TO_PATH"));
        // The fresh service never went to the foreground, because a track already cached needs no
        // download.
        assertEquals(0, shadowOf(cache).getLastForegroundNotificationId());

        cache.onStartCommand(cacheIntent("DELETE", TRACK), 0, 3);
        awaitBackgroundWork(2000, () -> broadcast("DELETED") != null); // the file is deleted by a background task
        assertEquals(TRACK, broadcast("DELETED").getStringExtra(PREFIX + "extra.FROM_URI"));
        assertFalse(file.exists());
    }

    @Test
    public void aDownloadAnsweredWith404OrAPageEndsInTheErrorBroadcastAndLeavesNoFile() {
        cache.onStartCommand(cacheIntent("DOWNLOAD", "http://127.0.0.1:8765/missing.mp3"), 0, 1);
        runServices();
        assertEquals("HTTP 404 for http://127.0.0.1:8765/missing.mp3", broadcast("ERROR").getStringExtra(PREFIX + "extra.FILE"));
        // The last status must be ERROR, whatever statuses came before it.
        assertEquals("ERROR", statuses().get(statuses().size() - 1));

        broadcasts.clear();
        cache.onStartCommand(cacheIntent("DOWNLOAD", "http://127.0.0.1:8765/page.mp3"), 0, 2);
        runServices();
        assertEquals("Unacceptable content type text/html for http://127.0.0.1:8765/page.mp3", broadcast("ERROR").getStringExtra(PREFIX + "extra.FILE"));
        // Neither failed answer may leave a partial file in the cache directory.
        assertEquals(0, new File(cache.currentMap.getCacheDirectory()).list().length);
    }

    @Test
    public void aCancelledDownloadLeavesNoFileAndIsReportedOnce() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        FileDownloader downloader = startSlowDownload(release);
        // A cancel stamped now is newer than the running download, so it stops that download, and
        // the downloader stops itself at once.
        downloader.onStartCommand(cancelIntent(System.currentTimeMillis()), 0, 2);
        assertTrue(shadowOf(downloader).isStoppedBySelf());
        downloader.onDestroy();
        // Releases the server only after destroy, so the worker wakes to find its download
        // cancelled.
        release.countDown();
        finishWorker(downloader);

        // Exactly one FileDownloader broadcast, the CANCELLED one, may arrive, even though both
        // the cancel and the woken worker end the download.
        assertEquals(1, broadcasts.stream().filter(b -> b.getAction().contains("FileDownloader")).count());
        assertEquals(List.of("QUEUED", "DOWNLOADING", "CANCELLED"), statuses());
        assertEquals(0, new File(cache.currentMap.getCacheDirectory()).list().length);
    }

    @Test
    public void aCancelOlderThanTheRunningDownloadLetsItFinish() throws Exception {
        CountDownLatch release = new CountDownLatch(1);
        FileDownloader downloader = startSlowDownload(release);
        // One millisecond before the download's own timestamp, so the cancel is older and is
        // ignored.
        downloader.onStartCommand(cancelIntent(fetch.getLongExtra(PREFIX + "extra.TIMESTAMP", 0) - 1), 0, 2);
        release.countDown();
        finishWorker(downloader);

        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses());
    }
}
