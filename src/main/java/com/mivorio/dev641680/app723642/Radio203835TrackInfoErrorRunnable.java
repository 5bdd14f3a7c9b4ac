/*
 * Runnable that removes Radio203835's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio203835TrackInfoErrorRunnable
	implements Runnable
{
	final Radio203835 radio;

	Radio203835TrackInfoErrorRunnable(Radio203835 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
