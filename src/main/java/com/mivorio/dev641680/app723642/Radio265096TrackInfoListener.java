/*
 * Applies a lookup result for one AudioItem to Radio265096. It closes dialog 3, sets the info
 * fields and calls showArtwork. It then flags the info as showing and opens dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Radio265096TrackInfoListener implements TrackInfoCallback {
    final Radio265096 radio;
    final AudioItem item;

    Radio265096TrackInfoListener(Radio265096 this_radio, AudioItem item) {
        this.radio = this_radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.radio.removeDialog(3);
        // The progress timer stays stopped while the fields change and restarts just before dialog
        // 2 opens, whereas the fallback runnable restarts it at once.
        this.radio.stopProgressTimer();
        this.radio.infoTitle = this.item.title;
        // A null result leaves artist, album and year empty.
        if (info != null) {
            this.radio.infoArtist = info.artist;
            this.radio.infoAlbum = info.album;
            this.radio.infoYear = info.year;
        } else {
            this.radio.infoArtist = "";
            this.radio.infoAlbum = "";
            this.radio.infoYear = "";
        }
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;
        this.radio.showArtwork();
        this.radio.showingTrackInfo = true;
        this.radio.startProgressTimer();
        this.radio.showDialog(2);
    }
}
