/*
 * Holds a playlist's tracks, settings and current index, and moves through them in a sequential or
 * stored shuffled order under a repeat mode. PlaylistExpander builds a new Playlist from parallel
 * arrays of file names, titles, descriptions and types, checking a volatile cancel flag as it
 * goes. PlaylistLoader writes a playlist to a stream as one JSON object. Its load method reads
 * such a file into json, which the Playlist(PlaylistLoader, Context) constructor turns back into a
 * Playlist, so load has to run first. checkState lets callers require the main thread.
 */
package com.RENDARIX.songs.lasthits;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A list of tracks with a current track, played in order or shuffled, with a repeat mode.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LengthMode { AUTOMATIC }

    public enum AdvanceReason { MANUAL, COMPLETED }

    public String id;
    public String name;
    public String source;
    public String folder;
    public String cacheFile;
    public String activityClassName;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public LengthMode lengthMode = LengthMode.AUTOMATIC;
    public List<AudioItem> items = new ArrayList<>();
    /**
     * The shuffled play order as item indices. It is null until shuffled or read, and playOrder
     * rebuilds it when its size no longer matches items.
     */
    public List<Integer> shuffleOrder;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track, and setCurrentIndex accepts only an index inside items.
     */
    private int currentIndex = -1;

    Playlist() {
    }

    /**
     * Builds the playlist a loader has read.
     */
    Playlist(PlaylistLoader loader, Context context) throws IOException {
        try {
            JSONObject json = loader.json;
            id = json.optString("id", null);
            name = json.optString("name", null);
            source = json.optString("source", null);
            folder = json.optString("folder", null);
            cacheFile = json.optString("cacheFile", null);
            activityClassName = json.optString("activityClassName", null);
            // getString and valueOf throw for a missing key or an unknown enum name. Both end up
            // as the IOException below.
            shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            lengthMode = LengthMode.valueOf(json.getString("lengthMode"));
            playerState = AudioService.State.valueOf(json.getString("playerState"));
            JSONArray array = json.getJSONArray("items");
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                AudioItem item = new AudioItem(o.getString("title"), o.getString("description"), o.getString("uri"),
                        AudioItem.TrackType.valueOf(o.getString("type")));
                item.artist = o.getString("artist");
                item.album = o.getString("album");
                item.year = o.getString("year");
                items.add(item);
            }
            JSONArray order = json.optJSONArray("shuffleOrder");
            if (order != null) {
                shuffleOrder = new ArrayList<>();
                for (int i = 0; i < order.length(); i++) {
                    shuffleOrder.add(order.getInt(i));
                }
            }
            currentIndex = json.getInt("currentIndex");
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad playlist file", e);
        }
    }

    /**
     * Playlists are shared with the player service and changed on the main thread only.
     */
    static void checkState() {
        // Compares the calling thread's looper with the main one, so a background thread with no
        // looper fails as well.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("Playlists are changed on the main thread only");
        }
    }

    /**
     * Whether this app's playlists are expanded and saved by the playlist manager.
     */
    static boolean isExpandable(Context context) {
        return context.getResources().getBoolean(R.bool.playlist_expandable);
    }

    int size() {
        return items.size();
    }

    boolean isValidIndex(int index) {
        // True only for 0 to size - 1, so it is false for every index of an empty list.
        return index >= 0 && index < items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        // An out-of-range index is ignored silently and leaves the current track as it was.
        if (isValidIndex(index)) {
            currentIndex = index;
        }
    }

    boolean isCurrentIndex(int index) {
        // -1 never counts as current, even though currentIndex starts at -1.
        return index == currentIndex && index != -1;
    }

    boolean isSameAs(Playlist other) {
        // Playlists match only by a non-null id, so two playlists without ids never match.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * Makes a new random play order of all tracks.
     */
    void shuffle() {
        List<Integer> order = sequentialOrder();
        // Collections.shuffle permutes the list 0 to size - 1 in place, so each track appears once
        // in the new order.
        Collections.shuffle(order);
        shuffleOrder = order;
    }

    private List<Integer> sequentialOrder() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        return order;
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // A missing order, or one left over from a different track count, is replaced before
            // use, so the returned list has one entry per track.
            if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
                shuffle();
            }
            return shuffleOrder;
        }
        // The sequential order is rebuilt on each call as 0, 1, ..., size - 1.
        return sequentialOrder();
    }

    /**
     * Moves to the next track of the play order. A completed track is repeated in ONE_TRACK mode,
     * and the order starts again after its end only in ALL_TRACKS mode.
     *
     * @return false when there is no next track.
     */
    boolean moveNext(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.COMPLETED && currentIndex != -1) {
            // In ONE_TRACK mode a finished track keeps its index, and true is returned without
            // consulting the play order.
            return true;
        }
        List<Integer> order = playOrder();
        // With order [2, 0, 1] and currentIndex 0, indexOf gives 1 and the next track is 1. With
        // no current track, indexOf gives -1, so the first track of the order is chosen.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                // In OFF and ONE_TRACK modes the end of the order returns false and leaves
                // currentIndex on the last track.
                return false;
            }
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Moves to the previous track of the play order, to the last one from the first only in
     * ALL_TRACKS mode.
     *
     * @return false when there is no previous track.
     */
    boolean movePrevious() {
        if (items.isEmpty()) {
            return false;
        }
        List<Integer> order = playOrder();
        // With no current track, indexOf gives -1 and the position becomes -2, which the check
        // below rejects in every repeat mode.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            // Wrapping to the last track happens only in ALL_TRACKS mode and only from a real
            // current track.
            if (repeatMode != RepeatMode.ALL_TRACKS || currentIndex == -1) {
                return false;
            }
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /**
     * Builds a playlist from the track arrays.
     */
    public static class PlaylistExpander {
        public enum ExpandState { PENDING, RUNNING, DONE, CANCELLED }

        public enum CacheMode { DEFAULT }

        /**
         * Volatile, so a cancel from another thread is seen by a build running elsewhere.
         */
        volatile ExpandState state = ExpandState.PENDING;
        String playlistId;
        String name;
        String folder;
        String cacheFile;
        String source;
        String activityClassName;
        CacheMode cacheMode = CacheMode.DEFAULT;
        LengthMode lengthMode = LengthMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;

        public PlaylistExpander(Context context) {
        }

        /**
         * The arrays are parallel. files sets the track count, and titles, descriptions and types
         * must each be at least that long.
         */
        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
        }

        /**
         * @return the playlist, or null when cancelled.
         */
        Playlist build() {
            // A cancel is checked before the build, between items and after it. A cancelled build
            // returns null rather than a partial playlist.
            if (state == ExpandState.CANCELLED) {
                return null;
            }
            state = ExpandState.RUNNING;
            Playlist p = new Playlist();
            p.id = playlistId;
            p.name = name;
            p.folder = folder;
            p.cacheFile = cacheFile;
            p.source = source;
            p.activityClassName = activityClassName;
            p.lengthMode = lengthMode;
            p.shuffleMode = shuffleMode;
            p.repeatMode = repeatMode;
            for (int i = 0; i < files.length && state != ExpandState.CANCELLED; i++) {
                // Type strings are resolved by TrackType.fromName here, while the JSON constructor
                // uses valueOf.
                p.items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.TrackType.fromName(types[i])));
            }
            // A shuffled playlist gets its first random order at build time.
            if (p.shuffleMode == ShuffleMode.SHUFFLE) {
                p.shuffle();
            }
            if (state == ExpandState.CANCELLED) {
                return null;
            }
            state = ExpandState.DONE;
            return p;
        }

        void cancel() {
            state = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return state == ExpandState.CANCELLED;
        }
    }

    /**
     * Writes a playlist to an app-private JSON file and reads it back.
     */
    public static class PlaylistLoader {
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        volatile LoadState state = LoadState.PENDING;
        long lastModified;
        JSONObject json;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Whether the load ended before it completed, by a cancel.
         */
        boolean isFinished() {
            // True only for CANCELLED, so FAILED and DONE both give false.
            return state == LoadState.CANCELLED;
        }

        void load(Context context, String filename) throws IOException {
            // getFileStreamPath resolves the name inside the app's private files directory.
            File file = context.getFileStreamPath(filename);
            if (!file.exists()) {
                // A missing file marks the load FAILED before throwing.
                state = LoadState.FAILED;
                throw new FileNotFoundException(filename);
            }
            state = LoadState.RUNNING;
            lastModified = file.lastModified();
            try {
                json = new JSONObject(AudioCacheLoader.readText(file));
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            // DONE is set only if nothing moved the state away from RUNNING during the read, so a
            // cancel made meanwhile is kept.
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        /**
         * Needs a loader built with a playlist. The keys match those the Playlist(PlaylistLoader,
         * Context) constructor reads, and "shuffleOrder" is written only when set.
         */
        void write(DataOutputStream out) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // org.json drops a key whose value is null. A null playlist string therefore comes
                // back as null through optString with a null default.
                json.put("id", playlist.id).put("name", playlist.name).put("source", playlist.source)
                        .put("folder", playlist.folder).put("cacheFile", playlist.cacheFile)
                        .put("activityClassName", playlist.activityClassName)
                        .put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
                        .put("lengthMode", playlist.lengthMode.name()).put("playerState", playlist.playerState.name())
                        .put("currentIndex", playlist.currentIndex);
                JSONArray array = new JSONArray();
                for (AudioItem item : playlist.items) {
                    array.put(new JSONObject().put("title", item.title).put("description", item.description)
                            .put("uri", item.uri).put("type", item.type.name()).put("artist", item.artist)
                            .put("album", item.album).put("year", item.year));
                }
                json.put("items", array);
                if (playlist.shuffleOrder != null) {
                    json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                }
                out.write(json.toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }
    }
}
