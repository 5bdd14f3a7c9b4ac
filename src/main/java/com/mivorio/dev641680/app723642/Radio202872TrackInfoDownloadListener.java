/*
 * Passes StreamInfoTask results for one AudioItem to the owning Radio202872: loaded info goes to
 * showTrackInfo, and error code -1 or -3 records the failing URL in lastBadHtml.
 */
package com.mivorio.dev641680.app723642;

final class Radio202872TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
	final Radio202872 owner;
	final AudioItem item;

	Radio202872TrackInfoDownloadListener(Radio202872 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo trackInfo) {
		owner.showTrackInfo(item, trackInfo);
	}

	@Override
	public final void onError(String url, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			owner.lastBadHtml = url;
		}
	}
}
