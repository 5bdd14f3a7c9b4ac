/*
 * Removes dialog 3 from the Radio238092 activity and shows a long toast (duration 1) saying track
 * info is unavailable.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio238092TrackInfoErrorRunnable implements Runnable
{
	final Radio238092 outer;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
	}

	Radio238092TrackInfoErrorRunnable(Radio238092 activity)
	{
		this.outer = activity;
	}
}
