/*
 * Receives a track info lookup result for one AudioItem. It closes dialog 3, clears and refills
 * the Radio264171 track info fields, and refreshes the views. It then flags the info as showing,
 * prepares dialog 2 and opens it.
 */
package com.mivorio.dev641680.app723642;

final class Radio264171TrackInfoListener implements TrackInfoCallback {
	final Radio264171 radio;
	final AudioItem item;
	
	Radio264171TrackInfoListener(Radio264171 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		radio.removeDialog(3);
		Radio264171.clearTrackInfo(radio);
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings instead of failing.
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
		Radio264171.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		Radio264171.prepareTrackInfoDialog(radio);
		radio.showDialog(2);
	}
}
