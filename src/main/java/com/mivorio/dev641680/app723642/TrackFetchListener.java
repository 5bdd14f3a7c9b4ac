package com.mivorio.dev641680.app723642;

/**
 * Forwards stream metadata to the owning screen and records the URL when a download fails.
 */
final class TrackFetchListener implements StreamInfoTask.DownloadListener {
    TrackFetchListener(Radio203362 radio203362, AudioItem audioItem) {
        this.owner = radio203362;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo sc) {
        owner.showTrackInfo(item, sc);
    }

    @Override
    public final void onError(final String url, final int errorType) {
        switch (errorType) {
            // Only error types -3 and -1 record the URL; other error types are ignored.
            case -3:
            case -1:
                owner.lastBadUrl = url;
                break;
        }
    }

    protected final Radio203362 owner;

    protected final AudioItem item;
}
