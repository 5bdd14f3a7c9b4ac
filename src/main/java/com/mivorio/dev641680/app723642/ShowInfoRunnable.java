/*
 * Shows track info built from the item alone: it closes dialog 3 and the old track info, sets
 * title and description from the item with artist, album, year and shoutcast text blank, then
 * shows dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class ShowInfoRunnable implements Runnable {
	final Radio265097 owner;

	final AudioItem item;

	ShowInfoRunnable(final Radio265097 owner, final AudioItem item) {
		this.owner = owner;

		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

        Radio265097.clearTrackInfoTask(owner);

        Radio265097.removeTrackInfoDialog(owner);

		owner.trackInfoTitle = item.title;

	    owner.trackInfoArtist = "";
	    owner.trackInfoAlbum = "";
	    owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		Radio265097.resetTrackInfoScroll(owner);

		owner.showingTrackInfo = true;

		owner.showDialog(2);
	}
}
