/*
 * Swaps the progress dialog for the track info dialog. The title and description come from the
 * audio item, and artist, album and year come from the TrackInfo result. A null result leaves
 * those three fields as empty strings, and the Shoutcast field is cleared in every case.
 */
package com.mivorio.dev641680.app723642;

final class ShowTrackInfoCallback implements TrackInfoCallback {
	final Radio203535 radio;
	final AudioItem item;

	ShowTrackInfoCallback(Radio203535 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// dismiss the track info progress dialog
		radio.removeDialog(3);
		radio.resetTrackInfoViews();
		radio.trackInfoTitle = item.title;
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// The dialog is prepared only after every field and view has been updated.
		radio.prepareTrackInfoDialog();
		// track info dialog
		radio.showDialog(2);
	}

}
