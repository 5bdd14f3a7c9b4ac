package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Shoutcastradio_1619697120_344d75bfb9$18 implements Runnable
{
	final Shoutcastradio_1619697120_344d75bfb9 this$0;
	
	Shoutcastradio_1619697120_344d75bfb9$18(Shoutcastradio_1619697120_344d75bfb9 this0)
	{
		this$0 = this0;
	}

	
	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Removes dialog 3 and shows a toast. Unlike the other callbacks, it does not call
		// hideProgress.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
