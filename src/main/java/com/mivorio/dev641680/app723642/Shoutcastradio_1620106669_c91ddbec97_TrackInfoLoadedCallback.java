/*
 * Handles a finished track-info lookup. It dismisses dialog 3, cancels the pending timeout and
 * fills the owner's fields from the audio item and the result, then refreshes the dialog and
 * controls and shows dialog 2. The shoutcast field is always cleared here.
 */
package com.mivorio.dev641680.app723642;

		// Fills the activity's track info fields and shows the track info dialog.
	 final class Shoutcastradio_1620106669_c91ddbec97_TrackInfoLoadedCallback implements TrackInfoCallback {

	    final Shoutcastradio_1620106669_c91ddbec97 owner;   final AudioItem audioItem;

	    Shoutcastradio_1620106669_c91ddbec97_TrackInfoLoadedCallback(Shoutcastradio_1620106669_c91ddbec97 activity, AudioItem audioItem) {
	        this.owner = activity;
	        this.audioItem = audioItem;
	    }

	    @Override
	    public final void onTrackInfo(TrackInfo trackInfo) {
	        owner.removeDialog(3);
	        owner.cancelTrackInfoTimeout();
	        owner.trackInfoTitle = audioItem.title;
	        // A null result leaves artist, album and year as empty strings instead of failing.
	        if (trackInfo != null) {
	            owner.trackInfoArtist = trackInfo.artist;
	            owner.trackInfoAlbum = trackInfo.album;
	            owner.trackInfoYear = trackInfo.year;
	        } else {
	            owner.trackInfoArtist = "";
	            owner.trackInfoAlbum = "";
	            owner.trackInfoYear = "";
	        }
	        owner.trackInfoShoutcast = "";
	        owner.trackInfoDescription = audioItem.description;
	        owner.updateTrackInfoDialog();
	        owner.showingTrackInfo = true;
	        owner.updateControls();
	        owner.showDialog(2);
	    }
	}
