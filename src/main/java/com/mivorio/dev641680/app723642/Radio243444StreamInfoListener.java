package com.mivorio.dev641680.app723642;

/**
 * Download callback bound to one item. Success forwards the info to the radio, and failure may
 * record the returned text in lastBadHtml.
 */
final class Radio243444StreamInfoListener implements StreamInfoTask.DownloadListener {
	final Radio243444 radio;
	final AudioItem item;
	
	Radio243444StreamInfoListener(Radio243444 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
	}
	
    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
    	radio.showTrackInfo(item, info);
    }

	@Override
	public final void onError(String streamUrl, int errorCode) {
        // Only the -3 and -1 error codes keep the returned text as the last bad HTML; other
        // codes are ignored.
        if (errorCode == -3 || errorCode == -1) {
        	radio.lastBadHtml = streamUrl;
        }
    }
}
