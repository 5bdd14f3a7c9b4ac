/*
 * Clears dialog 3 and the pending track-info timeout, then empties the artist, album, year and
 * shoutcast fields, so no values from an earlier track remain when dialog 2 appears.
 */
package com.mivorio.dev641680.app723642;

		// Shows the track info dialog with only the audio item's own title and description.
	 final class Shoutcastradio_1620106669_c91ddbec97_ShowTrackInfoRunnable implements Runnable {

	    final Shoutcastradio_1620106669_c91ddbec97 owner;   final AudioItem audioItem;

	    Shoutcastradio_1620106669_c91ddbec97_ShowTrackInfoRunnable(Shoutcastradio_1620106669_c91ddbec97 activity, AudioItem audioItem) {
	        this.owner = activity;
	        this.audioItem = audioItem;
	    }

	    @Override
	    public final void run() {
	        owner.removeDialog(3);
	        owner.cancelTrackInfoTimeout();
	        owner.updateControls();
	        owner.trackInfoTitle = audioItem.title;
	        owner.trackInfoArtist = "";
	        owner.trackInfoAlbum = "";
	        owner.trackInfoYear = "";
	        owner.trackInfoShoutcast = "";
	        owner.trackInfoDescription = audioItem.description;
	        // Pushes the new field values into the dialog before it is shown.
	        owner.updateTrackInfoDialog();
	        owner.showingTrackInfo = true;
	        owner.showDialog(2);
	    }
	}
