package com.mivorio.dev641680.app723642;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	final Shoutcastradio_Activity owner;
	final AudioItem item;
	
  	TrackInfoReadyCallback(Shoutcastradio_Activity activity, AudioItem audioItem)
	{
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Shoutcastradio_Activity.access$5200(this.owner);
		this.owner.trackTitle = this.item.title;
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		// Cleared for every track, even when trackInfo is present.
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		Shoutcastradio_Activity.access$5000(this.owner);
		this.owner.showingTrackInfo = true;
		Shoutcastradio_Activity.access$5400(this.owner);
		this.owner.showDialog(2);
	}
}
