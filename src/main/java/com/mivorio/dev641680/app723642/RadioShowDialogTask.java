/*
 * Shows the track info dialog (id 2) for an item using only its title and description, with
 * artist, album, year and Shoutcast fields cleared. It first removes dialog 3 and dismisses the
 * progress indicator.
 */
package com.mivorio.dev641680.app723642;

final class RadioShowDialogTask implements Runnable {
    final Radio203536 radio;
    final AudioItem item;

    RadioShowDialogTask(Radio203536 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.dismissTrackInfoProgress();

        radio.resetTrackInfoState();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        radio.refreshTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
