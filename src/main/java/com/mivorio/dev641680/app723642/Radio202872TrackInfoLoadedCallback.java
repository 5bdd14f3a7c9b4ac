/*
 * Receives a TrackInfo for one AudioItem, fills the owner's track info fields from it and from the
 * item, and shows dialog 2 after removing dialog 3.
 */
package com.mivorio.dev641680.app723642;

final class Radio202872TrackInfoLoadedCallback implements TrackInfoCallback {
	final Radio202872 owner;
	final AudioItem item;
	
	Radio202872TrackInfoLoadedCallback(Radio202872 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		owner.clearTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog with artist, album and year blank; title and
		// description come from the item in both cases.
		if (trackInfo != null) {
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfo();
		owner.showDialog(2);
	}
}
