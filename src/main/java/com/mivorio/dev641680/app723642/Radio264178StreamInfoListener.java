/*
 * Handles a StreamInfoTask outcome for one AudioItem. Loaded Shoutcast data goes to the static
 * Radio264178.startTrackInfo. Error codes -3 and -1 store the string passed with the error in
 * lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev641680.app723642;

final class Radio264178StreamInfoListener implements StreamInfoTask.DownloadListener {    
    final Radio264178 activity;
    final AudioItem item;
    
    Radio264178StreamInfoListener(Radio264178 radio, AudioItem audioItem) {
        this.activity = radio;
        this.item = audioItem;
    }
    
    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        Radio264178.startTrackInfo(activity, this.item, shoutcastInfo);
    }

    @Override
    public final void onError(String htmlCode, int message) {
        if (message == -3 || message == -1) {
            activity.lastBadHtml = htmlCode;
        }
    }
}
