package com.RENDARIX.songs.lasthits;

import android.os.Handler;

/**
 * Runs an action every intervalMillis while running is set; the first run is posted by the caller.
 */
final class BlinkTimer {
    final Handler handler = new Handler();
    final long intervalMillis = 500L;
    boolean running;
    final Runnable runnable;

    BlinkTimer(final Runnable action) {
        runnable = new Runnable() {
            @Override
            public void run() {
                action.run();
                if (running) {
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
