/*
 * Shows track info for one item when a lookup ends: it closes dialog 3, clears the pending lookup,
 * fills the owner's fields from the item and the result, and shows dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class TrackInfoLoadListener implements TrackInfoCallback {
	final Radio265097 owner;

	final AudioItem item;

	TrackInfoLoadListener(final Radio265097 owner, final AudioItem item) {
		this.owner = owner;

		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		owner.removeDialog(3);

        Radio265097.clearTrackInfoTask(owner);

		owner.trackInfoTitle = item.title;

		// A null result leaves artist, album and year blank rather than null.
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

		Radio265097.resetTrackInfoScroll(owner);

		owner.showingTrackInfo = true;

        // The old track info dialog is removed only after the fields are set, just before dialog 2
        // is shown.
        Radio265097.removeTrackInfoDialog(owner);

		owner.showDialog(2);
	}
}
