/*
 * Closes dialog 3, calls restoreInfoFields and closes any open options panels. Only then does it
 * fill title and description from the item and blank artist, album, year and Shoutcast. Last it
 * calls setTextSizeInLayout, flags the info as showing and opens dialog 2.
 */
package com.mivorio.dev641680.app723642;

// Runnable that shows the track info dialog with only the item's title and description
final class Radio264182TrackInfoFallbackRunnable implements Runnable {

    final AudioItem item;
    final Radio264182 radio;

    Radio264182TrackInfoFallbackRunnable(Radio264182 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.restoreInfoFields();
        radio.closeAllOptionsPanels();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.setTextSizeInLayout();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
