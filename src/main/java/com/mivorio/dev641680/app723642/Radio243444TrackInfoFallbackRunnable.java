/*
 * Shows dialog 2 using only the audio item's own data. Title and description are copied from the
 * item, and artist, album, year and shoutcast text are set to empty strings.
 */
package com.mivorio.dev641680.app723642;

final class Radio243444TrackInfoFallbackRunnable implements Runnable {
	final Radio243444 radio;
	final AudioItem item;
	
	Radio243444TrackInfoFallbackRunnable(Radio243444 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
	}
	
	@Override
	public final void run() {
        radio.removeDialog(3);
        Radio243444.clearTrackInfo(radio);
        // The dialog is prepared here, before the fields are filled; Radio243444TrackInfoListener
        // prepares it only after refreshing the views.
        Radio243444.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio243444.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
	}
}
