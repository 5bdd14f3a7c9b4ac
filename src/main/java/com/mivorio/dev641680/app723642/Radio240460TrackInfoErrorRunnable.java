/*
 * Removes dialog 3 from the Radio240460 activity and shows a long toast (duration 1) saying track
 * info could not be fetched.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio240460TrackInfoErrorRunnable implements Runnable
{
    final Radio240460 radio;

    Radio240460TrackInfoErrorRunnable(Radio240460 radio)
    {
        this.radio = radio;
    }
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, 1).show();
    }
}
