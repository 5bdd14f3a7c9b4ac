package com.mivorio.dev641680.app723642;

/**
 * Shows the track info dialog with only the item's own title and description.
 */
final class Shoutcastradio_1619693960_81614c8987_TrackInfoRunnable implements Runnable {
    final Shoutcastradio_1619693960_81614c8987 outer;
    final AudioItem item;

    Shoutcastradio_1619693960_81614c8987_TrackInfoRunnable(Shoutcastradio_1619693960_81614c8987 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3); // track info download dialog
        outer.resetTrackInfoState();
        // Here the dialog is prepared before the fields are set, unlike TrackInfoReadyCallback,
        // which fills the fields first.
        outer.prepareTrackInfoDialog();
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        // The views are updated only after every field is assigned, so they show this item and not
        // leftovers from the previous one.
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2); // track info dialog
    }
}
