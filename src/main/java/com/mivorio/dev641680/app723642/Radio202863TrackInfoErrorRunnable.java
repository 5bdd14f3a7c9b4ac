/*
 * When run, removes the owner's dialog 3 and shows a long toast saying the track info could not be
 * had.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio202863TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    private final Radio202863 owner;

    Radio202863TrackInfoErrorRunnable(final Radio202863 radio)
    {
        owner = radio;
    }
}
