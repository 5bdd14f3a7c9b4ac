/*
 * Routes a StreamInfoTask outcome for one AudioItem. Loaded Shoutcast data goes to the static
 * showTrackInfoOf of the outer activity. On error codes -3 or -1 the error's string argument is
 * kept in lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1584876864_8b51742462StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Shoutcastradio_1584876864_8b51742462 outer;
    final AudioItem item;

    Shoutcastradio_1584876864_8b51742462StreamInfoListener(Shoutcastradio_1584876864_8b51742462 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        Shoutcastradio_1584876864_8b51742462.showTrackInfoOf(this.outer, this.item, info);
    }

    @Override
    public final void onError(String url, int error) {
        if (error == -3 || error == -1) {
            this.outer.lastBadHtml = url;
        }
    }
}
