/*
 * Fills the owner's track-info fields for one AudioItem from a lookup result, then shows dialog 2.
 * Title and description always come from the item, and trackInfoShoutcast is always cleared. The
 * scroll position is saved before any field changes and restored only after syncPlayerUi has run.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619695815_2b0ad1803bTrackInfoListener implements TrackInfoCallback {
    final /* synthetic */ Shoutcastradio_1619695815_2b0ad1803b owner;
    final /* synthetic */ AudioItem item;
    
    Shoutcastradio_1619695815_2b0ad1803bTrackInfoListener(final Shoutcastradio_1619695815_2b0ad1803b owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.owner.removeDialog(3);
        this.owner.saveScroll();
        this.owner.trackInfoTitle = this.item.title;
        // A null result is not treated as an error. Artist, album and year become empty strings,
        // and the dialog still opens with the item's title and description.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        }
        else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.syncPlayerUi();
        // showingTrackInfo is set before showDialog(2), so the flag is already true when the
        // dialog is requested.
        this.owner.showingTrackInfo = true;
        this.owner.restoreScroll();
        this.owner.showDialog(2);
    }
    
}
