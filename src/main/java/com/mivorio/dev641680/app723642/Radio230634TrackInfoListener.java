/*
 * Copies the result of a tag lookup for one AudioItem into Radio230634's track-info fields and
 * opens dialog 2. The title and description come from the item, and the stream-status text is
 * cleared in every case. The dialog is prepared only after every field and showingTrackInfo are
 * set.
 */
package com.mivorio.dev641680.app723642;

final class Radio230634TrackInfoListener implements TrackInfoCallback {
    final Radio230634 owner;
    final AudioItem item;

    Radio230634TrackInfoListener(Radio230634 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, showing blank artist, album and year.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.prepareTrackInfoView();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
