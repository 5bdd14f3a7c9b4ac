/*
 * Shows dialog 2 for an item using only its own title and description, with artist, album, year
 * and shoutcast left empty. Unlike the lookup callback, it prepares the dialog before the fields
 * are filled, and prepares the view afterwards.
 */
package com.mivorio.dev641680.app723642;

// Shows the track info dialog with only the item's own title and description.
final class ShowTrackInfoTask implements Runnable {
	
	final Radio243352 owner;
	final AudioItem item;
	
	ShowTrackInfoTask(Radio243352 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		
		owner.resetTrackInfoState();
		owner.prepareTrackInfoDialog();
		
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.prepareTrackInfoView();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

}
