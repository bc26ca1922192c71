package com.RENDARIX.songs.lasthits;

/**
 * The cache's record of one uri: its file, whether the file is kept, its status and play progress.
 */
public class CacheItem {

    public enum CacheStatus {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    private static final CacheItem EMPTY = new CacheItem();

    public String fileName = "";
    public boolean persistent;
    public CacheStatus status = CacheStatus.NONE;
    public int progress;

    static CacheItem empty() {
        return EMPTY;
    }
}
