package com.RENDARIX.songs.lasthits;

import android.widget.Toast;

// Inner class implements Runnable, to report failure to get track info
final class Audio573485$19 implements Runnable {
    final Audio573485 outer;

    // Constructor
    Audio573485$19(Audio573485 act) {
        outer = act;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed first, then a long toast is shown using the activity as context.
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
