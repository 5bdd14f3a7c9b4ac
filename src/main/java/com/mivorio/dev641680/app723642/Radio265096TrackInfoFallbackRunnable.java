/*
 * Opens dialog 2 for one AudioItem without looked-up details. It closes dialog 3 and restarts the
 * progress timer. It takes infoTitle and infoDescription from the item, leaves the other info
 * fields blank, calls showArtwork and flags the info as showing.
 */
package com.mivorio.dev641680.app723642;

final class Radio265096TrackInfoFallbackRunnable implements Runnable {
    final Radio265096 radio;
    final AudioItem item;

    Radio265096TrackInfoFallbackRunnable(Radio265096 this_radio, AudioItem item) {
        this.radio = this_radio;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.stopProgressTimer();
        this.radio.startProgressTimer();
        this.radio.infoTitle = this.item.title;
        this.radio.infoArtist = "";
        this.radio.infoAlbum = "";
        this.radio.infoYear = "";
        this.radio.infoShoutcast = "";
        this.radio.infoDescription = this.item.description;
        this.radio.showArtwork();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
