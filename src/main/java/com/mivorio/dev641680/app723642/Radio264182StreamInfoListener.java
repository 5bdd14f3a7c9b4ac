/*
 * Loaded Shoutcast data for the held AudioItem goes to Radio264182.showTrackInfo. On error codes
 * -3 or -1 the string passed with the error is stored in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev641680.app723642;

// Anonymous class representing downloader listener callback
final class Radio264182StreamInfoListener implements StreamInfoTask.DownloadListener {
    final AudioItem item;
    final Radio264182 radio;

    Radio264182StreamInfoListener(Radio264182 radio, AudioItem audioItem) {
        this.radio = radio;
        item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        radio.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int status) {
        if (status == -3 || status == -1) {
            radio.lastBadHtml = html;
        }
    }
}
