package com.mivorio.dev641680.app723642;

final class Radio203364StreamInfoListener implements StreamInfoTask.DownloadListener {
	final Radio203364 radio;
	final AudioItem item;

	Radio203364StreamInfoListener(Radio203364 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	/**
	 * The item is the one captured at construction, not the activity's current item.
	 */
	@Override
	public final void onInfoLoaded(ShoutcastInfo info) {
		radio.showTrackInfo(item, info);
	}

	/**
	 * Only error codes -3 and -1 keep streamUrl for later use. Other codes are ignored.
	 */
	@Override
	public final void onError(String streamUrl, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			radio.lastBadHtml = streamUrl;
		}
	}
}
