package com.mivorio.dev641680.app723642;

final class Radio264171$17 implements Runnable {
	final Radio264171 radio;
	final AudioItem item;
	
	Radio264171$17(Radio264171 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Radio264171.clearTrackInfo(radio);
		// Here the dialog is prepared before the fields are set, the opposite of Radio264171$16;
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
