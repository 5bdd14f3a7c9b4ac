package com.mivorio.dev641680.app723642;

final class Radio203364TrackInfoFallbackRunnable implements Runnable {
	final Radio203364 radio;
	final AudioItem item;

	Radio203364TrackInfoFallbackRunnable(Radio203364 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * Shows dialog 2 with only the item's own title and description. The prepare call runs before
	 * the fields are set, which is the reverse of the order in Radio203364TrackInfoListener.
	 */
	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.clearTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// These stay blank because no lookup result exists on this path.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		// Set before showDialog(2), which prepares the dialog at once.
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
