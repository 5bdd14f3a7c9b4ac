/*
 * Passes a StreamInfoTask result for one AudioItem to Radio203424. Loaded Shoutcast info goes to
 * showTrackInfoDialog. Error codes -3 and -1 store the response string in lastBadHtml, and any
 * other code is dropped.
 */
package com.mivorio.dev641680.app723642;

final class Radio203424StreamInfoListener implements StreamInfoTask.DownloadListener {
    final                Radio203424         activity;
    final                AudioItem           item;
    Radio203424StreamInfoListener(final Radio203424 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onInfoLoaded(final ShoutcastInfo info) {
        activity.showTrackInfoDialog(item, info);
    }
    @Override
    public final void onError(final String response, final int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            activity.lastBadHtml = response;
        }
    }
}
