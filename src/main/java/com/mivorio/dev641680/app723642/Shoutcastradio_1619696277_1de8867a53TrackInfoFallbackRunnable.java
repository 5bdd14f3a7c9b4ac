/*
 * Fills the activity's track-info fields for one AudioItem when no lookup result is available.
 * Title and description come from the item and the other four fields are emptied. The runnable
 * then updates the now-playing UI and opens dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619696277_1de8867a53TrackInfoFallbackRunnable implements Runnable {
    final Shoutcastradio_1619696277_1de8867a53 activity;
    final AudioItem audioItem;

    Shoutcastradio_1619696277_1de8867a53TrackInfoFallbackRunnable(Shoutcastradio_1619696277_1de8867a53 outer, AudioItem audioItem) {
        this.activity = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        this.activity.saveListState();
        // The list state is saved and its position restored back to back, before any track-info
        // field is written.
        this.activity.restoreListPosition();
        this.activity.trackInfoTitle = this.audioItem.title;
        this.activity.trackInfoArtist = "";
        this.activity.trackInfoAlbum = "";
        this.activity.trackInfoYear = "";
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateNowPlayingUi();
        this.activity.showingTrackInfo = true;
        this.activity.showDialog(2);
    }
}
