package com.mivorio.dev641680.app723642;

/**
 * Shows dialog 2 for one item with only its title and description. Artist, album, year and the
 * Shoutcast field are always set to empty strings, so earlier values are never kept.
 */
final class Radio264171TrackInfoFallbackRunnable implements Runnable {
	final Radio264171 radio;
	final AudioItem item;
	
	Radio264171TrackInfoFallbackRunnable(Radio264171 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio264171.clearTrackInfo(radio);
		// Here the dialog is prepared before the fields are set, the opposite of Radio264171TrackInfoListener;
		// refreshTrackInfoViews afterwards brings the views up to date.
		Radio264171.prepareTrackInfoDialog(radio);
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		Radio264171.refreshTrackInfoViews(radio);
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
