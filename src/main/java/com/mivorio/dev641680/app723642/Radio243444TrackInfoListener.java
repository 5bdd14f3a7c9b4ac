/*
 * Fills the activity's track info fields from a lookup result and the audio item, then shows
 * dialog 2. Title and description always come from the item. Artist, album and year come from the
 * result, or become empty strings when the result is null.
 */
package com.mivorio.dev641680.app723642;

final class Radio243444TrackInfoListener implements TrackInfoCallback {
	final Radio243444 radio;
	final AudioItem item;
	
	Radio243444TrackInfoListener(Radio243444 radio, AudioItem item) {
        this.radio = radio;
        this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo track) {
        // Dialog 3 is closed and its finished lookup cleared before dialog 2 opens.
        radio.removeDialog(3);
        Radio243444.clearTrackInfo(radio);

        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog, with only the title and description filled.
        if (track != null) {
            radio.trackInfoArtist = track.artist;
            radio.trackInfoAlbum = track.album;
            radio.trackInfoYear = track.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;

        Radio243444.refreshTrackInfoViews(radio);
        radio.showingTrackInfo = true;
		Radio243444.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
	}
}
