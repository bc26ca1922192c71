/*
 * Plays a playlist's tracks with one MediaPlayer at a time. Play, pause, stop, next and previous
 * arrive as start commands, and the player's prepared, completion and error callbacks drive the
 * rest. Each play call releases the old player and wifi lock, sets the source from the playlist
 * folder's assets or from the uri, and prepares asynchronously; onPrepared starts playback and
 * puts the service in the foreground with a notification. Every state change is copied into the
 * playlist and sent as local broadcasts. A static reference to the created service lets
 * notifyPlaylistLoaded hand a newly loaded playlist to a pending autoplay request or copy the
 * player's position into it.
 */
package com.RENDARIX.songs.lasthits;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks through MediaPlayer: assets from the playlist folder, http URLs and
 * live streams. It advances by the playlist's shuffle and repeat modes when a track completes,
 * shows a notification while playing and holds a wifi lock for remote tracks.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State { Preparing, Stopped, Playing, Paused }

    private static final String PREFIX = "com.RENDARIX.songs.lasthits.";
    /**
     * How many times onError replays a streamed track before it gives up with an error broadcast.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Holds the service from onCreate until its own onDestroy, and is read by the static notify
     * methods.
     */
    private static AudioService running;

    public int retryCount;
    private Playlist playlist;
    private State state = State.Stopped;
    private MediaPlayer player;
    /**
     * Set only between onPrepared and the next release, so isPrepared guards player queries while
     * the player is still preparing.
     */
    private boolean prepared;
    private boolean autoPlay;
    private String autoPlayPlaylistId;
    /**
     * -1 means no track index was given; play then starts at the first track.
     */
    private int autoPlayIndex = -1;
    private WifiManager.WifiLock wifiLock;
    private LocalBroadcastManager broadcaster;

    /**
     * A loaded playlist that is the one playing takes the player's current track and state; one
     * waited for by an autoplay request starts playing.
     */
    static void notifyPlaylistLoaded(final Playlist p) {
        // The check runs on the main thread, so it does not race the service's command handling.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                if (service == null || p == null) {
                    return;
                }
                // An autoplay match is by playlist id; the request is cleared before playing, so a
                // later load of the same playlist does not restart playback.
                if (service.autoPlay && p.id != null && p.id.equals(service.autoPlayPlaylistId)) {
                    service.autoPlay = false;
                    service.setPlaylist(p);
                    service.play(service.autoPlayIndex);
                } else if (service.playlist != null && service.playlist != p && service.playlist.isSameAs(p)) {
                    p.setCurrentIndex(service.playlist.getCurrentIndex());
                    p.playerState = service.state;
                }
            }
        });
    }

    static void notifyPlaylistExpanded(Playlist p) {
        notifyPlaylistLoaded(p);
    }

    String getPlayAction() {
        return PREFIX + "audio.action.PLAY";
    }

    String getPauseAction() {
        return PREFIX + "audio.action.PAUSE";
    }

    String getStopAction() {
        return PREFIX + "audio.action.STOP";
    }

    String getNextAction() {
        return PREFIX + "audio.action.NEXT";
    }

    String getPreviousAction() {
        return PREFIX + "audio.action.PREVIOUS";
    }

    void setPlaylist(Playlist p) {
        playlist = p;
    }

    Playlist getPlaylist() {
        return playlist;
    }

    AudioItem getCurrentItem() {
        return playlist != null ? playlist.getCurrentItem() : null;
    }

    /**
     * A pending autoplay request is dropped with false.
     */
    void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    State getState() {
        return state;
    }

    boolean isPlaying() {
        return state == State.Playing;
    }

    boolean isPaused() {
        return state == State.Paused;
    }

    boolean isStopped() {
        return state == State.Stopped;
    }

    boolean isPrepared() {
        // Only Playing or Paused with prepared set counts, so while Preparing, getPosition and
        // getDuration return -1.
        return prepared && (state == State.Playing || state == State.Paused);
    }

    boolean isStreaming() {
        AudioItem item = getCurrentItem();
        return item != null && !item.isAsset();
    }

    int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    void seekTo(int millis) {
        if (isPrepared()) {
            player.seekTo(millis);
            Intent bc = broadcast("POSITION_CHANGED");
            bc.putExtra(PREFIX + "extra.SEEK_POSITION", millis);
            broadcaster.sendBroadcast(bc);
        }
    }

    String getNowPlayingText() {
        AudioItem item = getCurrentItem();
        if (item == null || state == State.Stopped) {
            return getString(R.string.no_track);
        }
        // Falls back to the uri when the title is null or empty.
        return item.title != null && item.title.length() > 0 ? item.title : item.uri;
    }

    Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
        broadcaster = LocalBroadcastManager.getInstance(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("audio_manager_notification_channel",
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public void onDestroy() {
        release();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and changes nothing.
        String action = intent != null ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            int index = intent.getIntExtra(PREFIX + "extra.TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(PREFIX + "extra.PLAYLIST_ID");
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // An autoplay request for a playlist not held yet: load it, and play when it comes.
                autoPlay = true;
                autoPlayPlaylistId = playlistId;
                autoPlayIndex = index;
                // Without a load intent, the request waits until notifyPlaylistLoaded sees that
                // id; a cancelled intent drops the request.
                PendingIntent load = intent.getParcelableExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        autoPlay = false;
                    }
                }
            } else if (state == State.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
                player.start();
                setState(State.Playing);
            } else {
                // With no playlist this passes -1, and play returns at once.
                play(index != -1 ? index : playlist != null ? playlist.getCurrentIndex() : -1);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getStopAction().equals(action)) {
            stop();
            // Stop ends the service as well as playback.
            stopSelf();
        } else if (getNextAction().equals(action)) {
            // The playlist's moves decide by its modes; when they return false, nothing changes
            // here.
            if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        } else if (getPreviousAction().equals(action)) {
            if (playlist != null && playlist.movePrevious()) {
                play(playlist.getCurrentIndex());
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * Starts preparing the track at index; the first track when none is current.
     */
    void play(int index) {
        if (playlist == null || playlist.size() == 0) {
            return;
        }
        // An index of -1 becomes 0, the first track.
        playlist.setCurrentIndex(index == -1 ? 0 : index);
        AudioItem item = playlist.getCurrentItem();
        // The previous player and wifi lock are released before the new player is built, so only
        // one player exists at a time.
        release();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // An asset uri is relative to the playlist folder when one is set; for example,
                // folder music and uri a.mp3 open music/a.mp3.
                String path = playlist.folder != null && playlist.folder.length() > 0 ? playlist.folder + "/" + item.uri : item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            } else {
                player.setDataSource(item.uri);
                WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // A full wifi lock keeps the radio up while a remote track streams; release frees
                // it.
                wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "AudioService");
                wifiLock.acquire();
            }
        } catch (IOException e) {
            // A source that cannot be opened stops playback and broadcasts ERROR with the
            // exception message.
            error(e.getMessage());
            return;
        }
        broadcaster.sendBroadcast(broadcast("TRACK_CHANGED"));
        setState(State.Preparing);
        // Preparation continues in the background, and onPrepared or onError follows.
        player.prepareAsync();
    }

    private void stop() {
        release();
        setState(State.Stopped);
        stopForeground(true);
    }

    private void release() {
        // Clearing prepared first makes isPrepared false before the player goes away.
        prepared = false;
        if (player != null) {
            player.release();
            player = null;
        }
        // The lock is released only if it is held; the reference is dropped either way.
        if (wifiLock != null && wifiLock.isHeld()) {
            wifiLock.release();
        }
        wifiLock = null;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        mp.start();
        setState(State.Playing);
        Intent open = new Intent();
        // Without an activity class name, the notification's intent names no component.
        if (playlist.activityClassName != null) {
            open.setClassName(this, playlist.activityClassName);
        }
        open.putExtra("fromNotification", true);
        Notification notification = new NotificationCompat.Builder(this, "audio_manager_notification_channel")
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getNowPlayingText())
                .setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE))
                .setOngoing(true)
                .build();
        // Reusing one notification id replaces the notification for each new track.
        startForeground(R.id.audio_player_notification, notification);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A finished track advances by the playlist's shuffle and repeat modes; when there is no
        // next track, playback stops and the service leaves the foreground.
        if (playlist != null && playlist.moveNext(Playlist.AdvanceReason.COMPLETED)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Only non-asset tracks are retried, by replaying the current index; asset tracks, and
        // streams that have used up their retries, go to error.
        if (isStreaming() && retryCount < MAX_RETRIES) {
            retryCount++;
            play(playlist.getCurrentIndex());
        } else {
            error("Playback error " + what + "/" + extra);
        }
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }

    private void error(String message) {
        // Receivers get STATE_CHANGED with Stopped before the ERROR broadcast.
        stop();
        Intent bc = broadcast("ERROR");
        bc.putExtra(PREFIX + "extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(bc);
    }

    /**
     * Copies the state into the playlist so a screen that reads it agrees, then broadcasts the
     * state name and the now-playing text, which for Stopped is the no-track string.
     */
    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            playlist.playerState = newState;
        }
        Intent bc = broadcast("STATE_CHANGED");
        bc.putExtra(PREFIX + "extra.STATE", newState.name());
        bc.putExtra(PREFIX + "extra.PLAYER_TYPE", 0);
        broadcaster.sendBroadcast(bc);
        Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
        text.putExtra(PREFIX + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
        broadcaster.sendBroadcast(text);
    }

    private Intent broadcast(String name) {
        // Every broadcast action is the prefix plus "broadcast." and the name, for example
        // com.RENDARIX.songs.lasthits.broadcast.ERROR.
        Intent bc = new Intent(PREFIX + "broadcast." + name);
        bc.addCategory(Intent.CATEGORY_DEFAULT);
        return bc;
    }
}
