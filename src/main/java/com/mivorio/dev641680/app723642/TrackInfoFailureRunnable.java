/*
 * Dismisses the track info progress dialog and shows the unable_to_get_track_info string as a long
 * toast on the activity.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Radio203535 radio;

	TrackInfoFailureRunnable(Radio203535 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// dismiss the track info progress dialog
		radio.removeDialog(3);
		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG).show();
	}

}
