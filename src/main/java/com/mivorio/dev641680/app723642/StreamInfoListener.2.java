package com.mivorio.dev641680.app723642;

final class StreamInfoListener implements StreamInfoTask.DownloadListener {
	final Shoutcastradio_Activity owner;
	final AudioItem item;

	StreamInfoListener(Shoutcastradio_Activity activity, AudioItem audioItem) {
		this.owner = activity;
		this.item = audioItem;
	}

	@Override
	public final void onInfoDownloaded(ShoutcastInfo info) {
		Shoutcastradio_Activity.access$3100(this.owner, this.item, info);
	}

	/**
	 * Stores the HTML only for codes -3 and -1. Other error codes are dropped.
	 */
	@Override
	public final void onError(String html, int code) {
		if ((code == -3) || (code == -1))
			this.owner.lastBadHtml = html;
	}
}
