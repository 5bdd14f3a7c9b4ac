package com.mivorio.dev641680.app723642;

/**
 * Shows the track info dialog with only the item's own title and description, when its asset
 * cannot be opened.
 */
final class Radio202857TrackInfoFallbackRunnable implements Runnable {
    final Radio202857 owner;
    final AudioItem item;

    Radio202857TrackInfoFallbackRunnable(Radio202857 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.trackInfoTitle = item.title;
        // Artist, album, year and Shoutcast text are blanked, so nothing from an earlier item
        // stays in the dialog.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYearText = "";
        owner.trackInfoShoutcastText = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Dialog 2 is removed right before showDialog, so it is built again and shows these
        // fields.
        owner.removeDialog(2);
        owner.showDialog(2);
    }
}
