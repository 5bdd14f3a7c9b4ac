/*
 * Receives looked-up track info and shows it in dialog 2 after removing dialog 3 and dismissing
 * progress. The title and description always come from the item.
 */
package com.mivorio.dev641680.app723642;

final class RadioTrackInfoCallback implements TrackInfoCallback {
    final Radio203536 radio;
    final AudioItem item;

    RadioTrackInfoCallback(Radio203536 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.dismissTrackInfoProgress();

        radio.trackInfoTitle = item.title;
        // A null info clears artist, album and year, so values from an earlier track are not
        // shown.
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.resetTrackInfoState();
        radio.showDialog(2);
    }
}
