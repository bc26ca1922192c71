/*
 * Runs playlist work on an IntentService worker thread. Each queued intent carries a LOAD, EXPAND,
 * SAVE or CANCEL action, and onHandleIntent sends it to loading, expanding or saving, then reports
 * the outcome as a local broadcast. Every status change goes through setStatus, which sets the
 * volatile field and also writes it to private shared preferences, so the static readStatus
 * helpers work without binding to the service. A loaded or expanded playlist becomes the static
 * currentPlaylist, which SAVE and EXPAND later read back. Cancellation arrives through
 * onStartCommand on the main thread, which flags the active loader or expander before the intent
 * is queued.
 */
package com.RENDARIX.songs.lasthits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.RENDARIX.songs.lasthits.Playlist.PlaylistExpander;
import com.RENDARIX.songs.lasthits.Playlist.PlaylistExpander.ExpandState;
import com.RENDARIX.songs.lasthits.Playlist.PlaylistLoader;
import com.RENDARIX.songs.lasthits.Playlist.PlaylistLoader.LoadState;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, intents are handled one at a time on a single background thread, in arrival
 * order, so a long load delays any queued expand or save.
 */
public class Audio573485_PlaylistManager extends IntentService {
    /**
     * Volatile because onDestroy runs on the main thread and reads this field while the worker
     * thread writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;  // for sending broadcasts
    /**
     * Set to true only by onStartCommand on a CANCEL intent and never cleared in this class, so
     * every later LOAD or EXPAND handled by the same service instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Hold the most recent loader and expander so that onStartCommand and onDestroy can mark them
     * cancelled from the main thread; each load, save or expand replaces them.
     */
    private volatile PlaylistLoader playlistLoader;
    private volatile PlaylistExpander playlistExpander;

    // Static copy of the current playlist, shared with the rest of the app
    static private Playlist currentPlaylist;


    public Audio573485_PlaylistManager() {
        super("Audio573485_PlaylistManager");
    }


    // Creates an intent that asks the service to load a playlist
    static Intent createLoadIntent(Context c, String fileName) {
        // A MAX_AGE extra of 0 makes loadPlaylist skip the age check, unlike the 24-hour default
        // onHandleIntent uses when the extra is absent.
        Intent intent = new Intent("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.action.LOAD", null, c, Audio573485_PlaylistManager.class);
        intent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }


    /**
     * Loads a playlist from a file
     * Requires:
     *   Nothing
     * Returns:
     *   Loaded playlist, or null if unsuccessful or stale
     * Modifies:
     *   status, with load status
     * Calls:
     *   PlaylistLoader
     *   AudioService.notifyPlaylistLoaded
     *   setStatus
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        // Stays null unless the loader finishes its read without failing and the age check passes.
        Playlist newPlaylist = null;
        long now;
        playlistLoader = new PlaylistLoader();
        PlaylistStatus newStatus;
        try {
            now = System.currentTimeMillis();
            // A FileNotFoundException is caught before the more general IOException, so a missing
            // file reports NOT_FOUND rather than ERROR_LOADING.
            playlistLoader.load(this, fileName);
            // If this test fails, null is returned and the status is left as the caller set it,
            // which is LOADING.
            if (!playlistLoader.isFinished() && playlistLoader.state != LoadState.FAILED) {
                // A playlist older than maxAgeMillis is stale; zero or less means no age limit
                long ageMillis = now - playlistLoader.lastModified;
                // Example: with a limit of 86,400,000 and a file modified two hours earlier,
                // ageMillis is 7,200,000, so the playlist is FRESH. A negative age, such as a
                // lastModified time in the future, counts as stale whenever a limit is set.
                if (maxAgeMillis <= 0 || (ageMillis >= 0L && ageMillis <= maxAgeMillis)) {
                    newPlaylist = new Playlist(playlistLoader, this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told about the playlist here, but onHandleIntent makes it
                    // current only later, and only if no cancellation is seen.
                    AudioService.notifyPlaylistLoaded(newPlaylist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            }
            // The normal path returns here, so newStatus is assigned and used only on the two
            // exception paths.
            return newPlaylist;
        } catch (FileNotFoundException e) {
            newStatus = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            newStatus = PlaylistStatus.ERROR_LOADING;
        }
        setStatus(newStatus);
        return newPlaylist;
    }


    // Returns the action string prefix of the playlist manager
    static public String getActionPrefix() {
        return "com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.";
    }


    // Returns the playlistManager status (static method), the playlistManager
    // status that was most recently set. No connection to service is needed or checked.
    static PlaylistStatus readStatus(ContextWrapper c) {
        PlaylistStatus s = PlaylistStatus.UNKNOWN;
        // Reads the same preferences file and key that setStatus writes. When nothing has been
        // stored yet, the result is UNKNOWN.
        SharedPreferences pref = c.getSharedPreferences("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains("STATUS")) {
            // valueOf throws if the stored string is not a constant name; setStatus only ever
            // stores name() values.
            s = PlaylistStatus.valueOf(pref.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return s;
    }


    // Returns whether the status is EXPANDING
    static boolean isExpanding(ContextWrapper c) {
        return readStatus(c) == PlaylistStatus.EXPANDING;
    }


    // Returns whether the status is LOADING or EXPANDING
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        // These checks use the persisted status, which stays in preferences after the service
        // instance that wrote it has gone.
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }


    // Returns whether the status is SAVING or EXPANDING
    static boolean isSavingOrExpanding(ContextWrapper c) {
        PlaylistStatus s = readStatus(c);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }


    // Returns the current playlist (static method).
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    // Sets the current playlist (static method).
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }


    // Saves a playlist to a file, and if everything is okay, sets status to SAVED.
    // Calls broadcastError if there was an error or empty filename.
    private void savePlaylist(Playlist playlist, String filename) {
        DataOutputStream dos;

        // Save playlist, if there is one and a filename
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Wraps the playlist in a PlaylistLoader to reuse its write method. It is stored in
            // the shared field, so onStartCommand can still mark it CANCELLED during a save.
            playlistLoader = new PlaylistLoader(playlist);
            try {
                // The loader state is RUNNING while writing and becomes DONE or FAILED afterwards.
                playlistLoader.state = LoadState.RUNNING;
                dos = null;
                try {
                    dos = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
                    playlistLoader.write(dos);
                    playlistLoader.state = LoadState.DONE;
                } catch (IOException e) {
                    playlistLoader.state = LoadState.FAILED;
                    // Rethrown so that the outer catch skips the SAVED broadcast and control falls
                    // through to ERROR_SAVING.
                    throw e;
                } finally {
                    if (dos != null) {
                        try {
                            // close runs even if flush throws. An IOException from either one also
                            // reaches the outer catch.
                            dos.flush();
                        } finally {
                            dos.close();
                        }
                    }
                }
                // Reached only when the write, flush and close all succeed.
                setStatus(PlaylistStatus.SAVED);
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
                broadcastManager.sendBroadcast(broadcastIntent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Reached for a null playlist, a null or empty filename, or any IOException during the
        // save.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }


    // Sets the current status, and also saves it in preferences
    // where it is available for activities in the same process that
    // need to know the latest status of the playlist manager
    private void setStatus(PlaylistStatus newStatus) {
        // The field is assigned first because broadcastError reads it to report the status.
        status = newStatus;
        SharedPreferences pref = getSharedPreferences("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor editor = pref.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so readStatus sees the new value as soon as this
                // returns.
                editor.commit();
            }
        }
    }


    // Broadcasts an error message with the current status, and the filename
    // and playlist id when they are given
    private void broadcastError(String filename, String playlistId) {
        // The reported status is the field's current value, so each caller runs setStatus before
        // calling this, as every call site in this class does.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }


    // Called when the service is created
    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the manager exists before any broadcast
        // is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);  // for sending broadcasts
    }


    // Called when the service is destroyed
    @Override
    public void onDestroy() {
        // A save in progress is not marked cancelled, so its file write is left to finish.
        // Otherwise a pending or running loader is flagged CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.state == LoadState.PENDING || playlistLoader.state == LoadState.RUNNING) {
                playlistLoader.state = LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.state == ExpandState.PENDING || playlistExpander.state == ExpandState.RUNNING) {
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }


    // Called for each new intent.  Handles loading, saving and expanding playlist,
    // and broadcasts intents to report availability and errors.
    @Override
    protected void onHandleIntent(Intent intent) {
        Intent broadcastIntent;
        String filename;
        Playlist newPlaylist = null;
        if (intent != null)
        {
            String action = intent.getAction();
            if ("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.action.LOAD".equals(action))
            {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.FILENAME");
                // The default is 24 hours when the extra is absent; createLoadIntent always passes
                // 0 instead.
                long maxAgeMillis = intent.getLongExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L); // 24 hours
                // No filename, nothing to load
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAgeMillis);
                    // Any of these three conditions reports CANCELLED_LOADING instead of a result.
                    // An expander cancelled during an earlier EXPAND also counts, and in that case
                    // the loaded playlist is not made current.
                    if (cancelled || (playlistLoader != null && playlistLoader.isFinished()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (newPlaylist != null) {
                            // Show results
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on this success path.
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
                            broadcastIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            // Broadcast error loading
                            broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is whatever loadPlaylist left: STALE, NOT_FOUND,
                            // ERROR_LOADING, or still LOADING when the loader stopped early.
                            broadcastIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.STATUS", status.name());
                            broadcastIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.FILENAME", filename);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    }
                }
            } else if ("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.action.EXPAND".equals(action)) {
                String oldPlaylistId;
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    oldPlaylistId = oldPlaylist.id;
                    // Each id defaults to 0 when its extra is absent. getStringArray throws
                    // Resources.NotFoundException for an id with no array, so callers supply all
                    // four.
                    int filesResId = intent.getIntExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.FILENAME");
                    // mustSave is false for an empty filename or a missing flag. A null filename
                    // passes this test, and savePlaylist then rejects it with ERROR_SAVING.
                    boolean mustSave = !"".equals(filename) && intent.getBooleanExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        newPlaylist = null;
                    } else {
                        newPlaylist = null;
                        if (oldPlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The expander is stored in the field before it does any work, so
                                // onStartCommand can cancel it during setTracks or build.
                                playlistExpander = new PlaylistExpander(this);
                                playlistExpander.playlistId = oldPlaylist.id;
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                                // The old playlist's identity and play settings are copied so the
                                // expanded playlist keeps them.
                                playlistExpander.name = oldPlaylist.name;
                                playlistExpander.folder = oldPlaylist.folder;
                                playlistExpander.cacheFile = oldPlaylist.cacheFile;
                                playlistExpander.source = oldPlaylist.source;
                                playlistExpander.lengthMode = oldPlaylist.lengthMode;
                                playlistExpander.shuffleMode = oldPlaylist.shuffleMode;
                                playlistExpander.repeatMode = oldPlaylist.repeatMode;
                                playlistExpander.setTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray);
                                newPlaylist = playlistExpander.build();
                            }
                        }
                    }

                    // Show results
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    } else if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the old playlist, before currentPlaylist is
                        // replaced below.
                        AudioService.notifyPlaylistExpanded(oldPlaylist);
                        broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);

                        // Save the newly expanded playlist, if requested
                        if (mustSave) {
                            // The save runs after the EXPANDED broadcast, so listeners see
                            // EXPANDED first and then SAVED or an ERROR_SAVING error.
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, oldPlaylistId);
                    }
                } else {
                    // There is no current playlist to expand.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current at the moment this intent reaches the worker
                // thread. That may be null, which gives ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.action.CANCEL".equals(action)) {
                // CANCEL needs no work here, because onStartCommand acted on it before it was
                // queued.
                return;
            }
        }
    }


    // Handles a cancel intent immediately, then passes every intent on to IntentService
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before IntentService queues the intent, so a cancel takes effect
        // while the worker is still busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf asks the system to stop the service. onDestroy then cancels the active
                // loader or expander, and IntentService stops its worker, so intents still queued
                // behind the current one are not handled.
                stopSelf();
            }
        }
        // Every intent, CANCEL included, is still handed to IntentService for queuing.
        return super.onStartCommand(intent, flags, startId);
    }
}
