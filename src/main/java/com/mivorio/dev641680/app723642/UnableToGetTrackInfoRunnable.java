/*
 * Removes dialog 3 on the activity and shows a long toast saying the track info could not be
 * retrieved.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class UnableToGetTrackInfoRunnable implements Runnable
{
	final Shoutcastradio_1619695388_bd571b56fc outer;
	
	UnableToGetTrackInfoRunnable(Shoutcastradio_1619695388_bd571b56fc outer)
	{
		this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
