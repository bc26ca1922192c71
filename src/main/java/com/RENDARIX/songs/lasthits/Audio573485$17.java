package com.RENDARIX.songs.lasthits;

// Inner class implements a listener, to fill in and show the track info dialog
// once the track info is fetched
final class Audio573485$17 implements TrackInfoListener {
    final Audio573485 outer;
    final AudioItem item;

    // Constructor
    Audio573485$17(Audio573485 act, AudioItem ai) {
        outer = act;
        item = ai;
    }

    // Fills the track info dialog from the fetched info, or with empty fields if there is none
    @Override
    public final void onTrackInfo(TrackInfo ti) {
        // Dialog 3 is removed before dialog 2 is shown.
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackInfoTitle = item.title;
        if (ti != null) {
            outer.trackInfoArtist = ti.artist;
            outer.trackInfoAlbum = ti.album;
            outer.trackInfoYear = ti.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // The shoutcast field is always empty on this path.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The fields must be filled and the views updated before showDialog(2), so the dialog
        // shows this item.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showTrackInfoProgress();
        outer.showDialog(2);
    }
}
