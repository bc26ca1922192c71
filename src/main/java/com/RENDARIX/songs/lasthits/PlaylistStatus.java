package com.RENDARIX.songs.lasthits;

/**
 * Status of the playlist manager, kept in its preferences.
 */
public enum PlaylistStatus {
    UNKNOWN, LOADING, FRESH, LOADED, STALE, NOT_FOUND, EXPANDING, EXPANDED, SAVING, SAVED,
    ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
