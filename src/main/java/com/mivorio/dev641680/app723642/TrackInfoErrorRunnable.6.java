package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Shoutcastradio_Activity owner;
	
  	TrackInfoErrorRunnable(Shoutcastradio_Activity activity)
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
