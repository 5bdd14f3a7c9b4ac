/*
 * Copies a track-info lookup result for one AudioItem into the activity's fields and opens dialog
 * 2. Artist, album and year come from the result, while title and description always come from the
 * item. The list state is saved first, and its position is restored only after the now-playing UI
 * has been updated.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619696277_1de8867a53TrackInfoListener implements TrackInfoCallback {
    final Shoutcastradio_1619696277_1de8867a53 activity;
    final AudioItem audioItem;

    Shoutcastradio_1619696277_1de8867a53TrackInfoListener(Shoutcastradio_1619696277_1de8867a53 outer, AudioItem audioItem) {
        this.activity = outer;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.activity.removeDialog(3);
        this.activity.saveListState();
        this.activity.trackInfoTitle = this.audioItem.title;
        // A null result gives empty artist, album and year rather than an error, so the dialog
        // still shows the item's title and description.
        if (trackInfo != null) {
            this.activity.trackInfoArtist = trackInfo.artist;
            this.activity.trackInfoAlbum = trackInfo.album;
            this.activity.trackInfoYear = trackInfo.year;
        } else {
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoYear = "";
        }
        this.activity.trackInfoShoutcast = "";
        this.activity.trackInfoDescription = this.audioItem.description;
        this.activity.updateNowPlayingUi();
        this.activity.showingTrackInfo = true;
        this.activity.restoreListPosition();
        this.activity.showDialog(2);
    }
}
