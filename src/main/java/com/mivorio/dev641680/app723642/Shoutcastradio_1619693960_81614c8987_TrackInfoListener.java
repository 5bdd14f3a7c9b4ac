/*
 * Forwards StreamInfoTask results for one AudioItem to its owner: loaded info goes to
 * showTrackInfo, and on error code -1 or -3 the returned HTML is kept in lastBadHtml; other error
 * codes are ignored.
 */
package com.mivorio.dev641680.app723642;

import com.mivorio.dev641680.app723642.StreamInfoTask.DownloadListener;

/**
 * Listens for results from the StreamInfoTask.
 */
final class Shoutcastradio_1619693960_81614c8987_TrackInfoListener implements DownloadListener {
    final Shoutcastradio_1619693960_81614c8987 outer;
    final AudioItem item;

    Shoutcastradio_1619693960_81614c8987_TrackInfoListener(Shoutcastradio_1619693960_81614c8987 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        outer.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String html, int lastError) {
        if (lastError == -3 || lastError == -1) {
            outer.lastBadHtml = html;
        }
    }
}
