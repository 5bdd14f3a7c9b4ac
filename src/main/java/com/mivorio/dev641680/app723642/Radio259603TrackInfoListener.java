package com.mivorio.dev641680.app723642;

/**
 * Callback that fills the track-info fields for one item and shows dialog 2 in place of dialog 3.
 */
final class Radio259603TrackInfoListener implements TrackInfoCallback {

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
    Radio259603TrackInfoListener(final Radio259603 activity, final AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    /**********
     * Accessible Methods
     **********/

    /** @see TrackInfoCallback#onTrackInfo(TrackInfo) */
    @Override
    public final void onTrackInfo(final TrackInfo track) {
        // Dialog 3 is dismissed before dialog 2 is shown, so the two never appear together.
        radio.removeDialog(3);
        // clearTrackInfo runs before any field is written.
        Radio259603.clearTrackInfo(radio);
        radio.trackInfoTitle = item.title;
        // A null track still opens the dialog, with empty artist, album and year, so the item's
        // title and description are always shown.
        if (track != null) {
            // Fields from the result are copied as they are, so a null artist, album or year stays
            // null and is not turned into an empty string.
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // The Shoutcast text is always blanked here, since this callback carries only tag data.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio259603.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        // Here the dialog is prepared after the views are refreshed and the flag is set.
        // Radio259603TrackInfoFallbackRunnable prepares it before the fields are filled.
        Radio259603.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }

}
