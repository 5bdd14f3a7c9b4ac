/*
 * Shows dialog 2 for one AudioItem with only its title and description filled and every other
 * track info field blank, after removing dialog 3.
 */
package com.mivorio.dev641680.app723642;

final class TrackInfoResetRunnable implements Runnable {
	final Radio202872 owner;
	final AudioItem item;
	
	TrackInfoResetRunnable(Radio202872 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		// prepareTrackInfo runs here before the fields are set, unlike in the loaded callback.
		owner.prepareTrackInfo();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
