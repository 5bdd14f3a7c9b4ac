package com.mivorio.dev641680.app723642;

/**
 * Fallback that opens dialog 2 with the captured item's title and description, with every
 * looked-up field blank.
 */
final class Shoutcastradio_1619695815_2b0ad1803bTrackInfoFallbackRunnable implements Runnable {
    final /* synthetic */ Shoutcastradio_1619695815_2b0ad1803b owner;
    final /* synthetic */ AudioItem item;
    
    Shoutcastradio_1619695815_2b0ad1803bTrackInfoFallbackRunnable(final Shoutcastradio_1619695815_2b0ad1803b owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run() {
        // Same result as the no-track-info case in the station's TrackInfoListener, but here the
        // scroll is restored before the fields change rather than after.
        this.owner.removeDialog(3);
        this.owner.saveScroll();
        // restoreScroll directly follows saveScroll, so it restores the position just saved,
        // before syncPlayerUi refreshes the views.
        this.owner.restoreScroll();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.syncPlayerUi();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
