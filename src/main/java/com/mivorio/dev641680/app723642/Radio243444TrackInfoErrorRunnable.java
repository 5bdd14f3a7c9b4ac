/*
 * Closes dialog 3 on the owning activity and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio243444TrackInfoErrorRunnable implements Runnable {
	final Radio243444 radio;
	
	Radio243444TrackInfoErrorRunnable(Radio243444 radio) {
        this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
