/*
 * Handles the TrackInfoCallback result for one AudioItem on Radio203355. It closes dialog 3, takes
 * the title and description from the item and the artist, album and year from the TrackInfo, then
 * refreshes the views and opens dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Radio203355TrackInfoListener implements TrackInfoCallback {

    private final Radio203355 outer;

    private final AudioItem item;

    Radio203355TrackInfoListener(Radio203355 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.outer.removeDialog(3);
        Radio203355.resetTrackInfo(this.outer);
        this.outer.trackTitle = this.item.title;
        // A null TrackInfo is accepted; the three fields then become empty strings, never null,
        // while the title and description still come from the item.
        if (info != null) {
            this.outer.trackArtist = info.artist;
            this.outer.trackAlbum = info.album;
            this.outer.trackYear = info.year;
        } else {
            this.outer.trackArtist = "";
            this.outer.trackAlbum = "";
            this.outer.trackYear = "";
        }
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Radio203355.refreshTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        Radio203355.beforeShowTrackInfo(this.outer);
        this.outer.showDialog(2);
    }
}
