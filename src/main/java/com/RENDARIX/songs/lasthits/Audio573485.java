/*
 * Runs one audio playlist screen: it lists the tracks, shows player controls, and drives a
 * separately running audio service through start-service intents, while it reads the service's
 * state through a bound reference and local broadcasts. The playlist is built from resource
 * arrays, or, when it is expandable, comes from a manager service that loads, expands and saves it
 * and reports back by broadcast. The activity then hands that playlist to the audio service or
 * adopts the service's own copy. Context menu groups send per-track actions to ringtone setting,
 * sharing, cache downloads and a track info dialog filled by background tasks. Shuffle and repeat
 * modes live in shared preferences and are pushed to both playlists whenever they change.
 */
package com.RENDARIX.songs.lasthits;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Activity for one playlist screen. It is its own click listener for the player buttons and its
 * own track click and context menu listener for the list adapter. Most state is kept in fields
 * because lifecycle callbacks, broadcast receivers, the service connection and dialog callbacks
 * all arrive separately and must find the same playlist, service reference and view references.
 */
public class Audio573485 extends AndromoActivity implements View.OnClickListener,
        TrackItemAdapter.OnTrackClickListener, TrackItemAdapter.OnTrackContextMenuListener {
    // Index of this activity in the activity_000_classes array
    int activityIndex = -1;

    // Playlist
    private Playlist playlist;
    /**
     * Reference to the bound audio service, set in onServiceConnected and cleared in onDestroy.
     * Nearly every use is null-checked, because the binding finishes asynchronously after onStart
     * and the activity can be used before it arrives.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * True when the playlist comes from the playlist manager (load, expand, save) rather than
     * straight from the resource arrays. It is restored from saved state, and it decides whether
     * onStop saves the playlist and whether onRestart refreshes it.
     */
    private boolean playlistExpandable;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index requested through the "AutoPlayTrack" intent extra, with -1 meaning none. It is
     * consumed by onServiceConnected or updateRecyclerAdapter, whichever first has both a playlist
     * and a service, and is then reset to -1 so the track is started only once.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Asks to play track 0 once both a playlist and the service exist. onCreate clears it; it is
     * consumed the same way as autoPlayTrackIndex.
     */
    private boolean autoPlayPending;

    // Permission
    private int pendingPermissionRequest = -1;
    /**
     * Together with pendingPermissionRequest, this remembers which sound type (1 ringtone, 2
     * notification, 3 alarm) and which playlist position to apply once permission dialogs return.
     * Both are -1 when nothing is pending. Every denial, cancel or completed result resets both.
     */
    private int pendingPermissionTrack = -1;

    // Services
    private AudioCacheService cacheService;
    private AudioCacheApi cacheRequest;
    /**
     * Set and cleared only by the cache service connection callbacks.
     */
    private boolean cacheServiceBound;
    /**
     * Cancelled and cleared in onStop so that a running cache scan stops while the activity is not
     * visible.
     */
    private CacheSyncTask cacheSyncTask;

    // Audio
    private PlayerType playerType = PlayerType.STREAM;

    // Track info dialog
    private View trackInfoView;
    /**
     * Scroll offset of the track info dialog's text. onSaveInstanceState captures it only while
     * the dialog is showing, and onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True while the track info dialog should be visible. It is saved across recreation, and the
     * dialog's OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched for dialog 3. onPrepareDialog(3) reads it to choose a task;
     * it is saved as a parcelable so a fetch interrupted by recreation can be recognised in
     * onCreate.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * The running info task, kept so that dialog cancel and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Message reported by the stream info task for error codes -1 and -3. When a later stream
     * item's URI equals this value, the fetch is skipped and an empty dialog is shown instead. It
     * is volatile because a task listener writes it.
     */
    volatile String lastBadHtml;

    // Toolbar and status text
    private int accentColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat icons in their inactive state. applyToolbarColors derives it
     * from the accent through the toolbar theme. The initial ARGB value is white at alpha 0xdf.
     */
    private int defaultIconColor = 0xdfffffff;
    /**
     * Last vibrant colour received from onToolbarSwatchReady, used as the controls bar background.
     */
    private int toolbarColor;
    /**
     * Text last put in the track title view. It is kept separately so that it survives recreation
     * and so that receivers can compare it with the "no track" string.
     */
    private String statusText;
    /**
     * One reused Toast, so that repeated mode toggles replace the shown text instead of queueing a
     * new toast each time.
     */
    private Toast toast = null;

    // Broadcast receiver
    private LocalBroadcastManager localBroadcastManager;

    // State
    private boolean serviceBound = false;
    /**
     * Set when bindService is called and cleared only in onStop. It keeps onStart from binding a
     * second time while the first bind is still in flight.
     */
    private boolean serviceBindRequested = false;
    private boolean retainingInstance;
    /**
     * Records that the refresh spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu starts the spinner when it sees this flag, and the flag is saved across
     * recreation.
     */
    private boolean refreshAnimating;
    /**
     * Whether the options menu keeps the refresh item. It is true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The four menu flags gate both the context menu entries and the handling of the chosen entry
     * in onContextItemSelected.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    private int displayRotation = -1;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ReachabilityChecker reachabilityChecker = new AndromoActivity.ReachabilityChecker();
    private static boolean sRetained = true;

    // UI
    private boolean indicatorBlinkOn = false;
    /**
     * Refresh menu item. It is null before the menu is created and when the refresh action is
     * removed; both spinner methods check for null.
     */
    private MenuItem refreshMenuItem;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Handler on the thread that creates the activity, used to post dialog work from task
     * callbacks.
     */
    final Handler uiHandler = new Handler();

    // Blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Runs each time BlinkTimer fires while playback is paused.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each run flips visibility, so two runs make one on-off cycle. stopBlinking
                // forces the view visible again.
                if (indicatorBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                indicatorBlinkOn = !indicatorBlinkOn;
            }
        }
    });

    /**
     * Self-rescheduling seek bar updater, posted on the seek bar so that it runs on the UI thread.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }

            if (seekBar == null) {
                return;
            }

            // getPosition returns -1 when the service has no position; the time text then falls
            // back to 0:00.
            final int seekPosition = audioService.getPosition();
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText(TimeFormatter.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTimeText("0:00");
            }

            // Reposts itself every 1000 ms only while playing. Once playback stops, the chain ends
            // and refreshPlaybackControls has to start it again.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Track item view click event handler.
     *
     * @param index
     *            The index of the playlist item that was clicked.
     */
    @Override
    public final void onTrackItemClick(int index) {
        // A negative index, such as the RecyclerView.NO_POSITION value of -1, means the click has
        // no item.
        if (index < 0) {
            return;
        }

        // Selecting a row always starts playback of that row, not just highlights it.
        playTrackAt(index);
    }

    /**
     * Track item view context menu creation event handler.
     *
     * @param menu
     *            The context menu.
     * @param position
     *            The index of the playlist item.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
        // Each entry's item id is the playlist position and its group id selects the action, which
        // onContextItemSelected decodes. For example, long-pressing position 4 adds group 6 (info)
        // and groups 1–4 (ringtone, notification, alarm, share), all with item id 4.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        final AudioItem item = playlist.getItem(position);

        // The info entry is added only when the position resolves to an item; otherwise the menu
        // gets a generic title.
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only on devices that report a phone type, because
        // startSetRingtoneService refuses ringtones without telephony.
        if (ringtoneMenuEnabled && hasCellularService()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationMenuEnabled) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmMenuEnabled) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareMenuEnabled) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio573485_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared checker whether the parent screen can be reached.
        return reachabilityChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the system write-settings screen opened by
        // requestWriteSettingsPermission. If the user granted the setting, the stored sound type
        // and track go on to the storage permission step; otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Both pending values must still be set, because a cancel path may already have
                // cleared them.
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    requestStoragePermissionAndApply(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Respond to click events on the player control buttons.
     *
     * @param v
     *            The view that was clicked on.
     */
    @Override
    public void onClick(View v) {
        // Handles the player buttons and the shuffle and repeat indicators wired up in onCreate.
        if (v == null) {
            return;
        }
        final int id = v.getId();
        Intent audioIntent;

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this activity's playlist and a fresh retry count before
                // every play request, so that play always applies to this screen's list.
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                audioIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts at the playlist's current index, or at 0 when there is no playlist. The
                // PLAYER_TYPE extra is passed through unchanged.
                audioIntent.putExtra("com.RENDARIX.songs.lasthits.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                audioIntent.putExtra("com.RENDARIX.songs.lasthits.extra.PLAYER_TYPE", 0);
                startService(audioIntent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(audioIntent);
            }
        } else if (id == R.id.prev) {
            // If the service already plays this playlist, the service moves to the previous track.
            // Otherwise only the local selection moves and the list is redrawn to show the new
            // current row.
            if (isPlayingCurrentPlaylist()) {
                audioIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.movePrevious();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            // Same split as prev: the service advances when it owns this playlist; otherwise the
            // local playlist advances with reason MANUAL.
            if (isPlayingCurrentPlaylist()) {
                audioIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(audioIntent);
            } else if (playlist != null) {
                playlist.moveNext(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between its two modes. The toast text tells the user which mode is
            // now on.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, one step per tap.
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Responds to context menu item selection events.
     *
     * @param item
     *            The currently selected MenuItem.
     *
     * @return A boolean to pass the event either to the superclass or to Android.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist position set in onCreateTrackContextMenu; -1 means the
        // entry belongs to no track.
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        AudioItem audioItem;
        // Group ids 1–4 and 6 come from onCreateTrackContextMenu; groups 11–19 carry download,
        // cache and playback actions. Any break below ends in return true at the end of the
        // method, so only unknown groups reach the superclass.
        final int group = item.getGroupId();
        switch (group) {
            case 1: {
                if (!ringtoneMenuEnabled) {
                    break;
                }
                // Groups 1–3 share one path. When the app may already write system settings, it
                // goes straight to the storage permission check and the ringtone service;
                // otherwise it first asks for the settings permission. The group number is also
                // the sound type code used later.
                if (canWriteSettings()) {
                    requestStoragePermissionAndApply(1, id);
                } else {
                    requestWriteSettingsPermission(1, id);
                }
                return true;
            }
            case 2: {
                if (!notificationMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionAndApply(2, id);
                } else {
                    requestWriteSettingsPermission(2, id);
                }
                return true;
            }
            case 3: {
                if (!alarmMenuEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    requestStoragePermissionAndApply(3, id);
                } else {
                    requestWriteSettingsPermission(3, id);
                }
                return true;
            }
            case 4: {
                if (!shareMenuEnabled) {
                    break;
                }
                // The share text is built from the chosen item, not from what is playing. When the
                // text is empty, it falls back to the activity title.
                Intent shareIntent = null;
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        String text = buildNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                    return true;
                }
                break;
            }
            // Shows the progress dialog; onPrepareDialog(3) picks up pendingTrackInfoItem and
            // starts the matching info task.
            case 6: {
                if (playlist != null) {
                    audioItem = playlist.getItem(id);
                    if (audioItem != null) {
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;
            }
            // Live streams and items that are not downloadable are skipped, because they cannot be
            // cached.
            case 11: {
                // Download the item and play it when the download is done
                if (playlist == null) {
                    break;
                }
                audioItem = playlist.getItem(id);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }

                // Each PendingIntent gets its own request code. With flags 0, PendingIntents that
                // differ only in extras match an existing one and keep its old extras, so the
                // distinct codes keep this play intent and the nested load intent apart.
                int requestCode = RequestCodes.next();
                String audioTitle = audioItem.title;

                Intent playIntent = new Intent("com.RENDARIX.songs.lasthits.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.RENDARIX.songs.lasthits.extra.TRACK_INDEX", id);
                playIntent.putExtra("com.RENDARIX.songs.lasthits.extra.PLAYER_TYPE", 0);
                // The playlist id and manager prefix travel with the play intent, so the service
                // can locate this playlist when the download finishes.
                playIntent.putExtra("com.RENDARIX.songs.lasthits.extra.PLAYLIST_ID", playlist.id);
                playIntent.putExtra("com.RENDARIX.songs.lasthits.extra.PLAYLIST_MANAGER_PREFIX", Audio573485_PlaylistManager.getActionPrefix());
                if (audioTitle != null && !audioTitle.isEmpty()) {
                    playIntent.putExtra("com.RENDARIX.songs.lasthits.extra.TITLE", audioTitle);
                }

                // A second PendingIntent that reloads the saved playlist file is nested inside the
                // play intent, so the service can restore the playlist if needed.
                Intent loadPlaylistIntent = Audio573485_PlaylistManager.createLoadIntent(this, "Audio573485_playlist.json");
                playIntent.putExtra("com.RENDARIX.songs.lasthits.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadPlaylistIntent, 0));

                PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (playPendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // A bound cache service is called directly. Without one, the same request is sent
                // as a DOWNLOAD intent with AUTOPLAY true and the play PendingIntent.
                if (cacheService != null) {
                    cacheService.download(audioItem.uri, false, true, playPendingIntent);
                } else {
                    Intent cacheIntent = new Intent("com.RENDARIX.songs.lasthits.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI", audioItem.uri);
                    cacheIntent.putExtra("com.RENDARIX.songs.lasthits.extra.AUTOPLAY", true);
                    cacheIntent.putExtra("com.RENDARIX.songs.lasthits.extra.AUTOPLAY_INTENT", playPendingIntent);
                    startService(cacheIntent);
                }
                return true;
            }
            // Queues a download without autoplay, using the bound service when it exists and an
            // intent otherwise.
            case 12: {
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(id);
                if (audioItem == null || !audioItem.isDownloadable() || audioItem.type.isLiveStream()) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.queueDownload(audioItem.uri);
                    return true;
                }
                Intent cacheIntent = new Intent("com.RENDARIX.songs.lasthits.AudioCache.action.DOWNLOAD", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("com.RENDARIX.songs.lasthits.extra.AUTOPLAY", false);
                startService(cacheIntent);
                return true;
            }
            // A cancel is sent only when the current cache map reports the URI as QUEUED or
            // DOWNLOADING. The intent carries the URI, the current time and the active cache file
            // name, and is started from the cache service's context.
            case 13: {
                // Cancel a queued or running download
                if (playlist == null || cacheService == null) {
                    break;
                }

                audioItem = playlist.getItem(id);
                if (audioItem == null) {
                    break;
                }

                final String uri = audioItem.uri;
                if (cacheService.currentMap != null && uri != null && uri.length() > 0) {
                    CacheItem.CacheStatus cacheStatus = cacheService.currentMap.getStatus(uri);
                    if (cacheStatus == CacheItem.CacheStatus.QUEUED || cacheStatus == CacheItem.CacheStatus.DOWNLOADING) {
                        Intent cancelIntent = new Intent("com.RENDARIX.songs.lasthits.FileDownloader.action.CANCEL", null,
                                cacheService.getApplicationContext(), FileDownloader.class);
                        cancelIntent.putExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI", uri);
                        cancelIntent.putExtra("com.RENDARIX.songs.lasthits.extra.TIMESTAMP", System.currentTimeMillis());
                        cancelIntent.putExtra("com.RENDARIX.songs.lasthits.extra.AUDIO_CACHE_FILENAME", cacheService.currentFile);
                        cacheService.startService(cancelIntent);
                        return true;
                    }
                }
                break;
            }
            // Both groups simply play the chosen track.
            case 14:
            case 15: {
                playTrackAt(id);
                return true;
            }
            // Pause applies only when the service plays this same playlist and the chosen position
            // is its current one. Autoplay is turned off first.
            case 16: {
                // Pause, if it is the current item
                final boolean playingThisItem = audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                if (playingThisItem) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    final Intent audioIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                    return true;
                }
                break;
            }
            // Stop follows the same rule as pause: this playlist and the current position only.
            case 17: {
                // Stop, if it is the current item
                final boolean playingThisItem = audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
                if (playingThisItem) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    final Intent audioIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(audioIntent);
                    return true;
                }
                break;
            }
            // For the current track, the service seeks to 0 and the cached progress for its URI is
            // reset. For any other track only the cached progress is reset, which needs the cache
            // service. The list is redrawn so that progress indicators update.
            case 18: {
                // Return to the start of the track
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean handled = false;
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        cacheService.updateProgress(playlist.getUri(id), 0);
                    }
                    handled = true;
                } else if (cacheService != null) {
                    cacheService.updateProgress(playlist.getUri(id), 0);
                    handled = true;
                }
                if (handled) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return true;
                    }
                }
                break;
            }
            // Deletes the cached file for the item, directly through the bound service or with a
            // DELETE intent.
            case 19: {
                if (playlist == null) {
                    break;
                }

                audioItem = playlist.getItem(id);
                if (audioItem == null) {
                    break;
                }

                if (cacheService != null) {
                    cacheService.deleteCache(audioItem.uri);
                    return true;
                }
                Intent cacheIntent = new Intent("com.RENDARIX.songs.lasthits.AudioCache.action.DELETE", null,
                        getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("com.RENDARIX.songs.lasthits.extra.FROM_URI", audioItem.uri);
                startService(cacheIntent);
                return true;
            }
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Creates the activity user interface.
     *
     * @param savedInstanceState
     *            The app's previous state, if saved when the activity was stopped/paused.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class is expected to set the content view; the views looked up below come from
        // the audio_main layout.
        super.onCreate(savedInstanceState);

        // Receivers are registered with this manager in onStart and unregistered in onStop.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set activity title
        setToolbarTitle(R.string.Audio573485_activity_title);

        // Inflate the music controls
        final ViewStub stub = findViewById(R.id.music_controls);
        // The controls stub may be absent from the layout. NO_ID leaves the inflated root with the
        // id from its own layout, and a failed inflate hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Play and pause are cached in fields because updatePlayPauseVisibility toggles them
        // often. The other buttons only need their listener.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        final ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        final ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up playlist
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Find this activity's index in the list of all activities
        if (activityIndex == -1) {
            // Finds this class in the activity class-name array by comparing its full name with
            // the package name plus "." plus each entry. For example, with package "p", the entry
            // "Foo" matches the class "p.Foo". The index stays -1 when no entry matches.
            final String[] activityClassNames = getResources().getStringArray(R.array.activity_000_classes);
            final String thisActivityClassName = getClass().getName();
            final String packageName = getPackageName() + ".";
            int activityCount = activityClassNames.length;
            for (int i = 0; i < activityCount; i++) {
                if (thisActivityClassName.equals(packageName + activityClassNames[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // Restore state
        boolean gettingTrackInfo = false;
        // Restores the fields written by onSaveInstanceState; the keys must stay the same in both
        // methods.
        if (savedInstanceState != null) {
            // Track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                // A saved pending item means an info fetch was running when the activity was
                // destroyed.
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the title through setTrackTitleText also refreshes statusText and the
            // view.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Read auto play request from the intent
        final Intent intent = getIntent();
        if (intent != null) {
            // -1 when the intent asks for no track.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // Only when the playlist manager is idle does onCreate start a load or build the playlist
        // itself. While it is busy, its result arrives later as a broadcast.
        if (!Audio573485_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this);
            // An expandable playlist is loaded from its saved file, and the refresh menu action is
            // enabled for it.
            if (playlistExpandable) {
                needRefreshAction = true;

                // Reload the saved playlist when it is older than one day, unless track info is being shown
                long ageMilliSecs = 0L;
                // A saved playlist up to one day old is accepted, unless a track info dialog was
                // showing or being fetched, in which case a max age of 0 is passed.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    // A max age of 0 is passed when a track info dialog was showing or being
                    // fetched before recreation.
                    ageMilliSecs = DateUtils.DAY_IN_MILLIS;
                }
                loadPlaylistWithMaxAge(ageMilliSecs);
            } else {
                // A playlist that is not expandable is built right here from the four resource
                // arrays. It starts with the stored shuffle and repeat modes, so it matches the
                // mode icons.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.playlistId = "Audio573485/playlist_1013530_833090_573485";
                expander.cacheMode = Playlist.PlaylistExpander.CacheMode.DEFAULT;
                final Resources resources = getResources();
                String[] audioFiles = resources.getStringArray(R.array.Audio573485_track_files);
                String[] audioTitles = resources.getStringArray(R.array.Audio573485_track_titles);
                String[] audioDescriptions = resources.getStringArray(R.array.Audio573485_track_descriptions);
                String[] audioTypes = resources.getStringArray(R.array.Audio573485_track_types);
                expander.setTracks(audioFiles, audioTitles, audioDescriptions, audioTypes);
                expander.lengthMode = Playlist.LengthMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.activityClassName = getClass().getName();
                playlist = expander.build();
                updateRecyclerAdapter();
            }
        } else {
            // On a fresh start the flags are recomputed; after recreation the restored values
            // stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // Show expanding spinner
            if (Audio573485_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Go into volume control mode
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        final WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Records the rotation at creation.
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take the accent from the toolbar theme until a swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialog ids: 2 is the track info dialog and 3 is the progress dialog shown while
        // info is fetched. The system calls this once per id and onPrepareDialog on every show,
        // until removeDialog discards the cached dialog.
        switch (id) {
            case 2: {
                // The inflated view is kept so that onPrepareDialog and the update helpers can
                // fill its rows.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Clearing the flag means a dismissed dialog is not shown again after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and removes dialog 3, so
                        // the next showDialog(3) creates and prepares it again for a new item.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Creates the options menu.
     *
     * @param menu
     *            The Menu to add the menu items to.
     *
     * @return A boolean to pass the event either to the superclass or to Android.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the list menu, then adjusts share and refresh before the superclass adds its
        // own items.
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show the share item as an action, or remove it
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists. A spinner that was requested
        // before the menu existed is started now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
                startRefreshSpinner();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.showContentAd(this, findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancel any pending track info task
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Responds to options menu item selection events.
     *
     * @param item
     *            The currently selected MenuItem.
     *
     * @return A boolean to pass the event either to the superclass or to Android.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handled items set handled. The shuffle entries leave it false, so the superclass also
        // sees them.
        switch (item.getItemId()) {
            // Always reports that there is no current track.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The list position is saved first, because expansion replaces the playlist and the
            // adapter then scrolls back to the saved row.
            case R.id.refresh: {
                // Save the list position
                savePlaybackState();

                // Start the animation and expand the playlist in the background
                loadExpandedPlaylist();

                handled = true;
                break;
            }
            // The repeat submenu entries act only when a playlist exists; they show no toast.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            // Prefers what the service is playing: its now-playing text (unless empty or the "no
            // track" string) plus the URI for remote items. Without a prepared service, it uses
            // the playlist's current item. When both fail, it uses the activity title.
            case R.id.share: {
                String newIntentText = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0
                            && !trackTitle.equals(getString(R.string.no_track))) {
                        newIntentText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemoteUrl()) {
                        if (newIntentText.length() > 0) {
                            newIntentText += " ";
                        }
                        newIntentText += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    newIntentText = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (newIntentText.length() == 0) {
                    newIntentText = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
                }
                final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, newIntentText);
                startActivity(shareIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            // Sends a stop request when the service exists; the item counts as handled either way.
            case R.id.stop: {
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            }
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Saves the list position and player state each time the activity leaves the foreground.
        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Method to be executed just before a dialog created by onCreateDialog is shown.
     *
     * @param id
     *            The dialog ID.
     * @param dialog
     *            The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Dialog 2: each of the five info sections shows its heading, divider and text only when
        // the matching field is non-empty, and hides all three otherwise.
        if (id == 2) {
            // Nothing is filled when the dialog is not meant to be showing or its view was never
            // inflated.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // A missing or empty title is replaced by the "no title" string; the title row is
                // never hidden.
                titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)
                        ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View headingView = trackInfoView.findViewById(R.id.artist_heading);
            View lineView = trackInfoView.findViewById(R.id.artist_line);
            TextView textView = trackInfoView.findViewById(R.id.artist_text);
            if ((trackInfoArtist != null && trackInfoArtist.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = trackInfoView.findViewById(R.id.album_text);
            if ((trackInfoAlbum != null && trackInfoAlbum.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if ((textView != null)) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = trackInfoView.findViewById(R.id.year_text);
            if ((trackInfoYear != null && trackInfoYear.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if ((textView != null)) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = trackInfoView.findViewById(R.id.shoutcast_text);
            if ((trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) {
                    headingView.setVisibility(View.VISIBLE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);

                    // The scroll is posted so that it runs after the description has been laid
                    // out; scrolling earlier would be clamped to the old content height.
                    final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) {
                    headingView.setVisibility(View.GONE);
                }
                if (lineView != null) {
                    lineView.setVisibility(View.GONE);
                }
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // Dialog 3: picks the info task for the pending item. With no pending item, the
            // progress dialog is removed in a posted runnable, after showDialog has finished.
            final AudioItem item = pendingTrackInfoItem;
            if (item == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(3);
                        }
                    });
                }
                return;
            }
            // A live stream is queried only if its URI differs from the last URI that failed. A
            // null URI or the same failed URI shows the info dialog at once with empty metadata.
            if (item.type.isLiveStream()) {
                if (!differsFromLastHtml(item.uri)) {
                    showTrackInfoDialog(item, StreamMetadata.empty());
                } else {
                    pendingTrackInfoItem = item;
                    final TrackInfoTask.Listener shoutcastListener = new TrackDetailsListener(this, item);
                    final ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(shoutcastListener);
                    trackInfoTask = shoutcastTask;
                    shoutcastTask.execute(item.uri);
                }
            } else {
                pendingTrackInfoItem = item;
                final TrackInfoTask.Listener listener = new TrackInfoDialogFiller(this, item);
                // For packaged assets, MP3 tags are read from an asset file descriptor. The path
                // is prefixed with the playlist folder when it has one, for example folder "music"
                // and URI "a.mp3" give "music/a.mp3".
                if (item.isAsset()) {
                    final Mp3InfoTask mp3Task = new Mp3InfoTask(listener);
                    trackInfoTask = mp3Task;
                    try {
                        String uriString = item.uri;
                        final String uriPrefix = playlist.folder;
                        if (uriPrefix != null && !"".equals(uriPrefix)) {
                            uriString = uriPrefix + "/" + uriString;
                        }
                        mp3Task.execute(getAssets().openFd(uriString));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new TrackInfoFallback(this, item));
                        }
                    }
                } else {
                    // Other, remote items are fetched by URI with the same dialog-filling
                    // listener.
                    final RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteTask;
                    remoteTask.execute(item.uri);
                }
            }
        }
    }

    /**
     * Marks the current shuffle and repeat modes as checked in their submenus.
     *
     * @param menu
     *            The options menu.
     *
     * @return A boolean to pass the event either to the superclass or to Android.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Checks the submenu entries that match the stored modes. The menu groups are expected to
        // be single-choice, so checking one entry clears the others.
        MenuItem submenuItem = menu.findItem(R.id.shuffle_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        submenuItem = menu.findItem(R.id.repeat_mode);
        if (submenuItem != null) {
            SubMenu subMenu = submenuItem.getSubMenu();
            if (subMenu != null) {
                MenuItem item;
                switch (getRepeatMode()) {
                    case ONE_TRACK: {
                        item = subMenu.findItem(R.id.repeat_mode_single);
                        break;
                    }
                    case ALL_TRACKS: {
                        item = subMenu.findItem(R.id.repeat_mode_all);
                        break;
                    }
                    // Any unknown repeat mode is shown as off.
                    case OFF:
                    default: {
                        item = subMenu.findItem(R.id.repeat_mode_off);
                    }
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called when requesting permission to write external storage completes.
     *
     * @param requestCode
     *            The request code passed in {@link ActivityCompat#requestPermissions(android.app.Activity, String[], int)}.
     * @param permissions
     *            The requested permissions.
     * @param grantResults
     *            The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1–3 equal the sound type passed to requestPermissions in
        // requestStoragePermissionAndApply, and the track comes from pendingPermissionTrack. An
        // empty grant array, which a cancelled request returns, applies nothing.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtoneService(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending state is cleared after every result, whether granted, denied or for another
        // request code.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed: an EXPANDED status starts a new expansion, and
        // a SAVED one a load limited to one day.
        if (playlistExpandable) {
            // AdHelper is told about the restart only for expandable playlists, because of the
            // early return for non-expandable ones.
            AdHelper.onActivityRestart();

            final PlaylistStatus status = Audio573485_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                loadExpandedPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance; onPause clears the flag
        // again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Save instance state.
     *
     * @param outState
     *            the out state
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Every key written here is read back in onCreate.
        super.onSaveInstanceState(outState);

        // Save track info state
        if (pendingTrackInfoItem != null) {
            // A pending item is saved only while a fetch is running, so its absence after restore
            // means no fetch was in progress.
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is read only while the dialog is showing. Otherwise the key
        // is absent and onCreate's default of 0 applies.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        // Save playlist state
        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Save status text
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // Reads the player type preference on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to playback service
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent audioIntent = new Intent("com.RENDARIX.songs.lasthits.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.RENDARIX.songs.lasthits.extra.PLAYER_TYPE", 0);
            bindService(audioIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Start listening for state change messages
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.RENDARIX.songs.lasthits.broadcast.STATE_CHANGED");
            filter.addAction("com.RENDARIX.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.RENDARIX.songs.lasthits.broadcast.POSITION_CHANGED");
            filter.addAction("com.RENDARIX.songs.lasthits.broadcast.TRACK_CHANGED");
            filter.addAction("com.RENDARIX.songs.lasthits.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        // Start listening for ringtone messages
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.RENDARIX.songs.lasthits.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.RENDARIX.songs.lasthits.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Start listening for playlist messages
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Runs before the service connects, so the controls first show the no-track state;
        // onServiceConnected refreshes them again.
        refreshPlaybackControls();
    }

    /**
     * Saves the playlist, unbinds from the audio service and unregisters the broadcast receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding one.
        if (playlistExpandable && !Audio573485_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Forget views
        trackTitleView = null;
        seekBar = null;

        // Stop spinner
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrant, int accent) {
        // -1 means the swatch has no vibrant colour, so the controls keep their background.
        if (vibrant != -1) {
            toolbarColor = vibrant;
            final LinearLayout layout = findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        // The accent is passed on as given; -1 again makes applyToolbarColors use the theme
        // colour.
        applyToolbarColors(accent);
    }

    /**
     * Override the Activity method to do nothing.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A {@link android.content.BroadcastReceiver} for SetRingtoneService result messages.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Results from the ringtone service are received but nothing is done with them.
            if ("com.RENDARIX.songs.lasthits.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Do nothing
            } else if ("com.RENDARIX.songs.lasthits.SetRingtoneService.ERROR".equals(action)) {
                // Do nothing
            }
        }
    }

    /**
     * A {@link android.content.BroadcastReceiver} which receives intent broadcasts from the playlist manager service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // A saved playlist was loaded. syncService is decided before playlist is replaced: the
            // service is re-pointed afterwards only when it exists and either has no playlist or
            // has the same one as the old local playlist.
            if ("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                // The stored modes override whatever modes the loaded file carried.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the loaded playlist to be the current playlist
                final Playlist p = Audio573485_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();
                    updateModeIcons();

                    // The loaded playlist is saved again at once, with the modes applied.
                    savePlaylist();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackControls();

                    // If the service is paused on this playlist, the time display starts blinking
                    // to show the pause.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getState() == AudioService.State.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Start the animation and expand the playlist in the background
                loadExpandedPlaylist();
            } else if ("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handoff as for a loaded playlist, but not saved here, because
                // loadExpandedPlaylist asks the manager to save after expanding.
                boolean syncService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    syncService = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // Set the expanded playlist to be the current playlist
                final Playlist p = Audio573485_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();
                    updateModeIcons();

                    if (syncService) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // Stop spinner
                stopRefreshSpinner();
            } else if ("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing on saved playlist
            } else if ("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String rawStatus = intent.getStringExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.STATUS");
                if (rawStatus != null) {
                    // The status string must name a PlaylistStatus constant. Only an expansion
                    // error acts, by stopping the spinner started for the expansion.
                    final PlaylistStatus status = PlaylistStatus.valueOf(rawStatus);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshSpinner();
                            break;
                        }
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A {@link android.content.BroadcastReceiver} for intent broadcasts from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A {@link android.content.BroadcastReceiver} which receives intent broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Only process messages while the service plays this activity's playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.RENDARIX.songs.lasthits.broadcast.STATE_CHANGED".equals(action)) {
                final String rawState = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.STATE");

                // The state extra must name an AudioService.State constant.
                switch (AudioService.State.valueOf(rawState)) {
                    // Preparing: the service's title is shown, the pause button is shown early,
                    // and position and time are reset to the start.
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped: the seek bar resets, play is shown and blinking stops. The title is
                    // blanked unless it already shows the "no track" string.
                    case Stopped: {
                        resetSeekBar();
                        updatePlayPauseVisibility(false);
                        stopBlinking();

                        // Reset track name
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitleText("");
                        }
                        break;
                    }
                    // Playing: a full refresh re-reads duration and position and restarts the
                    // one-second progress updater.
                    case Playing: {
                        refreshPlaybackControls();
                        updatePlayPauseVisibility(true);
                        stopBlinking();
                        break;
                    }
                    // Paused: shows play and blinks the current time.
                    case Paused: {
                        updatePlayPauseVisibility(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }

                // The list is redrawn after every state change so that per-row play indicators
                // follow the service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.RENDARIX.songs.lasthits.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates are applied only while the seek bar view is known; onStop nulls
                // it.
                if (seekBar != null) {
                    final int position = intent.getIntExtra("com.RENDARIX.songs.lasthits.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.RENDARIX.songs.lasthits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String rawText = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the "no track" string. A non-empty text that arrives while
                // the service is stopped blanks the title instead, unless the title already shows
                // "no track".
                if (rawText == null || rawText.length() == 0) {
                    rawText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.State.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    rawText = "";
                }
                setTrackTitleText(rawText);
            } else if ("com.RENDARIX.songs.lasthits.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.RENDARIX.songs.lasthits.broadcast.ERROR".equals(action)) {
                final String rawErrorMessage = intent.getStringExtra("com.RENDARIX.songs.lasthits.extra.ERROR_MESSAGE");
                if (rawErrorMessage != null) {
                    // Errors from the service are shown in place of the track title.
                    setTrackTitleText(rawErrorMessage);
                }
            }
        }
    }

    /**
     * A {@link ServiceConnection} to the {@link AudioService}.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder holds a reference to the service, which may already be empty; the null
            // checks below cover that case.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;

            // Sync playback state
            refreshPlaybackControls();
            // The controls are synced before the playlist handoff, so a paused service on this
            // playlist blinks right away.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getState() == AudioService.State.Paused) {
                startBlinking();
            }

            // Give the service this playlist, or adopt the service's playlist if it is the same one
            if (playlist != null && audioService != null) {
                // If the service holds a non-empty playlist that isSameAs reports equal to ours,
                // its instance is adopted, and the activity, adapter and service then share one
                // object with one current index. A different non-empty service playlist is left
                // alone. An empty or missing one is replaced by ours.
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.retryCount = 0;
                        audioService.setAutoPlay(false);

                        final TrackItemAdapter adapter = (TrackItemAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoPlay(false);
                }

                // Start a requested track now
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The icons are redrawn from stored modes, since the service may report different
            // ones.
            updateModeIcons();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the bound flag is cleared.
            serviceBound = false;
        }
    };

    /**
     * A {@link ServiceConnection} to the {@link AudioCacheService}.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            // Switch the cache service to the audio cache file
            String newFile = "audio_cache.dat";
            if (newFile.length() > 0) {
                if (cacheService.currentMap != null) {
                    if (!newFile.equals(cacheService.currentFile)) {
                        if (cacheService.currentFile == null || cacheService.currentFile.length() <= 0) {
                            cacheService.switchCache(newFile, true);
                        } else {
                            AudioCacheService.registerMap(cacheService.currentFile, cacheService.currentMap);
                            cacheService.saveCache(cacheService.currentFile);
                            cacheService.switchCache(newFile, false);
                        }
                    }
                } else {
                    cacheService.switchCache(newFile, false);
                }
            }
            // Merge this activity's cache file into the current cache
            String activityCacheFile = "Audio573485_cache.dat";
            if (activityCacheFile.length() > 0
                    && !AudioCacheService.isNotFound(cacheService, activityCacheFile)
                    && !activityCacheFile.equals(cacheService.currentFile)) {
                Intent cacheIntent = new Intent(cacheService, AudioCacheLoader.class);
                cacheIntent.putExtra("com.RENDARIX.songs.lasthits.extra.FILENAME", activityCacheFile);
                cacheIntent.putExtra("com.RENDARIX.songs.lasthits.extra.MERGE_AND_DELETE", true);
                cacheService.startService(cacheIntent);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheRequest = null;
        }
    };

    /**
     * Track info asynchronous task completion handler.
     *
     * @param item
     *            The audio item for which the asynchronous task was executed.
     * @param info
     *            The stream metadata, or the empty metadata if none was found.
     */
    private void showTrackInfoDialog(final AudioItem item, final StreamMetadata info) {
        // Called by the stream info listener. The task and pending item are cleared at once, and
        // the dialog switch is posted to the UI handler.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String description = "";
                    // Non-empty metadata appends the stream's song title under the item title,
                    // separated by a blank line. It also builds a stream report of status, current
                    // and unique listeners, peak, max and bitrate, one per line, shown in the
                    // stream section.
                    if (info != null && info != StreamMetadata.empty()) {
                        final String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (info.getSongTitle().length() > 0)
                                ? item.title + newLine + newLine + info.getSongTitle()
                                : item.title;
                        description = getString((info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newLine + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        // With empty metadata, only the item title and its description are shown.
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = description;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Clears the track info fields before they are filled for another item.
     */
    void resetTrackInfo() {
        // Empties every info field and the scroll offset, so values from the previously shown item
        // do not leak into sections left unset.
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
        trackInfoScrollY = 0;
    }

    /**
     * Shows the new title in an existing track info view; onPrepareDialog fills the other rows.
     */
    void updateTrackInfoViews() {
        // Sets only the title row; onPrepareDialog fills the other rows when the dialog is shown.
        if (trackInfoView != null) {
            final TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                titleText.setText(trackInfoTitle);
            }
        }
    }

    /**
     * Shows the track info from its top, the scroll position that a new item starts at.
     */
    void showTrackInfoProgress() {
        // Resets both the stored offset and the live scroll view.
        trackInfoScrollY = 0;
        if (trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                scrollView.scrollTo(0, 0);
            }
        }
    }

    /**
     * Apply toolbar colors to the player controls.
     */
    private void applyToolbarColors(int accent) {
        // -1 means no accent was supplied: the text colour of the toolbar theme is used if the
        // theme attribute resolves, and otherwise the previous accentColor stays.
        if (accent == -1) {
            int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResource != 0) {
                accent = ThemeUtils.getTextColor(ThemeUtils.themedContext(this, themeResource));
                accentColor = accent;
            }
        } else {
            accentColor = accent;
        }
        // The inactive icon colour is a secondary colour derived from the accent through the
        // theme, or the accent itself when there is no theme.
        defaultIconColor = accentColor;
        int themeResource = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResource != 0) {
            defaultIconColor = ThemeUtils.getSecondaryColor(ThemeUtils.themedContext(this, themeResource), accentColor);
        }
        // Play, pause, prev, next and all three texts take the accent. Shuffle and repeat take the
        // inactive colour here, and update*Icon re-tints them with the accent when their mode is
        // on.
        final ImageView play = findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pause = findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView title = findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(accentColor);
        }
        final TextView current = findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(accentColor);
        }
        final ImageView prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView total = findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(accentColor);
        }
    }

    /**
     * Build now playing text.
     *
     * @param item the audio item
     *
     * @return now playing text.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Builds a "listening to" line for sharing an item. A titled item gives "Title (artist,
        // album, year)" with only the parts that are present, plus a space and the URI for remote
        // items. For example, title "Song", artist "A" and year "1999" give "Song (A, 1999)". An
        // untitled item gives just its URI.
        String text = "";

        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    // The parentheses are added only when at least one of artist, album or year
                    // exists.
                    title = title + " (";
                    if (haveArtist) {
                        title = title + artist;
                        if (haveAlbum) {
                            title = title + ", " + album;
                        }
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveAlbum) {
                        title = title + album;
                        if (haveYear) {
                            title = title + ", " + year;
                        }
                    } else if (haveYear) {
                        title = title + year;
                    }
                    title = title + ")";
                }
                text = title;

                // Append the URL for remote items
                if (item.isRemoteUrl()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text += item.uri;
                }
            }
        }
        // Even an empty text is wrapped in the "listening to" string.
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Set current time text.
     *
     * @param timeText the time text
     */
    private void setCurrentTimeText(String timeText) {
        // The view is looked up lazily and cached.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Check if the device has telephony.
     *
     * @return true if there is no telephony manager or the device has a phone type.
     */
    private boolean hasCellularService() {
        final TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having service; only an explicit PHONE_TYPE_NONE
        // returns false.
        return (tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Returns the preferences that store the playlist and repeat modes.
     */
    private SharedPreferences getPrefs() {
        // One private preferences file holds both mode keys for this activity.
        return getSharedPreferences("com.RENDARIX.songs.lasthits.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the repeat mode from stored preferences.
     */
    private Playlist.RepeatMode getRepeatMode() {
        final SharedPreferences prefs = getPrefs();
        // The stored mode name must name a RepeatMode constant; OFF is the default when no value
        // is stored.
        Playlist.RepeatMode repeatMode = (prefs != null) ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                // Default is no repeat
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Returns the shuffle mode from stored preferences.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        final SharedPreferences prefs = getPrefs();
        // The stored name under "PLAYLIST_MODE" must name a ShuffleMode constant; SEQUENTIAL is
        // the default.
        Playlist.ShuffleMode shuffleMode = (prefs != null) ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                // Default is sequential
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Stops blinking the current time and makes it visible.
     */
    private void stopBlinking() {
        // Needs the time view, which it makes visible so that a blink cycle cannot leave it
        // hidden.
        if (blinkController != null && currentTimeView != null) {
            blinkController.handler.removeCallbacks(blinkController.runnable);
            blinkController.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Starts blinking the current time, if it is not blinking yet.
     */
    private void startBlinking() {
        if (blinkController != null) {
            // The running flag keeps repeated Paused broadcasts from posting the blink runnable
            // more than once.
            if (!blinkController.running) {
                blinkController.handler.postDelayed(blinkController.runnable, blinkController.intervalMillis);
                blinkController.running = true;
            }
        }
    }

    /**
     * Resets the seek bar and the current time.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            // The seek bar is looked up again when onStop has forgotten it.
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Updates the shuffle and repeat icons from the stored modes.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Makes the repeat icon in the player controls show the given mode.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        final ImageView indicatorView = findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            // Off shows the plain repeat icon in the inactive colour. One-track shows the
            // repeat-one icon and all-tracks shows the plain icon, both tinted with the accent.
            switch (mode) {
                case OFF: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ONE_TRACK: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case ALL_TRACKS: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Makes the shuffle icon in the player controls show the given mode.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        final ImageButton shuffleIcon = findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null) {
            switch (mode) {
                case SEQUENTIAL: {
                    // Shuffle keeps the same icon in both modes; only the tint changes, to the
                    // accent when shuffle is on.
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                case SHUFFLE: {
                    shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                }
                default: {
                    shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                }
            }
        }
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track selected.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service. It first checks whether the service's list
        // still matches the activity's current one: same object, or all ten fields (name, id,
        // source, folder, modes, cache file, length mode, items and shuffle order) equal.
        if (audioService == null || newPlaylist == null) {
            return;
        }
        final Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.checkState();
            final Playlist current = playlist;
            boolean unchanged = true;
            if (current != serviceList) {
                if (current != null) {
                    if (!EqualsUtil.equal(serviceList.name, current.name) || !EqualsUtil.equal(serviceList.id, current.id)
                            || !EqualsUtil.equal(serviceList.source, current.source) || !EqualsUtil.equal(serviceList.folder, current.folder)
                            || !EqualsUtil.equal(serviceList.shuffleMode, current.shuffleMode) || !EqualsUtil.equal(serviceList.cacheFile, current.cacheFile)
                            || !EqualsUtil.equal(serviceList.repeatMode, current.repeatMode) || !EqualsUtil.equal(serviceList.lengthMode, current.lengthMode)
                            || !EqualsUtil.equal(serviceList.items, current.items) || !EqualsUtil.equal(serviceList.shuffleOrder, current.shuffleOrder)) {
                        unchanged = false;
                    }
                } else {
                    unchanged = false;
                }
            }
            // When the lists differ, the handoff continues only if the service's list isSameAs the
            // new one; otherwise the method returns and the service keeps its playlist.
            if (!unchanged) {
                if (!serviceList.isSameAs(newPlaylist)) {
                    return;
                }
                // The service's current index is kept when its item is still the track the service
                // plays. Otherwise the new list is searched for that track, first by equality and
                // then by URI ignoring case. For example, a service item with URI "X.MP3" matches
                // an entry "x.mp3" at position 5, which becomes the current index.
                int index = serviceList.getCurrentIndex();
                if (index == -1 || !AudioItem.isSameTrack(serviceList.getItem(index), audioService.getCurrentItem())) {
                    index = -1;
                    final AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null) {
                        // Find the service's item, first by equality, then by URI
                        if (newPlaylist.items != null) {
                            int size = newPlaylist.items.size();
                            for (int n = 0; n < size; n++) {
                                if (serviceItem.equals(newPlaylist.items.get(n))) {
                                    index = n;
                                    break;
                                }
                            }
                        }
                        if (index == -1) {
                            String uri = serviceItem.uri;
                            if (newPlaylist.items != null && uri != null) {
                                int size = newPlaylist.items.size();
                                for (int n = 0; n < size; n++) {
                                    if (uri.equalsIgnoreCase(newPlaylist.items.get(n).uri)) {
                                        index = n;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                // An index that is not found (-1) leaves the new playlist's current index
                // unchanged.
                if (newPlaylist.isValidIndex(index)) {
                    newPlaylist.setCurrentIndex(index);
                }
            }
            // The new playlist takes over the service's player state, which savePlaybackState
            // later stores.
            newPlaylist.playerState = audioService.getState();
        }
        audioService.setPlaylist(newPlaylist);
        audioService.retryCount = 0;
    }

    /**
     * Returns whether the cached file exists.
     */
    private boolean cachedFileExists(String fileName) {
        // Needs the cache service to turn the name into a path; a null or empty name counts as
        // missing.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    /**
     * Asynchronous task that syncs cache status with playlist contents.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        /**
         * The activity whose playlist and services are scanned.
         */
        Audio573485 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            final Playlist list = activity.playlist;
            boolean cacheChanged = false;
            if (list != null && activity.cacheService != null) {
                // Check if we have external storage
                String state = Environment.getExternalStorageState();
                // A mounted or read-only mounted external storage counts as available for checking
                // cached files.
                boolean externalStorage = Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                final boolean isWiFiConnected = NetworkChecker.isWifiConnected();

                if (activity.audioService != null) {
                    // Items are matched with the service's current item only when the service
                    // plays this playlist. Otherwise an empty item stands in, and no row counts as
                    // current.
                    final boolean isCurrentList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    final AudioItem serviceItem;
                    if (isCurrentList) {
                        serviceItem = activity.audioService.getCurrentItem();
                    } else {
                        serviceItem = AudioItem.empty();
                    }

                    // Synchronize the playlist with the cache
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        // The current item is matched by normalized URI, ignoring case.
                        final boolean isCurrentItem = serviceItem != null && item.uri != null && serviceItem.uri != null
                                && AudioItem.normalizeUri(item.uri).equalsIgnoreCase(AudioItem.normalizeUri(serviceItem.uri));
                        if (activity.cacheService.isStored(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A persistent entry loses persistence when storage is missing or its
                            // file is gone. A downloaded, non-persistent entry becomes persistent
                            // if its file exists, and is reset to NONE if not.
                            if (cacheItem.persistent) {
                                if (!(externalStorage && activity.cachedFileExists(cacheItem.fileName))) {
                                    activity.cacheService.setPersistent(uri, false);
                                    cacheChanged = true;
                                }
                            } else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                if (externalStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setPersistent(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                                cacheChanged = true;
                            }
                            final CacheItem.CacheStatus status = cacheItem.status;
                            // On Wi-Fi, queued entries are queued again, as long as the item can
                            // be downloaded and is not a live stream.
                            if (isWiFiConnected && status == CacheItem.CacheStatus.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.queueDownload(item.uri);
                                }
                            } else if ((status == CacheItem.CacheStatus.PLAYING || status == CacheItem.CacheStatus.STREAMING)
                                    && (!isCurrentList || !isCurrentItem)) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STOPPED);
                                cacheChanged = true;
                            }
                        }
                        // The current item's entry follows the service: STREAMING or PLAYING while
                        // it plays, PAUSED while paused.
                        if (isCurrentList && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.STREAMING);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PLAYING);
                                }
                                cacheChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.PAUSED);
                                cacheChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the persistence checks run; entries with nothing to
                    // fix are skipped with continue, so only real changes set cacheChanged.
                    final int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        final AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        final String uri = item.uri;
                        if (activity.cacheService.isStored(uri)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(uri);
                            if (cacheItem.persistent) {
                                if (externalStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setPersistent(uri, false);
                            } else {
                                if (cacheItem.status != CacheItem.CacheStatus.DOWNLOADED) {
                                    continue;
                                }
                                if (externalStorage && activity.cachedFileExists(cacheItem.fileName)) {
                                    activity.cacheService.setPersistent(uri, true);
                                } else {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheStatus.NONE);
                                }
                            }
                            cacheChanged = true;
                        }
                    }
                }
            }
            return cacheChanged;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean cacheChanged = (Boolean) result;
            // The list is redrawn only when the scan finished and changed something.
            if (!isCancelled() && cacheChanged && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Set the total time text.
     */
    private void setTotalTimeText(String timeText) {
        // The view is looked up lazily and cached.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if ((totalTimeView != null)) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Set the status text
     *
     * @param trackTitle the track title
     */
    private void setTrackTitleText(String trackTitle) {
        // The text is stored even when the view is missing, so statusText stays the value that is
        // saved and compared.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Show a toast.
     */
    private void showToast(String toastText) {
        // An empty or null text shows nothing. The single toast is created once and its text
        // replaced on each call.
        if (toastText != null && toastText.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Set the shuffle mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // Set local playlist mode
        if (playlist != null) {
            // Switching to shuffle reshuffles the local playlist. Switching back to sequential
            // only changes the mode.
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        // Set service playlist mode
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Use the local shuffle order if it fits the service playlist
                boolean syncedOrder = false;
                // The service's playlist takes a copy of the local shuffle order when that order
                // exists and its size matches the service's item count, or when the service list
                // is empty. For example, a 10-entry order fits 10 service items, but with 12 items
                // the service list shuffles itself.
                if (playlist != null) {
                    if (playlist.shuffleOrder != null
                            && (p.items == null || p.items.size() == 0 || playlist.shuffleOrder.size() == p.items.size())) {
                        p.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        syncedOrder = true;
                    }
                }
                if (!syncedOrder) {
                    p.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        // Set the shuffle mode preference
        SharedPreferences prefs = getPrefs();
        // commit writes the preference synchronously, so the value is saved before any following
        // getShuffleMode call.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Show UI feedback
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Set the repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The mode goes to the service, the local playlist, the icon and the preferences, in that
        // order.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        // Set the repeat mode preference
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        // Show UI feedback
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Asks the user to let the app change system settings.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        // The pending sound type and track are stored before the rationale dialog, because the
        // settings screen result returns later through onActivityResult.
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTrack = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int choice) {
                switch (choice) {
                    // OK opens the system write-settings screen for this package with request code
                    // 50. Any other button, or a cancel, drops the request.
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        permissionIntent.setData(Uri.parse("package:com.RENDARIX.songs.lasthits"));
                        startActivityForResult(permissionIntent, 50);
                        break;
                    }
                    default: {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Requests permission to write external storage if needed, then sets the ringtone.
     */
    private void requestStoragePermissionAndApply(int ringtoneType, int index) {
        // The pending pair is stored first, because both permission branches finish asynchronously
        // in onRequestPermissionsResult.
        pendingPermissionRequest = ringtoneType;
        pendingPermissionTrack = index;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system wants a rationale, the dialog is shown before asking again.
            // Otherwise the permission is requested directly, with the sound type as request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain the request before asking again
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int choice) {
                        switch (choice) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                                ActivityCompat.requestPermissions(Audio573485.this, permissions, pendingPermissionRequest);
                                break;
                            }
                            default: {
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
                ActivityCompat.requestPermissions(this, permissions, ringtoneType);
            }
        } else {
            // With storage permission already granted, the sound is applied at once and the
            // pending pair cleared.
            switch (ringtoneType) {
                case 1: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtoneService(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Show permission rationale dialog.
     */
    private void showPermissionRationale(String text, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons; its callers tell them apart by comparing
        // the choice with BUTTON_POSITIVE.
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(text).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Start the ringtone service to set the selected item as the specified type of ringtone.
     */
    private void startSetRingtoneService(int index, int ringtoneType) {
        // Make sure the device has external storage mounted
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // Each check below stops with a toast: no mounted storage, no playlist, no item at the
            // index, a live stream, or a ringtone on a device without telephony.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        Playlist p = playlist;
        if (p == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (p.isValidIndex(index)) {
            item = p.getItem(index);
        }

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        // Disallow live streams
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        // Ringtones need telephony
        if (!hasCellularService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        // The service receives the item, the playlist folder and the sound type; its outcome is
        // broadcast to SetRingtoneReceiver.
        final Intent serviceIntent = new Intent(this, SetRingtoneService.class);
        serviceIntent.putExtra("com.RENDARIX.songs.lasthits.SetRingtoneService.AUDIO_ITEM", item);
        serviceIntent.putExtra("com.RENDARIX.songs.lasthits.SetRingtoneService.AUDIO_FOLDER", p.folder);
        serviceIntent.putExtra("com.RENDARIX.songs.lasthits.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

        startService(serviceIntent);
    }

    /**
     * Updates the seek bar, times, title and buttons from the audio service.
     */
    private void refreshPlaybackControls() {
        // The seek bar is looked up again each time, since onStop nulls it.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null) {
            // Controls are live only when the service plays this playlist; otherwise everything
            // resets to the no-track state.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    // The bar's maximum is the track duration, so progress and time text share the
                    // service's position units.
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's text only when no title view is
                    // cached, no text is stored, or it shows "no track".
                    if (trackTitleView == null
                            || statusText == null
                            || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    final int seekPosition = audioService.getPosition();
                    String timeText;
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        timeText = TimeFormatter.format(seekPosition);
                    } else {
                        seekBar.setProgress(0);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);

                    final int duration = audioService.getDuration();
                    // A duration of -1 is shown as 0:00.
                    timeText = (duration != -1) ? TimeFormatter.format(duration) : "0:00";
                    setTotalTimeText(timeText);

                    // Restarts the one-second progress updater while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; the programmatic setProgress calls above also
                        // reach this listener and are ignored.
                        if (!fromUser || (audioService == null)) {
                            return;
                        }

                        // The time text follows the drag even when the service plays another
                        // playlist, but only this playlist is actually sought.
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseVisibility(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseVisibility(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopBlinking();

                // Reset state indicators
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * If the player is playing the current playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        // True only when the service exists and its playlist isSameAs this activity's.
        return (audioService != null) && (playlist != null) && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Returns whether the user has granted the app the WRITE_SETTINGS permission.
     *
     * @return Whether the app may write system settings; always true before API 23.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Write-settings permission exists only from API 23 on; earlier devices always pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Differs from last bad HTML.
     *
     * @param htmlUrl
     *            the URL of the HTML
     *
     * @return true if the URL is not null and differs from the last bad one
     */
    private boolean differsFromLastHtml(String htmlUrl) {
        // Returns true when the URL is non-null and differs from the stored failure message.
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Return the user-understandable name for a ringtone type.
     *
     * @param ringtoneType The ringtone type.
     */
    private String getSoundTypeName(int ringtoneType) {
        int result = 0;
        // Maps a RingtoneManager type to its display string; any other value throws.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                result = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                result = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                result = R.string.alarm_sound;
                break;
            }
            default : {
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        return getString(result);
    }

    /**
     * Supplies the playlist to the list adapter, restores the list position and starts a requested track.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later playlists are swapped into it.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new TrackItemAdapter(this, this, this, playlist));
        } else {
            final TrackItemAdapter adapter = (TrackItemAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // Scrolls to the row saved by savePlaybackState, or to the top when none was saved.
            final int savedIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }

        // A pending autoplay starts only when the service is stopped, or paused on another
        // playlist, so a track already playing or paused here is not restarted. The request is
        // consumed either way. Without a service, it waits for onServiceConnected.
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                final boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                final boolean currentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrackAt(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Show the refresh spinner, or remember to show it once the menu item exists.
     */
    private void startRefreshSpinner() {
        // The flag records the request; it is cleared only when the action view could really be
        // expanded.
        refreshAnimating = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshAnimating = false;
        }
    }

    /**
     * Stop the refresh spinner.
     */
    private void stopRefreshSpinner() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Clears a spinner request that is still waiting for the menu.
        refreshAnimating = false;
    }

    /**
     * Shows either the play or the pause button.
     */
    private void updatePlayPauseVisibility(boolean currentlyPlaying) {
        // Pause is shown only when playing and the service owns this playlist; otherwise play is
        // shown.
        boolean playing = currentlyPlaying && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager to expand the playlist and save it.
     */
    private void loadExpandedPlaylist() {
        // Starts a fresh expansion of the playlist by the manager service.
        Intent expandIntent = new Intent("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio573485_PlaylistManager.class);

        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.playlistId = "Audio573485/playlist_1013530_833090_573485";
        expander.lengthMode = Playlist.LengthMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.activityClassName = getClass().getName();
        // A newly built playlist with the stored modes is handed to the manager as its current
        // playlist before the service starts.
        Audio573485_PlaylistManager.setCurrentPlaylist(expander.build());

        // Set expansion parameters
        expandIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio573485_track_files);
        // The manager receives resource ids rather than the arrays, so it reads them itself;
        // SAVE_AFTER_EXPANDING makes it save to the same JSON file used by load.
        expandIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio573485_track_titles);
        expandIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio573485_track_descriptions);
        expandIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio573485_track_types);
        expandIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.FILENAME",
                "Audio573485_playlist.json");
        expandIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        startService(expandIntent);

        // The spinner runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING broadcast arrives.
        startRefreshSpinner();
    }

    /**
     * Load playlist from saved version not older than specified milliseconds.
     *
     * @param maxAge maximum age of the saved playlist in milliseconds
     */
    private void loadPlaylistWithMaxAge(long maxAge) {
        Intent loadIntent = new Intent("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.action.LOAD", null,
                this, Audio573485_PlaylistManager.class);

        loadIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio573485_playlist.json");
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter triggers an
        // expansion.
        loadIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(loadIntent);
    }

    /**
     * Saves the playlist in the background.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.RENDARIX.songs.lasthits.Audio573485.PlaylistManager.action.SAVE", null,
                this, Audio573485_PlaylistManager.class);

        saveIntent.putExtra("com.RENDARIX.songs.lasthits.PlaylistManager.extra.FILENAME", "Audio573485_playlist.json");

        // Assign playlist to playlist manager
        Audio573485_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Save the list position and the playback state.
     */
    private void savePlaybackState() {
        if (layoutManager == null) {
            return;
        }
        // The first fully visible row is saved as the list position; with none visible
        // (NO_POSITION), row 0 is saved.
        int position = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            position = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();

            if ((editor != null)) {
                editor.putInt("listIndex", position);

                if (playlist != null) {
                    // The player state and current track are saved only when a playlist exists.
                    editor.putString("playerState", playlist.playerState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Start playing the track at index.
     *
     * @param index the track index
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            // The current index is set on the local playlist, while the item is read through the
            // adapter's playlist, which is the same object after onServiceConnected adopts the
            // service's copy.
            playlist.setCurrentIndex(index);
        }
        TrackItemAdapter adapter = (TrackItemAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null && adapter.playlist != null) {
            item = adapter.playlist.getItem(index);
        }
        // Nothing is started without an item at the index or a service reference.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.RENDARIX.songs.lasthits.extra.TRACK_INDEX", index);
            startService(serviceIntent);
            // Forces the title view to be looked up again on the next update.
            trackTitleView = null;

            // If the service is not yet bound, the same play intent binds it, and
            // onServiceConnected refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackControls();
            }
        }
    }

    // Inner class listening to the task that fetches track details for an AudioItem,
    // to show in the track info dialog
    static final class TrackDetailsListener implements TrackInfoTask.Listener {
        final Audio573485 outer;  // outer instance
        final AudioItem item;  // AudioItem whose details are fetched

        // Constructor
        TrackDetailsListener(Audio573485 activity, AudioItem item) {
            outer = activity;
            this.item = item;
        }

        /**
         * Response from the task that fetches details for an item in the playlist.
         *
         * @param info - the fetched track details
         */
        @Override
        public final void onTrackInfoLoaded(StreamMetadata info) {
            // Delegates to the activity, which clears the task and posts the dialog switch.
            outer.showTrackInfoDialog(item, info);
        }

        /**
         * Reports an error from the {@link TrackInfoTask} that fetches details for
         * an item in the playlist.  The message is kept only for codes -1 and -3.
         *
         * @param message - the error message
         * @param statusCode - the error code
         */
        @Override
        public final void onError(String message, int statusCode) {
            // Only codes -1 and -3 store the message; other errors are ignored here.
            if (statusCode == -1) {
                outer.lastBadHtml = message;
            } else if (statusCode == -3) {
                outer.lastBadHtml = message;
            }
        }
    }

    // Inner class implements a listener, to fill in and show the track info dialog
    // once the track info is fetched
    static final class TrackInfoDialogFiller implements TrackInfoTask.Listener {
        final Audio573485 outer;
        final AudioItem item;

        // Constructor
        TrackInfoDialogFiller(Audio573485 activity, AudioItem item) {
            outer = activity;
            this.item = item;
        }

        // Fills the track info dialog from the fetched info, or with empty fields if there is none
        @Override
        public final void onTrackInfoLoaded(StreamMetadata info) {
            // The progress dialog is removed before the fields are refilled and dialog 2 is shown.
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.trackInfoTitle = item.title;
            // Null info leaves artist, album and year empty, so onPrepareDialog hides those
            // sections.
            if (info != null) {
                outer.trackInfoArtist = info.artist;
                outer.trackInfoAlbum = info.album;
                outer.trackInfoYear = info.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showTrackInfoProgress();
            outer.showDialog(2);
        }

        // The info could not be read: the progress dialog goes and a toast says so
        @Override
        public final void onError(String message, int statusCode) {
            // Posts the failure runnable to the activity's UI handler.
            outer.uiHandler.post(new TrackInfoFailure(outer));
        }
    }

    // Inner class implements Runnable, to show the track info dialog without fetched track info
    static final class TrackInfoFallback implements Runnable {
        final Audio573485 outer;
        final AudioItem item;

        // Constructor
        TrackInfoFallback(Audio573485 activity, AudioItem item) {
            outer = activity;
            this.item = item;
        }

        // Shows the track info dialog with only the item's title and description
        @Override
        public final void run() {
            // Same order as the filler: remove the progress dialog, clear the fields, reset the
            // scroll, then fill only title and description.
            outer.removeDialog(3);
            outer.resetTrackInfo();
            outer.showTrackInfoProgress();
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.updateTrackInfoViews();
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }

    // Inner class implements Runnable, to report failure to get track info
    static final class TrackInfoFailure implements Runnable {
        final Audio573485 outer;

        // Constructor
        TrackInfoFailure(Audio573485 activity) {
            outer = activity;
        }

        @Override
        public final void run() {
            // Removes the progress dialog and tells the user the info could not be read.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
