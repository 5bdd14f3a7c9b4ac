/*
 * Handles the result of a StreamInfoTask for one audio item. Loaded Shoutcast info goes to the
 * activity's showTrackInfo. For error codes -3 and -1 the returned HTML is stored in lastBadHtml,
 * and any other error is ignored.
 */
package com.mivorio.dev641680.app723642;

final class ShoutcastDownloadListener implements StreamInfoTask.DownloadListener {
	final Radio203535 radio;
	final AudioItem item;

	ShoutcastDownloadListener(Radio203535 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3
			|| errorCode == -1)
		{
			radio.lastBadHtml = html;
		}
	}

}
