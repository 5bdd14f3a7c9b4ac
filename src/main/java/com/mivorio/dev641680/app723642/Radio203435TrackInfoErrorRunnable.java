/*
 * Runnable that removes the Radio203435 managed dialog with id 3 and then shows the
 * unable_to_get_track_info string as a toast.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio203435TrackInfoErrorRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        activity.removeDialog(3);
        // The duration literal 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }

    Radio203435TrackInfoErrorRunnable(Radio203435 radio)
    {
        activity = radio;
    }

    private final Radio203435 activity;
}
