/*
 * Closes dialog 3 on the owner activity and shows a long toast with the unable-to-get-track-info
 * message.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio259601TrackInfoErrorRunnable implements Runnable
{
    final Radio259601 owner;
    
    Radio259601TrackInfoErrorRunnable(Radio259601 owner)
    {
        this.owner = owner;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
