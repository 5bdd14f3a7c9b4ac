/*
 * On a failed track-info fetch, closes dialog 3 and shows the error toast; a duration of 1 is
 * Toast.LENGTH_LONG.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Shoutcastradio_1619694772_f56093d443_TrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_1619694772_f56093d443 owner;
	
  	Shoutcastradio_1619694772_f56093d443_TrackInfoErrorRunnable(Shoutcastradio_1619694772_f56093d443 activity)
  	{
		this.owner = activity;
  	}

	@Override
	public final void run()
	{
    	this.owner.removeDialog(3);
    	Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
