package com.RENDARIX.songs.lasthits;

/**
 * The audio cache, as its clients see it.
 */
public interface AudioCacheApi {

    /**
     * Told of every status change of a cached uri.
     */
    interface CacheListener {
        void onStatusChanged(String fromUri, CacheItem.CacheStatus status);
    }
}
