/*
 * Passes loaded Shoutcast data for the held AudioItem to Radio265096.showTrackInfo. On error codes
 * -3 or -1 it keeps the string passed with the error in lastBadHtml, and it ignores any other
 * code.
 */
package com.mivorio.dev641680.app723642;

final class Radio265096StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Radio265096 radio;
    final AudioItem item;

    Radio265096StreamInfoListener(Radio265096 this_radio, AudioItem item) {
        this.radio = this_radio;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        this.radio.showTrackInfo(this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int result) {
        if (result == -3 || result == -1) {
            this.radio.lastBadHtml = html;
        }
    }
}
