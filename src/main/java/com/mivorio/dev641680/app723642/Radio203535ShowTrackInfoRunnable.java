/*
 * Replaces the track info progress dialog with the track info dialog. Only the audio item's title
 * and description are filled in; artist, album, year and Shoutcast are cleared to empty strings.
 */
package com.mivorio.dev641680.app723642;

final class Radio203535ShowTrackInfoRunnable implements Runnable {
	final Radio203535 radio;
	final AudioItem item;

	Radio203535ShowTrackInfoRunnable(Radio203535 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		// dismiss the track info progress dialog
		radio.removeDialog(3);
		radio.resetTrackInfoViews();
		// The dialog is prepared before the fields are set here, whereas ShowTrackInfoCallback
		// prepares it after setting them.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// track info dialog
		radio.showDialog(2);
	}

}
