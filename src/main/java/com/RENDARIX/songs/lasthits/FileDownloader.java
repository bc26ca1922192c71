/*
 * An IntentService that downloads one URL per queued intent to a file or folder and reports each
 * stage as a local broadcast carrying the caller's extras. onHandleIntent runs on the worker
 * thread, reads the extras and calls downloadFile, which holds a Wi-Fi lock and passes the
 * transfer to FileFetcher.fetch with a DownloadProgressReporter as callback. Cancel requests
 * arrive on the main thread in onStartCommand, which sets the cancelled flags on the service and
 * on the current reporter. onDestroy sets the same flags, which is why url, timestamp and the
 * flags are volatile: the two threads share them.
 */
package com.RENDARIX.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.RENDARIX.songs.lasthits.FileDownloader.action.CANCEL";
    /**
     * Actions of the local broadcasts sent for each stage; each copies the extras of the starting
     * intent when one is given, then sets its own values on top.
     */
    private static final String BROADCAST_PROGRESS = "com.RENDARIX.songs.lasthits.FileDownloader.broadcast.PROGRESS";
    private static final String BROADCAST_DOWNLOADING = "com.RENDARIX.songs.lasthits.FileDownloader.broadcast.DOWNLOADING";
    private static final String BROADCAST_DOWNLOADED = "com.RENDARIX.songs.lasthits.FileDownloader.broadcast.DOWNLOADED";
    private static final String BROADCAST_ERROR = "com.RENDARIX.songs.lasthits.FileDownloader.broadcast.ERROR";
    private static final String BROADCAST_CANCELLED = "com.RENDARIX.songs.lasthits.FileDownloader.broadcast.CANCELLED";
    /**
     * FROM_URI plus TIMESTAMP identify a download, and a cancel intent must carry matching values
     * to stop it.
     */
    private static final String EXTRA_FROM_URI = "com.RENDARIX.songs.lasthits.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.RENDARIX.songs.lasthits.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.RENDARIX.songs.lasthits.extra.TO_PATH";
    private static final String EXTRA_OVERWRITE = "com.RENDARIX.songs.lasthits.extra.OVERWRITE";
    private static final String EXTRA_ACCEPT_HEADER = "com.RENDARIX.songs.lasthits.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.RENDARIX.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_PROGRESS_BYTES = "com.RENDARIX.songs.lasthits.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.RENDARIX.songs.lasthits.extra.TOTAL_BYTES";
    private static final String EXTRA_ERROR_MESSAGE = "com.RENDARIX.songs.lasthits.extra.ERROR_MESSAGE";

    /**
     * Written by the worker in onHandleIntent and read by onStartCommand on the main thread to
     * match cancel requests.
     */
    private volatile String url;
    private volatile long timestamp;
    private volatile boolean cancelled;
    /**
     * Set by onStartCommand after it has already sent CANCELLED, so onHandleIntent does not send a
     * second one.
     */
    private volatile boolean cancelReported;
    LocalBroadcastManager broadcastManager;

    /**
     * Reporter of the transfer in progress, replaced for each download; onStartCommand and
     * onDestroy flag it so the fetcher is told to stop.
     */
    DownloadProgressReporter progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel requests are answered in onStartCommand; the worker only downloads.
        if (ACTION_CANCEL.equals(intent.getAction()))
            return;
        // Stored in fields before the transfer starts so that a cancel arriving meanwhile can be
        // compared against them.
        url = intent.getStringExtra(EXTRA_FROM_URI);
        timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);

        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // With overwrite false an existing target is returned untouched and still broadcast as
        // DOWNLOADED.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (url == null || toPath == null) {
            broadcastError(url, getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Null means the download failed and an ERROR broadcast was already sent, so neither
        // branch below fires. An IllegalArgumentException from an unguessable file name is not
        // caught here.
        File file = downloadFile(url, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);

        // Cancellation wins over a returned file, so a run cancelled midway is never reported as
        // downloaded. A cancel request has reported itself already; only a transfer ended by
        // onDestroy is reported here.
        if (cancelled) {
            if (!cancelReported)
                broadcastCancelled(url, intent);
        } else if (file != null) {
            Intent downloadedIntent = new Intent();
            downloadedIntent.setAction(BROADCAST_DOWNLOADED);
            downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null)
                downloadedIntent.putExtras(intent.getExtras());
            downloadedIntent.putExtra(EXTRA_FROM_URI, url);
            downloadedIntent.putExtra(EXTRA_TO_PATH, file.getAbsolutePath());
            broadcastManager.sendBroadcast(downloadedIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before super queues the intent, so a cancel takes effect while
        // the worker is busy; the queued cancel intent is later skipped by onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String cancelUrl = intent.getStringExtra(EXTRA_FROM_URI);
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // ignore cancel requests older than the current download
                boolean processCancellation = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

                // && binds tighter than ||, so a cancel with no URL stops whatever is current
                // regardless of timestamp. Otherwise the URL must be non-empty, equal the current
                // one and pass the timestamp check.
                if (cancelUrl == null || cancelUrl.length() > 0 &&
                                            cancelUrl.equals(url) && processCancellation) {
                    // Written before cancelled: the worker reads cancelled first, and seeing it
                    // true guarantees it also sees cancelReported.
                    cancelReported = true;
                    cancelled = true;

                    if (progressListener != null)
                        progressListener.cancelled = true;

                    broadcastCancelled(url, intent);

                    // Asks the system to stop the service, which leads to onDestroy and sets the
                    // flags again.
                    stopSelf();
                }
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A transfer still running is told to stop at its next progress report. onHandleIntent
        // then broadcasts CANCELLED itself, since no cancel request reported it.
        cancelled = true;

        if (progressListener != null)
            progressListener.cancelled = true;

        super.onDestroy();
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader,
                              Collection<String> unacceptableMimeTypes, boolean overwrite,
                              Intent sourceIntent) {
        if (fromUri == null || toPath == null)
            return null;

        File file = new File(toPath);
        // A folder target gets a name guessed from the URL, e.g. a URL ending in song.mp3 saved
        // into /x gives /x/song.mp3.
        if (file.isDirectory()) {
            String filename = URLUtil.guessFileName(fromUri, null, null);
            if (filename == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }

            file = new File(file, filename);
        }

        // Returns before taking the Wi-Fi lock or sending DOWNLOADING.
        if (!overwrite && file.exists()) {
            return file;
        }

        WifiManager.WifiLock wifiLock = null;
        try {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
            if (wifiLock != null) {
                // Not reference counted, so the single release in finally frees it however many
                // times it was acquired.
                wifiLock.setReferenceCounted(false);
                try {
                    wifiLock.acquire();
                } catch (UnsupportedOperationException ex) {
                    // A failed acquire is only logged and the download continues without the lock.
                    ex.printStackTrace();
                }
            }

            String toPathAbsolute = file.getAbsolutePath();
            Intent downloadingIntent = new Intent();
            downloadingIntent.setAction(BROADCAST_DOWNLOADING);
            downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (sourceIntent != null)
                downloadingIntent.putExtras(sourceIntent.getExtras());
            downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
            downloadingIntent.putExtra(EXTRA_TO_PATH, toPathAbsolute);
            broadcastManager.sendBroadcast(downloadingIntent);

            // A new reporter per download starts with cancelled false. It is stored in the field
            // before fetch so a cancel can reach it, and gets its own copy of the starting intent.
            progressListener = new DownloadProgressReporter(fromUri, new Intent(sourceIntent));

            FileFetcher.fetch(fromUri, file, acceptHeader, unacceptableMimeTypes, progressListener);

            // Returned even if the transfer was stopped by cancellation; onHandleIntent checks
            // cancelled before treating it as downloaded.
            return file;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(fromUri, e.getMessage(), sourceIntent);
        } finally {
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        return null;
    }


    /**
     * Callback driven by FileFetcher: setTotalBytes sizes the chunks, and reportProgress
     * broadcasts progress and answers whether to stop.
     */
    private final class DownloadProgressReporter implements FileFetcher.ProgressCallback {

        private String url;
        private long totalBytes;
        private Intent intent;
        volatile boolean cancelled;

        DownloadProgressReporter(String url, Intent intent) {
            this.url = url;
            this.intent = intent;
        }

        @Override
        public final int getChunkSize() {
            //set chunk size to 1/20th of total size, but no smaller than 2MB
            return Math.max((int) (totalBytes * 0.05), 2048 * 1024);
        }

        @Override
        public final boolean reportProgress(long progressBytes) {
            // Once cancelled, no further PROGRESS broadcasts are sent; the returned flag tells the
            // fetcher to stop.
            if (!cancelled) {
                Intent progressIntent = new Intent();
                progressIntent.setAction(BROADCAST_PROGRESS);
                progressIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null)
                    progressIntent.putExtras(intent.getExtras());
                progressIntent.putExtra(EXTRA_FROM_URI, url);
                progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
                progressIntent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(progressIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }
    }

    private void broadcastError(String fromUri, String errorMessage, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastCancelled(String fromUri, Intent sourceIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (sourceIntent != null)
            intent.putExtras(sourceIntent.getExtras());
        // The URL can be null when a cancel request without URL arrives while nothing is
        // downloading.
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

}
