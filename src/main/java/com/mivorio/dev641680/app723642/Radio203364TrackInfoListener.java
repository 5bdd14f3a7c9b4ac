/*
 * Fills Radio203364's track-info fields when a TrackInfoCallback result arrives for one AudioItem.
 * It then refreshes the views, marks the info as showing, prepares dialog 2 and opens it.
 */
package com.mivorio.dev641680.app723642;

final class Radio203364TrackInfoListener implements TrackInfoCallback {
	final Radio203364 radio;
	final AudioItem item;

	Radio203364TrackInfoListener(Radio203364 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.trackInfoTitle = item.title;
		// With a null trackInfo, artist, album and year become empty strings, never null.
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

		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
