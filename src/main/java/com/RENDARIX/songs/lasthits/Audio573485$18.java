package com.RENDARIX.songs.lasthits;

// Inner class implements Runnable, to show the track info dialog without fetched track info
final class Audio573485$18 implements Runnable {
    final Audio573485 outer;
    final AudioItem item;

    // Constructor
    Audio573485$18(Audio573485 act, AudioItem ai) {
        outer = act;
        item = ai;
    }

    // Shows the track info dialog with only the item's title and description
    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // Gives the same result as the listener path with null info. Artist, album and year stay
        // empty because nothing was fetched.
        outer.showTrackInfoProgress();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
