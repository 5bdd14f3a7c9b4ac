/*
 * Does the same job as the Radio264169 listener but for Radio264171. Loaded info goes to
 * startTrackInfo together with the item, and error codes -3 or -1 save the html on the radio.
 */
package com.mivorio.dev641680.app723642;

final class Radio264171StreamInfoListener implements StreamInfoTask.DownloadListener  {
	final Radio264171 radio;
	final AudioItem item;
	
	Radio264171StreamInfoListener(Radio264171 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(final ShoutcastInfo info) {
		radio.startTrackInfo(item, info);
	}
	
	@Override
	public final void onError(final String html, final int error) {
		if ((error == -3) || (error == -1)) { 
			radio.lastBadHtml = html;
		}
	}
}
