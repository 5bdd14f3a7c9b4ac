/*
 * Listener for a StreamInfoTask download that passes loaded Shoutcast info to the owner's
 * showTrackInfo together with the AudioItem.
 */
package com.mivorio.dev641680.app723642;

final class TrackFetchListener implements StreamInfoTask.DownloadListener {
    TrackFetchListener(Radio203362 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
        owner.showTrackInfo(item, shoutcastInfo);
    }

    @Override
    public final void onError(final String url, final int errorType) {
        // Only error types -3 and -1 record the URL in owner.lastBadUrl; every other type is
        // ignored.
        switch (errorType) {
            case -3:
            case -1:
                owner.lastBadUrl = url;
                break;
        }
    }

    protected final Radio203362 owner;

    protected final AudioItem item;
}
