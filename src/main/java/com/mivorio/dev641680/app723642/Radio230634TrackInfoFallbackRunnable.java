/*
 * Opens Radio230634's track-info dialog without fetched metadata. After removing dialog 3 and
 * resetting the lookup state, it sets the title and description from the item, blanks the other
 * four fields, prepares the view and shows dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Radio230634TrackInfoFallbackRunnable implements Runnable {
    final Radio230634 owner;
    final AudioItem item;

    Radio230634TrackInfoFallbackRunnable(Radio230634 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoView();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
