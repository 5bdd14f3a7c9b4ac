/*
 * Removes dialog 3 and shows a long toast saying track info could not be loaded. makeText must run
 * on a thread with a Looper.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Shoutcastradio_1619726277_66c5bce622TrackInfoErrorRunnable implements Runnable
{
    Shoutcastradio_1619726277_66c5bce622TrackInfoErrorRunnable(Shoutcastradio_1619726277_66c5bce622 activity)
    {
        this.owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        return;
    }

    final Shoutcastradio_1619726277_66c5bce622 owner;
}
