/*
 * Runnable that removes Radio205138's dialog 3 and shows the unable_to_get_track_info string in a
 * toast.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio205138TrackInfoErrorRunnable implements Runnable
{

    @Override
    public final void run()
    {
    	owner.removeDialog(3);
        // The duration 1 is the value of Toast.LENGTH_LONG.
        final Toast toast = Toast.makeText(owner, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    Radio205138TrackInfoErrorRunnable(final Radio205138 radio)
    {
        this.owner = radio;
    }

    final Radio205138 owner;
}
