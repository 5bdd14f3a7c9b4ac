/*
 * Fills the Radio203355 track-info fields from the AudioItem alone, then marks the info as showing
 * and opens dialog 2. Only the item's title and description are used.
 */
package com.mivorio.dev641680.app723642;

final class Radio203355TrackInfoFallbackRunnable implements Runnable {

    private final Radio203355 outer;

    private final AudioItem item;

    Radio203355TrackInfoFallbackRunnable(Radio203355 radio, AudioItem audioItem) {
        this.outer = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Radio203355.resetTrackInfo(this.outer);
        // Runs before the fields are filled here, unlike in Radio203355TrackInfoListener, where it runs after
        // the views are refreshed.
        Radio203355.beforeShowTrackInfo(this.outer);
        this.outer.trackTitle = this.item.title;
        // Artist, album, year and shoutcast are set to empty strings explicitly, so none of them
        // is left null or holding text from an earlier track.
        this.outer.trackArtist = "";
        this.outer.trackAlbum = "";
        this.outer.trackYear = "";
        this.outer.trackShoutcast = "";
        this.outer.trackDescription = this.item.description;
        Radio203355.refreshTrackInfoViews(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
