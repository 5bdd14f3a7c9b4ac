package com.mivorio.dev641680.app723642;

// Receives looked-up track info and shows the track info dialog.
final class TrackInfoLoadedCallback implements TrackInfoCallback {
	
	final Radio243352 owner;
	final AudioItem item;
	
	TrackInfoLoadedCallback(Radio243352 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	/**
	 * Title and description always come from the item; artist, album and year come from the
	 * lookup, or are blanked when it returns null.
	 */
	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		owner.removeDialog(3);
		
		// List state is saved before the now-playing UI update and restored after it, so the list
		// keeps its scroll position.
		owner.saveListState();
		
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
		owner.updateNowPlayingUi();
		owner.showingTrackInfo = true;
		
		owner.restoreListScroll();
		
		owner.showDialog(2);
	}

}
