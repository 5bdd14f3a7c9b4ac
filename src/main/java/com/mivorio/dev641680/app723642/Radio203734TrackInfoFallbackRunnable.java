/*
 * Shows Radio203734's dialog 2 with track info built only from the held AudioItem, its title and
 * description, with the other text fields emptied. Dialog 3 is removed, and
 * clearPendingTrackInfoUpdate and updateTrackInfoDisplay are called before any field is written;
 * refreshTrackInfoViews follows the writes.
 */
package com.mivorio.dev641680.app723642;

final class Radio203734TrackInfoFallbackRunnable implements Runnable {
    final Radio203734 owner;
    final AudioItem item;
    
    Radio203734TrackInfoFallbackRunnable(Radio203734 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearPendingTrackInfoUpdate();
        owner.updateTrackInfoDisplay();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.refreshTrackInfoViews();
        // showingTrackInfo is set before showDialog(2) runs.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
