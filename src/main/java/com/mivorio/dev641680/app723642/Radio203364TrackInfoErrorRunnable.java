/*
 * Closes dialog 3 on Radio203364 and shows a long toast (duration 1) saying the track info could
 * not be fetched.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio203364TrackInfoErrorRunnable implements Runnable {
	final Radio203364 radio;

	Radio203364TrackInfoErrorRunnable(Radio203364 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
	}
}
