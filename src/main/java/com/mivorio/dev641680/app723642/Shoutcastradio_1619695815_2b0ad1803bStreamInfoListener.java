/*
 * Handles the result of a stream-info download for one AudioItem. A loaded ShoutcastInfo goes to
 * the owner's showTrackInfo together with that item, and an error only stores the returned HTML on
 * the owner.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619695815_2b0ad1803bStreamInfoListener implements StreamInfoTask.DownloadListener {
    final /* synthetic */ Shoutcastradio_1619695815_2b0ad1803b owner;
    final /* synthetic */ AudioItem item;
    
    Shoutcastradio_1619695815_2b0ad1803bStreamInfoListener(final Shoutcastradio_1619695815_2b0ad1803b owner, final AudioItem item) {
        super();
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onError(final String lastBadHtml, final int errorCode) {
        // Only codes -3 and -1 keep the HTML. Any other code is ignored and leaves the previous
        // lastBadHtml as it was.
        if (errorCode == -3 || errorCode == -1) {
            this.owner.lastBadHtml = lastBadHtml;
        }
    }
    
    @Override
    public final void onInfoLoaded(final ShoutcastInfo shoutcastInfo) {
        this.owner.showTrackInfo(this.item, shoutcastInfo);
    }
}
