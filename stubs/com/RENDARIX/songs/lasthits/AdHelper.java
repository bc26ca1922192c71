package com.RENDARIX.songs.lasthits;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not part of this project: it shows no ad.
 */
public final class AdHelper {
    private AdHelper() {
    }

    public static void showContentAd(Activity activity, LinearLayout layout) {
    }

    public static void onActivityRestart() {
    }
}
