/*
 * Fills the owner's track-info fields when a lookup for one item finishes, then opens dialog 2.
 * Dialog 3 is removed and the task cleared first; the title and description come from the item and
 * artist, year and album from the result. The track-info dialog is removed only after the fields
 * are set, just before showDialog.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1587930104_6c7f7eca94_TrackInfoListener implements TrackInfoCallback {

      final Shoutcastradio_1587930104_6c7f7eca94 owner;
      final AudioItem item;

    Shoutcastradio_1587930104_6c7f7eca94_TrackInfoListener(Shoutcastradio_1587930104_6c7f7eca94 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Shoutcastradio_1587930104_6c7f7eca94.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // With no track info, the artist, year and album fields are blanked so values from an
        // earlier item do not show.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoYear = trackInfo.year;
            owner.trackInfoAlbum = trackInfo.album;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoYear = "";
            owner.trackInfoAlbum = "";
        }
        // Cleared on both branches, since this path has no shoutcast text to show.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Shoutcastradio_1587930104_6c7f7eca94.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Shoutcastradio_1587930104_6c7f7eca94.removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
