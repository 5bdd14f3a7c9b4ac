/*
 * Shows dialog 2 for one AudioItem without any lookup data. Title and description come from the
 * item, and artist, album, year and trackInfoShoutcast are emptied.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619697120_344d75bfb9TrackInfoFallbackRunnable implements Runnable
{
	final Shoutcastradio_1619697120_344d75bfb9 owner;
	final AudioItem item;
	
	Shoutcastradio_1619697120_344d75bfb9TrackInfoFallbackRunnable(Shoutcastradio_1619697120_344d75bfb9 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Progress and cover are both hidden before the fields are written. showingTrackInfo is
		// set before dialog 2 is requested.
		owner.hideProgress();
		owner.hideCover();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.disableTapMainStatus();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
