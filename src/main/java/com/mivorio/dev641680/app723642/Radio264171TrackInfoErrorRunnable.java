/*
 * Closes dialog id 3 on the given Radio264171 and shows a long toast saying the track info could
 * not be fetched.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio264171TrackInfoErrorRunnable implements Runnable {
	final Radio264171 radio;
	
	Radio264171TrackInfoErrorRunnable(Radio264171 radio) {
		this.radio = radio;
	}
	
	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}
}
