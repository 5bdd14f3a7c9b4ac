/*
 * Passes a StreamInfoTask result to Radio203734: loaded ShoutcastInfo is shown with the held
 * AudioItem through showTrackInfo, and an error coded -3 or -1 stores the stream URL in
 * lastBadHtml.
 */
package com.mivorio.dev641680.app723642;

final class Radio203734StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Radio203734 owner;
    final AudioItem item;
    
    Radio203734StreamInfoListener(Radio203734 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Any other error code is ignored.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = streamUrl;
        }
    }
}
