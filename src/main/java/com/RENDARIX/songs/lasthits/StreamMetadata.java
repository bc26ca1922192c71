package com.RENDARIX.songs.lasthits;

/**
 * What is known of a track: the tags of a file, or the status a stream server reports.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    String artist = "";
    String album = "";
    String year = "";
    String songTitle = "";
    int status;
    int bitrate;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;

    static StreamMetadata empty() {
        return EMPTY;
    }

    String getSongTitle() {
        return songTitle;
    }
}
