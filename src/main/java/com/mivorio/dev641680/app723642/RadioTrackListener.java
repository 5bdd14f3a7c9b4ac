/*
 * Relays stream info results for one audio item: on success the item and its Shoutcast info go to
 * the radio's showTrackInfo.
 */
package com.mivorio.dev641680.app723642;

final class RadioTrackListener implements StreamInfoTask.DownloadListener {
    final Radio203536 radio;
    final AudioItem item;

    RadioTrackListener(Radio203536 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String errorInfo, int errorCode) {
        // keep the error text only for these two error codes
        if ((errorCode == -3) ||
                (errorCode == -1)) {
            radio.lastBadHtml = errorInfo;
        }
    }
}
