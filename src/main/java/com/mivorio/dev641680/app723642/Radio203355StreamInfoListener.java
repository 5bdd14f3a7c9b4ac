/*
 * Receives a StreamInfoTask result for one AudioItem. Loaded Shoutcast info goes to
 * Radio203355.showTrackInfo with that item. Error codes -3 and -1 store the reason string in
 * lastBadHtml, and other codes are dropped.
 */
package com.mivorio.dev641680.app723642;

final class Radio203355StreamInfoListener implements StreamInfoTask.DownloadListener {

    private final Radio203355 outer;

    private final AudioItem item;

    Radio203355StreamInfoListener(Radio203355 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        Radio203355.showTrackInfo(this.outer, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String reason, int error) {
        if (error == -3 || error == -1) {
            this.outer.lastBadHtml = reason;
        }
    }
}
