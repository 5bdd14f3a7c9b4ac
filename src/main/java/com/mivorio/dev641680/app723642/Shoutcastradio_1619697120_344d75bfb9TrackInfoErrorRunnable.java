/*
 * Removes dialog 3 and shows a long toast saying track info could not be loaded. Toast.makeText
 * requires a thread with a Looper.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Shoutcastradio_1619697120_344d75bfb9TrackInfoErrorRunnable implements Runnable
{
	final Shoutcastradio_1619697120_344d75bfb9 owner;
	
	Shoutcastradio_1619697120_344d75bfb9TrackInfoErrorRunnable(Shoutcastradio_1619697120_344d75bfb9 owner)
	{
		this.owner = owner;
	}

	
	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
