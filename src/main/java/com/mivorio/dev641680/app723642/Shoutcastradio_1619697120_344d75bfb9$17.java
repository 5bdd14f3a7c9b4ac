package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619697120_344d75bfb9$17 implements Runnable
{
	final Shoutcastradio_1619697120_344d75bfb9 this$0;
	final AudioItem val$item;
	
	Shoutcastradio_1619697120_344d75bfb9$17(Shoutcastradio_1619697120_344d75bfb9 this0, AudioItem audioitem)
	{
		this$0 = this0;
		val$item = audioitem;
	}

	
	@Override
	public final void run()
	{
		// This path shows the track-info dialog with only the item's title and description. Every
		// looked-up field is blanked.
		this$0.removeDialog(3);
		this$0.hideProgress();
		this$0.hideCover();
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		this$0.disableTapMainStatus();
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
