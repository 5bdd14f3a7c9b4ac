/*
 * Closes dialog 3 and raises a long toast, since 1 is Toast.LENGTH_LONG, saying track info could
 * not be fetched.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Shoutcastradio_1619718611_aea99b3318TrackInfoErrorRunnable
    implements Runnable
{

    final Shoutcastradio_1619718611_aea99b3318 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Shoutcastradio_1619718611_aea99b3318TrackInfoErrorRunnable(Shoutcastradio_1619718611_aea99b3318 activity)
    {
        this.owner = activity;
    }
}
