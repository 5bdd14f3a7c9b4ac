/*
 * Applies a lookup result for one AudioItem to Radio264182. After closing dialog 3 and calling
 * restoreInfoFields it sets the track info fields and calls setTextSizeInLayout. It then flags the
 * info as showing and opens dialog 2.
 */
package com.mivorio.dev641680.app723642;

// Anonymous class to act as callback for track information retrieval
final class Radio264182TrackInfoListener implements TrackInfoCallback {

    final AudioItem item;
    final Radio264182 radio;

    Radio264182TrackInfoListener(Radio264182 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.restoreInfoFields();
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year empty.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setTextSizeInLayout();
        radio.showingTrackInfo = true;
        // Options panels close only after the fields are set here, whereas the fallback runnable
        // closes them first.
        radio.closeAllOptionsPanels();
        radio.showDialog(2);
    }
}
