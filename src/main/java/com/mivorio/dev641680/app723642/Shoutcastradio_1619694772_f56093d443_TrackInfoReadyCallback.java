/*
 * Receives fetched track info, closes dialog 3, and clears the pending task. It then fills the
 * activity's track fields from the item and the info, resets scrolling and shows dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619694772_f56093d443_TrackInfoReadyCallback implements TrackInfoCallback {
	final Shoutcastradio_1619694772_f56093d443 owner;
	final AudioItem item;
	
  	Shoutcastradio_1619694772_f56093d443_TrackInfoReadyCallback(Shoutcastradio_1619694772_f56093d443 activity, AudioItem audioItem)
	{
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.owner.removeDialog(3);
		Shoutcastradio_1619694772_f56093d443.clearTrackInfoTask(this.owner);
		this.owner.trackTitle = this.item.title;
		// A null trackInfo still shows the dialog, with artist, album and year left blank.
		if (trackInfo != null) {
			this.owner.trackArtist = trackInfo.artist;
			this.owner.trackAlbum = trackInfo.album;
			this.owner.trackYear = trackInfo.year;
		} else {
			this.owner.trackArtist = "";
			this.owner.trackAlbum = "";
			this.owner.trackYear = "";
		}
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		Shoutcastradio_1619694772_f56093d443.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		// Removing the old dialog just before showDialog(2) makes Android build it again, so it
		// shows the new fields.
		Shoutcastradio_1619694772_f56093d443.removeTrackInfoDialog(this.owner);
		this.owner.showDialog(2);
	}
}
