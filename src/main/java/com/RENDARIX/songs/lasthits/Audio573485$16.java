package com.RENDARIX.songs.lasthits;

// Inner class listening to the task that fetches track details for an AudioItem,
// to show in the track info dialog
final class Audio573485$16 implements TrackDetailsTask.Listener {
    final Audio573485 outer;  // outer instance
    final AudioItem item;  // AudioItem whose details are fetched

    // Constructor
    Audio573485$16(Audio573485 act, AudioItem ai) {
        outer = act;
        item = ai;
    }

    /**
     * Response from the task that fetches details for an item in the playlist.
     *
     * @param html - the fetched track details
     */
    @Override
    public final void onLoaded(TrackDetails html) {
        // The fetched details go straight to the outer activity for display.
        outer.showTrackInfoDialog(item, html);
    }

    /**
     * Reports an error from the {@link TrackDetailsTask} that fetches details for
     * an item in the playlist.  The message is kept only for codes -1 and -3.
     *
     * @param message - the error message
     * @param statusCode - the error code
     */
    @Override
    public final void onError(String message, int statusCode) {
        // Codes other than -1 and -3 are dropped. In neither case is anything shown to the user
        // here.
        if (statusCode == -1) {
            outer.lastBadHtml = message;
        } else if (statusCode == -3) {
            outer.lastBadHtml = message;
        }
    }
}
