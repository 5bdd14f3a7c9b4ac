/*
 * Forwards a finished stream-info download for one AudioItem to the activity's showTrackInfo. A
 * failed download only records the returned HTML.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619696277_1de8867a53StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1619696277_1de8867a53 activity;
    final AudioItem audioItem;

    Shoutcastradio_1619696277_1de8867a53StreamInfoListener(Shoutcastradio_1619696277_1de8867a53 outer, AudioItem audioItem) {
        this.activity = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo streamInfo) {
        this.activity.showTrackInfo(this.audioItem, streamInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Only error codes -3 and -1 overwrite lastBadHtml. Every other code is dropped silently.
        if ((errorCode == -3) || (errorCode == -1)) {
            this.activity.lastBadHtml = html;
        }
    }
}
