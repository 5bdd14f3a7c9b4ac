/*
 * Closes dialog 3 and shows a long toast saying the track info could not be got.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class UnableToGetInfoRunnable implements Runnable {
	final Radio265097 owner;

	UnableToGetInfoRunnable(final Radio265097 owner) {
		this.owner = owner;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);

	    Toast.makeText(owner,
	                   R.string.unable_to_get_track_info,
	                   Toast.LENGTH_LONG).show();
	}
}
