/*
 * Passes the result of a stream info lookup for one audio item to its owning Radio265097: loaded
 * info is shown for that item.
 */
package com.mivorio.dev641680.app723642;

final class ResolverListener implements StreamInfoTask.DownloadListener {
	final Radio265097 owner;

	final AudioItem item;

	ResolverListener(final Radio265097 owner, final AudioItem item) {
		this.owner = owner;

		this.item = item;
	}

	@Override
	public final void onInfoLoaded(final ShoutcastInfo shoutcastInfo) {
	    Radio265097.showTrackInfoOf(owner, item, shoutcastInfo);
	}

	@Override
	public final void onError(final String html, final int errorCode) {
		// Only codes -3 and -1 keep the html on the owner; other codes are dropped.
		if (errorCode == -3
			|| errorCode == -1) {
			// Save the html for later
			owner.lastBadHtml = html;
		}
	}
}
