/*
 * Reads the chosen PlayerType from the activity's private preferences, defaulting to STREAM. A
 * stored name that matches no constant makes valueOf throw IllegalArgumentException.
 */
package com.RENDARIX.songs.lasthits;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Audio preferences of the app.
 */
final class PodcastPreferences {
    private PodcastPreferences() {
    }

    static PlayerType getPlayerType(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.RENDARIX.songs.lasthits.AudioActivity", Context.MODE_PRIVATE);
        return PlayerType.valueOf(prefs.getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
