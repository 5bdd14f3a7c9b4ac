/*
 * Fills the owner's track info fields from a lookup result and shows dialog 2. A null TrackInfo
 * gives empty artist, album and year, while the title and description always come from the item.
 * Dialog 3 is removed and the state is reset before new values are written.
 */
package com.mivorio.dev641680.app723642;

// Receives looked-up track info and shows the track info dialog.
final class Radio243352TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Radio243352 owner;
	final AudioItem item;
	
	Radio243352TrackInfoLoadedCallback(Radio243352 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		owner.resetTrackInfoState();
		
		owner.trackInfoTitle = item.title;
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
		// The view is prepared after every field is set, so it shows the new values.
		owner.prepareTrackInfoView();
		owner.showingTrackInfo = true;
		
		owner.prepareTrackInfoDialog();
		
		owner.showDialog(2);
	}

}
