/*
 * Runs on the activity to show track info built from the audio item alone. It closes dialog 3,
 * clears the pending track-info task and dialog, fills the title and description, blanks the
 * artist, album, year and shoutcast fields, resets scrolling and shows dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619694772_f56093d443_ShowTrackInfoRunnable implements Runnable {
	final Shoutcastradio_1619694772_f56093d443 owner;
	final AudioItem item;
	
	Shoutcastradio_1619694772_f56093d443_ShowTrackInfoRunnable(Shoutcastradio_1619694772_f56093d443 activity, AudioItem audioItem)
	{
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Shoutcastradio_1619694772_f56093d443.clearTrackInfoTask(this.owner);
		Shoutcastradio_1619694772_f56093d443.removeTrackInfoDialog(this.owner);
		this.owner.trackTitle = this.item.title;
		this.owner.trackArtist = "";
		this.owner.trackAlbum = "";
		this.owner.trackYear = "";
		this.owner.trackShoutcast = "";
		this.owner.trackDescription = this.item.description;
		Shoutcastradio_1619694772_f56093d443.resetTrackInfoScroll(this.owner);
		this.owner.showingTrackInfo = true;
		this.owner.showDialog(2);
	}
}
