package com.mivorio.dev641680.app723642;

/**
 * Shoutcast listener for one item: hands the stream's status to the owner and keeps the failed
 * URL for two error codes, so the owner does not ask that stream again.
 */
final class Radio202857StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Radio202857 owner;
    final AudioItem item;

    Radio202857StreamInfoListener(Radio202857 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    @Override
    public final void onError(String url, int errorCode) {
        // Only these two codes keep the URL; any other error leaves lastBadHtml as it was.
        if (errorCode == -3 || errorCode == -1) {
            owner.lastBadHtml = url;
        }
    }
}
