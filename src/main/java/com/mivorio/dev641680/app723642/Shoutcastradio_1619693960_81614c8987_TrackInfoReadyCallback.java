/*
 * Fills the owner's track-info fields from the AudioItem and the fetched TrackInfo, then replaces
 * the download dialog with the track info dialog. A null TrackInfo leaves artist, album and year
 * as empty strings, so the dialog still opens with the item's own title and description.
 */
package com.mivorio.dev641680.app723642;

/**
 * Shows the track info dialog once the track info has been fetched.
 */
final class Shoutcastradio_1619693960_81614c8987_TrackInfoReadyCallback implements TrackInfoCallback {
    final Shoutcastradio_1619693960_81614c8987 outer;
    final AudioItem item;

    Shoutcastradio_1619693960_81614c8987_TrackInfoReadyCallback(Shoutcastradio_1619693960_81614c8987 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3); // track info download dialog
        outer.resetTrackInfoState();
        outer.trackInfoTitle = item.title;
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2); // track info dialog
    }
}
