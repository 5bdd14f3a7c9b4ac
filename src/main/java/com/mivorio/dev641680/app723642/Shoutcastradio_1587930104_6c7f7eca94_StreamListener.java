/*
 * Connects a StreamInfoTask download for one item back to the owner. Loaded shoutcast info goes to
 * the owner's static showTrackInfoOf together with the item, and an error with code -3 or -1
 * stores the returned html in lastBadHtml.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1587930104_6c7f7eca94_StreamListener implements StreamInfoTask.DownloadListener {

      final Shoutcastradio_1587930104_6c7f7eca94 owner;
      final AudioItem item;

    Shoutcastradio_1587930104_6c7f7eca94_StreamListener(Shoutcastradio_1587930104_6c7f7eca94 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        Shoutcastradio_1587930104_6c7f7eca94.showTrackInfoOf(owner, item, shoutcastInfo);
    }

    @Override
    public final void onError(String html, int errorCode) {
        // Other error codes are dropped, so lastBadHtml keeps whatever value it had before.
        if (errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = html;
    }
}
