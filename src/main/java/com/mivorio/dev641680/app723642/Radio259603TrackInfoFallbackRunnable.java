/*
 * Shows dialog 2 for an audio item when no track details are available. Title and description come
 * from the item, and artist, album, year and shoutcast text are set to empty strings. Dialog 3 is
 * closed and the track info is cleared before anything else.
 */
package com.mivorio.dev641680.app723642;

final class Radio259603TrackInfoFallbackRunnable implements Runnable {

    /**********
     * Accessible Fields
     **********/

    /** The radio */
    final Radio259603 radio;

    /** An audio item */
    final AudioItem item;

    /**********
     * Constructor
     **********/

    /** Main constructor */
    Radio259603TrackInfoFallbackRunnable(final Radio259603 activity, final AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    /**********
     * Accessible Methods
     **********/

    /** @see Runnable#run() */
    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio259603.clearTrackInfo(radio);
        Radio259603.prepareTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio259603.refreshTrackInfoViews(radio);
        // The flag is set after the views are refreshed with the new values and just before
        // showDialog(2).
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
