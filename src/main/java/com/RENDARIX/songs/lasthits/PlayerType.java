package com.RENDARIX.songs.lasthits;

/**
 * How the audio is played.
 */
public enum PlayerType {
    STREAM
}
