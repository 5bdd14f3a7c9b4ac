/*
 * Connects StreamInfoTask's download callbacks to one activity and one audio item. Loaded info
 * goes to the activity's static showTrackInfoOf. An error with code -1 or -3 stores the returned
 * html in the activity's lastBadHtml.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619694772_f56093d443_StreamInfoListener implements StreamInfoTask.DownloadListener {
	final Shoutcastradio_1619694772_f56093d443 owner;
	final AudioItem item;

	Shoutcastradio_1619694772_f56093d443_StreamInfoListener(Shoutcastradio_1619694772_f56093d443 activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		Shoutcastradio_1619694772_f56093d443.showTrackInfoOf(this.owner, this.item, info);
	}

	@Override
	public final void onError(String html, int code) {
		if ((code == -3) || (code == -1))
			this.owner.lastBadHtml = html;
	}
}
