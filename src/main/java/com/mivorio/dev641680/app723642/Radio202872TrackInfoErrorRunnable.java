/*
 * When run, removes dialog 3 from the owner and shows a long toast with the
 * unable_to_get_track_info message.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio202872TrackInfoErrorRunnable implements Runnable {
	final Radio202872 owner;
	
	Radio202872TrackInfoErrorRunnable(Radio202872 owner) {
		this.owner = owner;
	}
	
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
