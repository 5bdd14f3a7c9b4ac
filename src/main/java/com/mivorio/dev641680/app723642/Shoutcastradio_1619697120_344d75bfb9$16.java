package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619697120_344d75bfb9$16 implements TrackInfoCallback
{
	final Shoutcastradio_1619697120_344d75bfb9 this$0;
	final AudioItem val$item;
	
	Shoutcastradio_1619697120_344d75bfb9$16(Shoutcastradio_1619697120_344d75bfb9 this0, AudioItem audioitem)
	{
		this$0 = this0;
		val$item = audioitem;
	}

	
	@Override
	public final void onTrackInfo(TrackInfo result)
	{
		// Dialog 3 is removed before dialog 2 is shown, so the two are never on screen together.
		this$0.removeDialog(3);
		this$0.hideProgress();
		this$0.trackInfoTitle = val$item.title;
		if (result != null) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else {
			// A null result clears the artist, album and year fields rather than leaving the
			// values from the last track in place.
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path, even when track info was found.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.disableTapMainStatus();
		this$0.showingTrackInfo = true;
		this$0.hideCover();
		this$0.showDialog(2);
	}
}
