/*
 * Reports a failed track-info lookup: closes the owner's dialog 3 and shows the
 * unable_to_get_track_info text as a long toast.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Shoutcastradio_1595675248_e0a87dfcd3TrackInfoErrorRunnable implements Runnable
{
    final Shoutcastradio_1595675248_e0a87dfcd3 outer;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, com.mivorio.dev641680.app723642.R.string.unable_to_get_track_info, 1).show();
    }

    Shoutcastradio_1595675248_e0a87dfcd3TrackInfoErrorRunnable(Shoutcastradio_1595675248_e0a87dfcd3 outer)
    {
        this.outer = outer;
    }
}
