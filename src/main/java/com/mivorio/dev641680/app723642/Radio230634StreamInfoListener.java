/*
 * Forwards a stream-info lookup for one AudioItem to Radio230634. A loaded result goes to
 * startTrackInfo together with the item. An error only records the response text in the owner's
 * lastBadHtml.
 */
package com.mivorio.dev641680.app723642;

final class Radio230634StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Radio230634 owner;
    final AudioItem item;

    Radio230634StreamInfoListener(Radio230634 radio, AudioItem audioItem) {
        owner = radio;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        owner.startTrackInfo(item, info);
    }

    @Override
    public final void onError(String result, int error) {
        // keep the response for error codes -3 and -1
        if (error == -3 || error == -1) {
            owner.lastBadHtml = result;
        }
    }
}
