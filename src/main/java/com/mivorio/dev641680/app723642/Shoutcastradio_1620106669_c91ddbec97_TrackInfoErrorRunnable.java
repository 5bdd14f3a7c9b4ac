/*
 * Dismisses dialog 3 and shows a long toast saying that track info could not be loaded.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

	 final class Shoutcastradio_1620106669_c91ddbec97_TrackInfoErrorRunnable implements Runnable {

	        final Shoutcastradio_1620106669_c91ddbec97 owner;

	        Shoutcastradio_1620106669_c91ddbec97_TrackInfoErrorRunnable(Shoutcastradio_1620106669_c91ddbec97 activity) {
	            this.owner = activity;
	        }

	        @Override
	        public final void run() {
	            this.owner.removeDialog(3);
	            Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
	        }
	    }
