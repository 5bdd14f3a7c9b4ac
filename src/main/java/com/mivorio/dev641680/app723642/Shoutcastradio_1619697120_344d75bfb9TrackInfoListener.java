/*
 * Fills the owner's track-info fields from a lookup result for one AudioItem and opens dialog 2. A
 * null result empties artist, album and year. Title and description always come from the item.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619697120_344d75bfb9TrackInfoListener implements TrackInfoCallback
{
	final Shoutcastradio_1619697120_344d75bfb9 owner;
	final AudioItem item;
	
	Shoutcastradio_1619697120_344d75bfb9TrackInfoListener(Shoutcastradio_1619697120_344d75bfb9 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		owner.removeDialog(3);
		owner.hideProgress();
		owner.trackInfoTitle = item.title;
		if (result != null) {
			owner.trackInfoArtist = result.artist;
			owner.trackInfoAlbum = result.album;
			owner.trackInfoYear = result.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.disableTapMainStatus();
		owner.showingTrackInfo = true;
		// Unlike hideProgress, hideCover runs only after every field has been set, just before
		// dialog 2 is shown.
		owner.hideCover();
		owner.showDialog(2);
	}
}
