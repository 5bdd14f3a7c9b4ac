package com.mivorio.dev641680.app723642;

// Receives the result of a shoutcast info download.
final class Radio243352ShoutcastDownloadListener implements StreamInfoTask.DownloadListener {
	
	/**
	 * Bridges a shoutcast info download to the owning activity: a result opens the track info
	 * dialog, and some errors are kept.
	 */
	final Radio243352 owner;
	final AudioItem item;
	
	Radio243352ShoutcastDownloadListener(Radio243352 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo track) {
		// The item given at construction travels with the result, so the dialog belongs to the
		// track that started this download.
		owner.showTrackInfoDialog(item, track);
	}

	@Override
	public final void onError(String content, int errorCode) {
		// Remember the content for error codes -3 and -1
		if (errorCode == -3 ||
			errorCode == -1) {
			// Stored for error codes -3 and -1 only; other failures leave lastBadHtml unchanged
			// and show nothing.
			owner.lastBadHtml = content;
		}
	}

}
