package com.mivorio.dev641680.app723642;

import android.widget.Toast;

// Closes the loading dialog and shows an error message for a failed track info lookup.
final class TrackInfoErrorTask implements Runnable {

	final Radio243352 owner;

	TrackInfoErrorTask(Radio243352 owner) {
		this.owner = owner;
	}

	/**
	 * Removing dialog 3 first closes the pending lookup dialog before the error toast appears.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
