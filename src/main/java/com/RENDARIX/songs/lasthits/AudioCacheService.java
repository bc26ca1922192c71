package com.RENDARIX.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service for caching songs listed in an audio cache tracking file.
 * <p>
 * Each tracking file has its own audio cache map. Only one map is current at a time.
 * <p>
 * Downloads run in the foreground with an ongoing notification that shows the download progress.
 */

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Cache maps registered by tracking file name.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Registers a map in the shared registry under a tracking file name, or unregisters it when
     * map is null. Empty or null names are ignored. The registry is static, so maps outlive this
     * service instance. It is created on first registration, which is why readers must handle it
     * being null.
     */
    public static void registerMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }

        if (map != null) {
            cacheMaps.put(filename, map);
        } else {
            cacheMaps.remove(filename);
        }
    }

    /**
     * Check if a filename is persistently registered as not found.
     *
     * @param context The current context.
     * @param filename The filename to check.
     * @return True if the filename is permanently registered as not found.
     */
    static boolean isNotFound(Context context, String filename) {
        // An empty name always counts as found. The flag is read from the "AudioCacheService"
        // preferences under "notfound_" plus the name, so file "x" uses key "notfound_x".
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    /**
     * Persistently registers a filename as not found.
     *
     * @param context The current context.
     * @param filename The filename to register.
     */
    private static void markNotFound(Context context, String filename) {
        // Only ever sets the flag to true; nothing here clears it again. apply() writes to disk in
        // the background, so the write is not finished on return.
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for a name never registered, and before the first
     * registration.
     */
    public static AudioCacheMap findMap(String filename) {
        if (filename != null && filename.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Receives the results of AudioCacheLoader. A plain load only takes effect for the current
     * tracking file. A merge-and-delete load folds the loaded map into the current one and retires
     * the loaded file.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Cache loaded by AudioCacheLoader, or loaded for merging and deleting
            if ("com.RENDARIX.songs.lasthits.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FILENAME");

                /* Validate the filename */
                if (filename == null || filename.length() <= 0) return;

                /* Merge the loaded map into the current one and drop its file */
                boolean mergeAndDelete = intent.getBooleanExtra("com.RENDARIX.songs.lasthits.extra.MERGE_AND_DELETE", false);
                boolean merged = false;
                if (mergeAndDelete) {
                    // Merging a file into itself is skipped, as is merging a file whose map is not
                    // in memory; in that case merged stays false and nothing is broadcast.
                    if (filename.length() > 0 && !filename.equals(currentFile)) {
                        AudioCacheMap loadedMap = AudioCacheService.findMap(filename);
                        if (loadedMap != null) {
                            /* Already exists in memory. Switch to it. */
                            loadedMap.mapListener = mapListener;
                            loadedMap.statusListener = statusListener;
                            /* And merge with current. */
                            if (loadedMap != currentMap && currentMap != null) {
                                // Entries of the current map are merged into the loaded one, and
                                // the loaded map then becomes current.
                                loadedMap.mergeFrom(currentMap);
                            }
                            currentMap = loadedMap;
                            // The adopted map now stands for the current tracking file. The loaded
                            // file's own registry entry is dropped below, so only currentFile
                            // points to it.
                            AudioCacheService.registerMap(currentFile, currentMap);
                            /* Delete file! */
                            File file = getFileStreamPath(filename);
                            final String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask task = new FileDeleteTask(
                                        new FileDeleteTask.DeleteListener() {
                                            @Override
                                            public void onDeleted(boolean success) {
                                            }
                                        });
                                // The result of deleting the merged file is not reported; the
                                // deletion runs in the background.
                                task.execute(path);
                            }

                            /* Persist notfound */
                            AudioCacheService.markNotFound(AudioCacheService.this, filename);
                            if (cacheMaps != null) {
                                cacheMaps.remove(filename);
                            }
                            merged = true;
                        }
                    }
                }

                // After a merge, the broadcast carries the merged file's name, not currentFile.
                if (merged) {
                    lastActivity = System.currentTimeMillis();

                    broadcastLoaded(filename);
                } else if (!mergeAndDelete) {
                    // A plain load result for a file that is no longer current is ignored, so a
                    // slow load cannot replace the map the user switched to since.
                    if (filename.equals(currentFile)) {
                        // switchCache finds the map registered when the load began and merges the
                        // entries gathered meanwhile into it.
                        switchCache(filename, true);
                        if (filename.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        lastActivity = System.currentTimeMillis();

                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.RENDARIX.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FILENAME");
                // Only a cancellation of the file being loaded is reported and clears the loading
                // state.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.RENDARIX.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FILENAME");

                // When merging, a missing file is just remembered as not found and no error is
                // shown. Otherwise, an error is shown only for the file being loaded.
                if (intent.getBooleanExtra("com.RENDARIX.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.RENDARIX.songs.lasthits.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FILENAME");
                // Errors while loading a file for merging are not reported.
                if (! intent.getBooleanExtra("com.RENDARIX.songs.lasthits.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Receives the results of AudioCacheSaver. Only results for savingFilename count, so results
     * of a save replaced by a later one are ignored. Whether the save succeeds, is cancelled or
     * fails, a queued file is loaded afterwards.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.RENDARIX.songs.lasthits.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Recording the save time makes hasChanged() false until the next status
                    // change.
                    lastSave = System.currentTimeMillis();

                    broadcastSaved(filename);

                    savingFilename = "";

                    // Loading waits until the save has ended, so the tracking file is not read
                    // while it is being written.
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.RENDARIX.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.RENDARIX.songs.lasthits.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadCache(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader broadcasts. A download is handled if it was started for the current
     * tracking file, or if its uri is also stored in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile;
            // The tracking file name comes from the AUDIO_CACHE_FILENAME extra set in download().
            if (cacheFilename != null && cacheFilename.equals(currentFile)) {
                /* Belongs to current file. */
                isCurrentFile = true;
            } else {
                /* Does NOT belong to the current file. */
                isCurrentFile = false;
            }

            if ("com.RENDARIX.songs.lasthits.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || currentMap.isStored(fromUri))) {
                    String toPath = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.TO_PATH");
                    currentMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // The uri is added here too, so downloads started elsewhere also count as
                    // pending. The set ignores duplicates.
                    AudioCacheService.this.addPending(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.RENDARIX.songs.lasthits.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentMap.isStored(fromUri)) {
                        String toPath = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.TO_PATH");

                        // The entry is marked persistent before its status changes, so it is
                        // already persistent when the status listener fires.
                        currentMap.setPersistent(fromUri, true);
                        currentMap.setItemStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        /* Pass on autoplay if requested. */
                        if (intent.getBooleanExtra("com.RENDARIX.songs.lasthits.extra.AUTOPLAY", false)) {
                            PendingIntent autoplay = intent.getParcelableExtra("com.RENDARIX.songs.lasthits.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Ignored.
                                }
                            }
                        }

                        /* Only count down if this belongs to the current cache or the entry
                         * is pending */
                        boolean countDown = (isCurrentFile || isPending(fromUri));

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // activeDownloads counts downloads in flight. When it drains to zero, a
                        // changed cache is saved and the foreground notification is removed. It is
                        // clamped at zero because end broadcasts can outnumber the increments.
                        if (countDown) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Downloads started for another tracking file are recorded in that file by
                    // AudioCacheUpdater. This runs even when the uri is also in the current map.
                    if (!isCurrentFile) {
                        /* Let the AudioCacheUpdater record the download in its own cache file,
                         * passing on the download extras. */
                        String toPath = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.TO_PATH");
                        if (cacheFilename != null && ! cacheFilename.isEmpty() &&
                                fromUri != null && ! fromUri.isEmpty() &&
                                toPath != null && ! toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.RENDARIX.songs.lasthits.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                    getApplicationContext(), AudioCacheUpdater.class);

                            // Copying all downloader extras forwards the autoplay flag and intent as
                            // well. The explicit extras below then overwrite any copied values
                            // under the same keys.
                            updaterIntent.putExtras(intent.getExtras());

                            updaterIntent.putExtra("com.RENDARIX.songs.lasthits.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updaterIntent.putExtra("com.RENDARIX.songs.lasthits.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.RENDARIX.songs.lasthits.extra.PATH", toPath);

                            // AudioCacheUpdater is started as a foreground service, so it can run
                            // while the app is in the background.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }

            if ("com.RENDARIX.songs.lasthits.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || currentMap.isStored(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.RENDARIX.songs.lasthits.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.RENDARIX.songs.lasthits.extra.TOTAL_BYTES", 0);

                    String toPath = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.TO_PATH");
                    String toFile;
                    if (toPath != null) {
                        // Keeps only the name after the last separator, trying '/' first and then
                        // '\': "/a/b/song.mp3" gives "song.mp3", and "a\b.mp3" gives "b.mp3".
                        int slash = toPath.lastIndexOf('/');
                        if (slash < 0) {
                            slash = toPath.lastIndexOf('\\');
                        }
                        if (slash >= 0) {
                            toFile = toPath.substring(slash + 1);
                        } else {
                            toFile = toPath;
                        }
                    } else {
                        toFile = "";
                    }

                    // The byte counts are cast to int for setProgress, and indeterminate mode is
                    // off.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFile)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Using the same id as startForeground replaces the foreground notification in
                    // place instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
                return;
            }

            if ("com.RENDARIX.songs.lasthits.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || currentMap.isStored(fromUri))) {
                    currentMap.setItemStatus(fromUri, CacheItem.CacheStatus.CANCELLED);

                    boolean countDown = (isCurrentFile || isPending(fromUri));
                    if (countDown) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }

            if ("com.RENDARIX.songs.lasthits.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || currentMap.isStored(fromUri))) {
                    currentMap.setItemStatus(fromUri, CacheItem.CacheStatus.ERROR);

                    // A message supplied by the downloader is forwarded in the FILE extra. Without
                    // one, the generic error with an empty FILE is sent.
                    String userError = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.ERROR_MESSAGE");
                    if (userError != null && userError.length() > 0) {
                        Intent bc = new Intent();
                        bc.setAction("com.RENDARIX.songs.lasthits.AudioCache.broadcast.ERROR");
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        bc.putExtra("com.RENDARIX.songs.lasthits.extra.FILE", userError);
                        localBroadcaster.sendBroadcast(bc);
                    } else {
                        broadcastError();
                    }

                    boolean countDown = (isCurrentFile || isPending(fromUri));
                    if (countDown) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives the results of AudioCacheUpdater. Only uris in the pending set lower
     * activeDownloads, and a SAVED result broadcasts DOWNLOADED in both branches.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.RENDARIX.songs.lasthits.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.PATH");

                    /* Pass on autoplay if requested. */
                    if (intent.getBooleanExtra("com.RENDARIX.songs.lasthits.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.RENDARIX.songs.lasthits.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Ignored.
                            }
                        }
                    }

                    /* Only count down if the entry is pending */
                    boolean countDown = isPending(fromUri);

                    if (countDown) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(fromUri, toPath);
                    }
                }
            } else if ("com.RENDARIX.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    /* Only count down if the entry is pending */
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.RENDARIX.songs.lasthits.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    /* Only count down if the entry is pending */
                    if (isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    LocalBroadcastManager localBroadcaster;

    String currentFile = "";
    private String queuedFile = "";

    private long lastActivity;
    private long lastSave;

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    private Set<String> pendingDownloads;

    private int activeDownloads;

    /**
     * The builder is created once and reused. Callers overwrite the content text, and the progress
     * update overwrites the progress, on every use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * The set holds uri keys. It is created on first use and set to null again whenever it
     * empties, which isPending() allows for.
     */
    private void addPending(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private String savingFilename;
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Turns file deletions reported by a map into DELETED or error broadcasts.
     */
    private AudioCacheMap.FileDeleteCallback mapListener = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleted(String filename, String path, boolean success) {
            if (success) {
                broadcastDeleted(filename, path);
            } else {
                broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * Maps pick up statusListener only when it is assigned after construction, as in onCreate()
     * and switchCache().
     */
    AudioCacheMap currentMap = new AudioCacheMap(mapListener);

    private AudioCacheApi.CacheListener statusListener = new AudioCacheApi.CacheListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheStatus status) {
            // Every status change moves lastActivity past lastSave. That makes hasChanged() true,
            // so the next drain of activeDownloads or onDestroy() saves the cache.
            lastActivity = System.currentTimeMillis();

            broadcastStatusChange(fromUri, status);

            if (listener != null) {
                listener.onStatusChanged(fromUri, status);
            }
        }
    };

    /**
     * Broadcasts that the downloaded file of a uri was deleted.
     *
     * @param fromUri The uri the file was downloaded from.
     * @param toPath The path of the deleted file.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent bc = new Intent();
        bc.setAction("com.RENDARIX.songs.lasthits.AudioCache.broadcast.DELETED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI", fromUri);
        bc.putExtra("com.RENDARIX.songs.lasthits.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(bc);
    }

    /**
     * Broadcasts that there was an error in the AudioCache.
     */
    final void broadcastError() {
        Intent bc = new Intent();
        bc.setAction("com.RENDARIX.songs.lasthits.AudioCache.broadcast.ERROR");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.RENDARIX.songs.lasthits.extra.FILE", "");
        localBroadcaster.sendBroadcast(bc);
    }

    /**
     * Broadcasts an error message relating to a particular file.
     *
     * @param file The file the error relates to.
     * @param error The error message to show to the user.
     */
    final void broadcastErrorMessage(String file, String error) {
        Intent bc = new Intent();
        bc.setAction("com.RENDARIX.songs.lasthits.AudioCache.broadcast.ERROR");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.RENDARIX.songs.lasthits.extra.ERROR_MESSAGE", error);
        bc.putExtra("com.RENDARIX.songs.lasthits.extra.FILE", file);
        localBroadcaster.sendBroadcast(bc);
    }

    /**
     * Broadcasts that a tracking file was loaded in the AudioCache.
     *
     * @param file The tracking file name (not path!).
     */
    final void broadcastLoaded(String file) {
        Intent bc = new Intent();
        bc.setAction("com.RENDARIX.songs.lasthits.AudioCache.broadcast.LOADED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.RENDARIX.songs.lasthits.extra.FILENAME", file);
        localBroadcaster.sendBroadcast(bc);
    }

    /**
     * Broadcasts that loading or saving a tracking file was cancelled.
     *
     * @param file The tracking file name (not path!).
     */
    final void broadcastCancelled(String file) {
        Intent bc = new Intent();
        bc.setAction("com.RENDARIX.songs.lasthits.AudioCache.broadcast.CANCELLED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.RENDARIX.songs.lasthits.extra.FILENAME", file);
        localBroadcaster.sendBroadcast(bc);
    }

    /**
     * Broadcasts that a tracking file was saved by the AudioCache.
     *
     * @param file The tracking file name (not path!).
     */
    final void broadcastSaved(String file) {
        Intent bc = new Intent();
        bc.setAction("com.RENDARIX.songs.lasthits.AudioCache.broadcast.SAVED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.RENDARIX.songs.lasthits.extra.FILENAME", file);
        localBroadcaster.sendBroadcast(bc);
    }

    /**
     * Broadcasts that an audio track was downloaded through AudioCache.
     *
     * @param fromUri The uri which requested downloading.
     * @param toPath The path of the downloaded file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent bc = new Intent();
        bc.setAction("com.RENDARIX.songs.lasthits.AudioCache.broadcast.DOWNLOADED");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI", fromUri);
        bc.putExtra("com.RENDARIX.songs.lasthits.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(bc);
    }

    /**
     * Broadcasts that an audio track is being downloaded through AudioCache.
     *
     * @param fromUri The uri which requested downloading.
     * @param toPath The path of the downloaded file.
     */
    final void broadcastDownloading(String fromUri, String toPath) {
        Intent bc = new Intent();
        bc.setAction("com.RENDARIX.songs.lasthits.AudioCache.broadcast.DOWNLOADING");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI", fromUri);
        bc.putExtra("com.RENDARIX.songs.lasthits.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(bc);
    }

    /**
     * Broadcasts the status change of a uri in the AudioCache.
     *
     * @param fromUri The uri which requested downloading.
     * @param status The new status.
     */
    final void broadcastStatusChange(String fromUri, CacheItem.CacheStatus status) {
        Intent bc = new Intent();
        bc.setAction("com.RENDARIX.songs.lasthits.AudioCache.broadcast.STATUS_CHANGE");
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        bc.putExtra("com.RENDARIX.songs.lasthits.extra.STATUS", status.name());
        bc.putExtra("com.RENDARIX.songs.lasthits.extra.FILE", fromUri);
        localBroadcaster.sendBroadcast(bc);
    }

    /**
     * Nothing is started for a null or empty name, a null map, or a file already being saved. The
     * saver receives only the file name, so the map is registered under that name first. Starting
     * a save of another file replaces savingFilename, so results of the earlier save are ignored.
     */
    private void startSave(String filename, AudioCacheMap map) {
        /* If already saving the same file, don't bother entering. */
        if (filename != null && filename.length() > 0 && map != null &&
                !filename.equals(savingFilename)) {
            Intent i = new Intent(AudioCacheService.this, AudioCacheSaver.class);

            AudioCacheService.registerMap(filename, map);

            i.putExtra("com.RENDARIX.songs.lasthits.extra.FILENAME", filename);

            savingFilename = filename;
            ContextCompat.startForegroundService(this, i);
        }
    }

    private void saveIfChanged() {
        if (hasChanged()) {
            startSave(currentFile, currentMap);
        }
    }

    /**
     * Compares millisecond timestamps: lastActivity 1000 with lastSave 900 is true, and equal
     * values are false.
     */
    private boolean hasChanged() {
        return lastActivity > lastSave;
    }

    /**
     * This function gets the item associated with the given fromUri.
     *
     * @param fromUri The uri which requested downloading.
     * @return The CacheItem.
     */
    public final CacheItem getItem(String fromUri) {
        if (currentMap != null) {
            return currentMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }

    /**
     * This function checks if the fromUri is stored by AudioCacheService.
     *
     * @param fromUri The uri which requested downloading.
     * @return Boolean, true if stored in memory.
     */
    public final boolean isStored(String fromUri) {
        if (currentMap != null) {
            return currentMap.isStored(fromUri);
        } else {
            return false;
        }
    }

    /**
     * This function checks if the fromUri resource has been downloaded as a file.
     *
     * @param fromUri The uri which requested downloading.
     * @return Boolean, true if a file is recorded for the uri.
     */
    public final boolean hasFile(String fromUri) {
        if (currentMap != null) {
            return currentMap.hasFile(fromUri);
        } else {
            return false;
        }
    }

    /**
     * This function gets the file path associated with the given fromUri.
     *
     * @param fromUri The uri which requested downloading.
     * @return String with the file path.
     */
    public final String getFilePath(String fromUri) {
        if (currentMap != null) {
            return currentMap.getFilePath(fromUri);
        } else {
            return "";
        }
    }

    /**
     * Updates the progress for the given item key.
     *
     * @param key The uri key.
     * @param progress The progress value.
     */
    public final void updateProgress(String key, int progress) {
        if (currentMap != null) {
            currentMap.updateProgress(key, progress);
        }
    }

    /**
     * Sets the status for the given item key.
     *
     * @param key The uri key.
     * @param status The new status.
     */
    public final void setItemStatus(String key, CacheItem.CacheStatus status) {
        if (currentMap != null) {
            currentMap.setItemStatus(key, status);
        }
    }

    /**
     * Sets whether the entry for the given item key is persistent.
     *
     * @param key The uri key.
     * @param persistent Whether the entry is persistent.
     */
    public final void setPersistent(String key, boolean persistent) {
        if (currentMap != null) {
            currentMap.setPersistent(key, persistent);
        }
    }

    /**
     * This function queues the fromUri into the FileDownloader for download.
     *
     * @param fromUri The uri which requested downloading.
     * @return True if the item is pending, already in the cache, or was queued.
     */
    public final boolean queueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    /**
     * This function downloads the fromUri using the FileDownloader.
     *
     * @param fromUri The uri which requested downloading.
     * @param overwrite Whether to download again if a file already exists for the fromUri.
     * @param autoplay If autoplay should be set up or not.
     * @param autoplayPendingIntent The PendingIntent to send for autoplay.
     * @return True if the item is pending, already in the cache, or was queued.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayPendingIntent) {
        /* Is the download already pending? */
        if (isPending(fromUri)) {
            return true;
        }

        if (currentMap != null) {
            if (fromUri != null && fromUri.length() > 0) {
                /* First, check if the file already exists. */
                if (!overwrite && currentMap.hasFile(fromUri)) {
                    String path = currentMap.getFilePath(fromUri);
                    if (new File(path).exists()) {
                        /* File exists. Notify activity that it can be loaded. */
                        currentMap.setItemStatus(fromUri, CacheItem.CacheStatus.READY);

                        Intent bc = new Intent();
                        bc.setAction("com.RENDARIX.songs.lasthits.AudioCache.broadcast.ALREADY_IN_CACHE");
                        bc.addCategory(Intent.CATEGORY_DEFAULT);
                        bc.putExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI", fromUri);
                        bc.putExtra("com.RENDARIX.songs.lasthits.extra.TO_PATH", path);
                        localBroadcaster.sendBroadcast(bc);

                        return true;
                    }
                }

                if (NetworkChecker.isConnected()) {
                    currentMap.setItemStatus(fromUri, CacheItem.CacheStatus.QUEUED);
                    File directory = new File(currentMap.getCacheDirectory());
                    // The result is ignored; mkdirs() returns false when the directory already
                    // exists.
                    directory.mkdirs();

                    String toPath = currentMap.createFilePath(fromUri);
                    // The path is stored before the map is read back for the TO_PATH extra.
                    currentMap.setPath(fromUri, toPath);

                    Intent service = new Intent(this, FileDownloader.class);
                    service.putExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI", fromUri);
                    service.putExtra("com.RENDARIX.songs.lasthits.extra.ACCEPT_HEADER", "audio/*");
                    service.putExtra("com.RENDARIX.songs.lasthits.extra.TO_PATH", currentMap.getFilePath(fromUri));

                    service.putExtra("com.RENDARIX.songs.lasthits.extra.AUTOPLAY", autoplay);
                    // The receiver compares this name with currentFile to tell which tracking file
                    // the download belongs to.
                    service.putExtra("com.RENDARIX.songs.lasthits.extra.AUDIO_CACHE_FILENAME", currentFile);
                    service.putExtra("com.RENDARIX.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayPendingIntent != null) {
                        service.putExtra("com.RENDARIX.songs.lasthits.extra.AUTOPLAY_INTENT", autoplayPendingIntent);
                    }

                    /* Existing files were checked above. */
                    service.putExtra("com.RENDARIX.songs.lasthits.extra.OVERWRITE", false);

                    /* Reject HTML pages returned instead of audio. */
                    ArrayList<String> unacceptableTypes = new ArrayList<>();
                    unacceptableTypes.add("text/html");
                    service.putStringArrayListExtra("com.RENDARIX.songs.lasthits.extra.UNACCEPTABLE_MIME_TYPES",
                            unacceptableTypes);

                    // Counted and shown only for a download that is queued, as each one ends in a
                    // broadcast that counts it down.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();
                    activeDownloads++;
                    startForeground(R.id.audio_download_notification, notification);
                    startService(service);

                    /* Add to list of pending downloads. */
                    addPending(fromUri);

                    return true;
                }
            }
        }

        /* Could not queue it! */
        return false;
    }

    /**
     * Ignores null or empty names and the file already being loaded. Starting a load of the queued
     * file clears the queue.
     */
    final void loadCache(String filename) {
        /* Don't reload the same file. */
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent i = new Intent(AudioCacheService.this, AudioCacheLoader.class);
            i.putExtra("com.RENDARIX.songs.lasthits.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(i);

            if (filename.equals(queuedFile)) {
                queuedFile = "";
            }
        }
    }

    /**
     * Check if a file key is pending download.
     *
     * @param key The file key to check.
     * @return True if file is pending download in a FileDownloader, false otherwise.
     */
    final boolean isPending(String key) {
        // False for a null key and while no download is pending.
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * Switches the current cache map to the one registered for the given tracking file. If none
     * is registered, a new map is created and loading of the file is started.
     *
     * @param filename The new filename for the tracking file to switch the cache to.
     * @param mergeWithCurrent A boolean to set if the current map should be merged into the
     *                         registered one.
     */
    void switchCache(String filename, boolean mergeWithCurrent) {
        AudioCacheMap map = AudioCacheService.findMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(mapListener);
            currentMap.statusListener = statusListener;
            AudioCacheService.registerMap(filename, currentMap);
            AudioCacheService.this.loadCache(filename);
        } else {
            map.mapListener = mapListener;
            map.statusListener = statusListener;
            if (mergeWithCurrent && currentMap != null && map != currentMap) {
                map.mergeFrom(currentMap);
                currentMap = map;
            } else {
                currentMap = map;
            }
        }

        currentFile = filename;
    }

    /**
     * Listener notified of item status changes.
     */
    private AudioCacheApi.CacheListener listener;

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind() for later binds instead of onBind().
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcaster = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one used by getNotificationBuilder(). Low importance,
            // no badge, lights or vibration, and hidden on the lock screen keep download progress
            // unobtrusive.
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is replaced by a fresh map because the status listener is assigned
        // to the current map next.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(mapListener);
        }
        currentMap.statusListener = statusListener;

        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.RENDARIX.songs.lasthits.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.RENDARIX.songs.lasthits.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.RENDARIX.songs.lasthits.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.RENDARIX.songs.lasthits.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.RENDARIX.songs.lasthits.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcaster.registerReceiver(downloaderReceiver, filter);
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.RENDARIX.songs.lasthits.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.RENDARIX.songs.lasthits.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.RENDARIX.songs.lasthits.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            localBroadcaster.registerReceiver(saverReceiver, filter);
            // Starting with "" instead of null lets the equals() checks against incoming file
            // names run without null handling on this side.
            savingFilename = "";
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.RENDARIX.songs.lasthits.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.RENDARIX.songs.lasthits.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.RENDARIX.songs.lasthits.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.RENDARIX.songs.lasthits.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            localBroadcaster.registerReceiver(loaderReceiver, filter);
            loadingFilename = "";
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.RENDARIX.songs.lasthits.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.RENDARIX.songs.lasthits.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.RENDARIX.songs.lasthits.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        /* Save the cache if it has changed */
        saveIfChanged();

        /* Break pointers in currentMap! */
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.mapListener = null;
        }
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_NOT_STICKY below, the system does not restart the service with a null intent
        // after killing it.
        String action = intent.getAction();
        if (action.equals("com.RENDARIX.songs.lasthits.AudioCache.action.START")) {
            // do nothing!
        } else if (action.equals("com.RENDARIX.songs.lasthits.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FILENAME");
            /* Fall back to the current file if no filename is given. */
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            // With ONLY_IF_CHANGED, nothing is saved unless a status changed after the last
            // completed save.
            if (intent.getBooleanExtra("com.RENDARIX.songs.lasthits.extra.ONLY_IF_CHANGED", false)) {
                if (hasChanged()) {
                    saveCache(filename);
                }
            } else {
                saveCache(filename);
            }
        } else if (action.equals("com.RENDARIX.songs.lasthits.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FILENAME");
            if ((filename == null || filename.length() == 0) &&
                    currentFile != null && currentFile.length() > 0) {
                filename = currentFile;
            }

            loadCache(filename);
        } else if (action.equals("com.RENDARIX.songs.lasthits.AudioCache.action.SET_ITEM")) {
            // Not handled.
        } else if (action.equals("com.RENDARIX.songs.lasthits.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.RENDARIX.songs.lasthits.extra.OVERWRITE", false);

            boolean autoplay = intent.getBooleanExtra("com.RENDARIX.songs.lasthits.extra.AUTOPLAY", false);
            PendingIntent pendingIntent = intent.getParcelableExtra("com.RENDARIX.songs.lasthits.extra.AUTOPLAY_INTENT");

            download(fromUri, overwrite, autoplay, pendingIntent);
        } else if (action.equals("com.RENDARIX.songs.lasthits.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI");
            deleteCache(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    /**
     * Returns a binder giving access to this service.
     *
     * @param intent Intent for binding to the service.
     * @return IBinder for communicating with the service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a new binder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    /**
     * Deletes the downloaded file for the given uri key.
     *
     * @param key The uri key whose file should be deleted.
     * @return True if the key has a file recorded and deletion was handled.
     */
    public final boolean deleteCache(String key) {
        // Deletion is attempted only while NetworkChecker reports a connection; otherwise this
        // returns false.
        if (currentMap != null && key != null && key.length() > 0) {
            if (NetworkChecker.isConnected()) {
                if (currentMap.hasFile(key)) {
                    final String path = currentMap.getFilePath(key);
                    if (path != null && path.length() > 0) {
                        // When the file exists, it is deleted in the background, and the map is
                        // updated only after deletion succeeds. When it is already gone, the entry
                        // is reset at once. Either way, true is returned.
                        if ((new File(path)).exists()) {
                            FileDeleteTask task = new FileDeleteTask(
                                    new FileDeleteTask.DeleteListener() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                            if (success) {
                                                /* Turn off the file's persistency. */
                                                currentMap.setPersistent(key, false);
                                                currentMap.setItemStatus(key,
                                                        CacheItem.CacheStatus.READY);

                                                broadcastDeleted(key, path);
                                            } else {
                                                broadcastErrorMessage(key,
                                                        getString(R.string.unable_to_delete_file, path));
                                            }
                                        }
                                    });
                            task.execute(path);
                            return true;
                        }
                        /* Turn off the file's persistency. */
                        currentMap.setPersistent(key, false);
                        currentMap.setItemStatus(key, CacheItem.CacheStatus.READY);
                    }

                    // True whenever the key has a recorded file, even if its path is empty and
                    // nothing was changed.
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Saves the cache for the given filename.
     *
     * @param filename The filename used for the cache to save.
     */
    final void saveCache(String filename) {
        // The current map is always the one saved, and it is registered under the given name even
        // when that is not currentFile.
        startSave(filename, currentMap);
    }
}
