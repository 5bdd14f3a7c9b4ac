package com.mivorio.dev641680.app723642;

final class TrackInfoDownloadListener implements Downloader.Listener {
	final Radio202872 owner;
	final AudioItem item;

	TrackInfoDownloadListener(Radio202872 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onDownloaded(TrackInfo2 trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onDownloadFailed(String url, int errorCode) {
		// Only error codes -1 and -3 record the URL; other failures are ignored.
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = url;
		}
	}
}
