package com.RENDARIX.songs.lasthits;

import android.os.Environment;
import android.webkit.URLUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries of one tracking file, keyed by uri.
 */
public class AudioCacheMap {

    /**
     * Told when the map removes the file of an entry that was cancelled or failed.
     */
    public interface FileDeleteCallback {
        void onFileDeleted(String filename, String path, boolean success);
    }

    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    FileDeleteCallback mapListener;
    AudioCacheApi.CacheListener statusListener;
    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(FileDeleteCallback mapListener) {
        this.mapListener = mapListener;
    }

    /**
     * Copies the other map's entries into this one; an entry with a kept file wins over one without.
     */
    void mergeFrom(AudioCacheMap other) {
        for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
            CacheItem mine = items.get(entry.getKey());
            if (mine == null || (!mine.persistent && entry.getValue().persistent)) {
                items.put(entry.getKey(), entry.getValue());
            }
        }
    }

    boolean isStored(String uri) {
        return uri != null && items.containsKey(uri);
    }

    CacheItem getItem(String uri) {
        CacheItem item = uri != null ? items.get(uri) : null;
        return item != null ? item : CacheItem.empty();
    }

    CacheItem.CacheStatus getStatus(String uri) {
        return getItem(uri).status;
    }

    boolean hasFile(String uri) {
        return getItem(uri).fileName.length() > 0;
    }

    String getFilePath(String uri) {
        return getItem(uri).fileName;
    }

    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Sets the status and tells the status listener of a change. A cancelled or failed entry whose
     * file is not kept loses its partial file.
     */
    void setItemStatus(String uri, CacheItem.CacheStatus status) {
        CacheItem item = obtain(uri);
        boolean changed = item.status != status;
        item.status = status;
        if ((status == CacheItem.CacheStatus.CANCELLED || status == CacheItem.CacheStatus.ERROR)
                && !item.persistent && item.fileName.length() > 0) {
            File file = new File(item.fileName);
            if (file.exists()) {
                boolean deleted = file.delete();
                if (mapListener != null) {
                    mapListener.onFileDeleted(uri, item.fileName, deleted);
                }
            }
        }
        if (changed && statusListener != null) {
            statusListener.onStatusChanged(uri, status);
        }
    }

    void setPersistent(String uri, boolean persistent) {
        obtain(uri).persistent = persistent;
    }

    void updateProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    void setPath(String uri, String path) {
        obtain(uri).fileName = path;
    }

    String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.RENDARIX.songs.lasthits/files/Music").getAbsolutePath();
    }

    /**
     * A path in the cache directory named after the uri's file, prefixed by the uri's hash so two
     * uris with the same file name do not meet.
     */
    String createFilePath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        return getCacheDirectory() + "/" + Integer.toHexString(uri.hashCode()) + "_" + name;
    }

    String toJson() throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject().put("file", item.fileName).put("persistent", item.persistent)
                    .put("status", item.status.name()).put("progress", item.progress));
        }
        return json.toString();
    }

    static AudioCacheMap fromJson(String text) throws JSONException {
        AudioCacheMap map = new AudioCacheMap(null);
        JSONObject json = new JSONObject(text);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String uri = keys.next();
            JSONObject o = json.getJSONObject(uri);
            CacheItem item = new CacheItem();
            item.fileName = o.getString("file");
            item.persistent = o.getBoolean("persistent");
            item.status = CacheItem.CacheStatus.valueOf(o.getString("status"));
            item.progress = o.getInt("progress");
            map.items.put(uri, item);
        }
        return map;
    }
}
