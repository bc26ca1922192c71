package com.RENDARIX.songs.lasthits;

import android.content.Context;

/**
 * Titles of the app's activities, by their index in the activity_000_classes array.
 */
final class ActivityNames {
    private ActivityNames() {
    }

    /**
     * Returns the string named after the activity class plus "_activity_title", or the app name
     * for an index outside the array.
     */
    static String getTitle(Context context, int index) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            int id = context.getResources().getIdentifier(classes[index] + "_activity_title", "string", context.getPackageName());
            if (id != 0) {
                return context.getString(id);
            }
        }
        return context.getString(R.string.app_name);
    }
}
