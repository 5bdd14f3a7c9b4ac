package com.mivorio.dev641680.app723642;

final class ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_Activity owner;
	final AudioItem item;
	
	ShowTrackInfoRunnable(Shoutcastradio_Activity activity, AudioItem audioItem)
	{
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Shoutcastradio_Activity.access$5200(this.owner);
		Shoutcastradio_Activity.access$5400(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		Shoutcastradio_Activity.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
