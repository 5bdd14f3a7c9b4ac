/*
 * Removes dialog 3 from the activity and shows the unable_to_get_track_info string as a long
 * toast.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio264179TrackInfoErrorRunnable implements Runnable {

    Radio264179TrackInfoErrorRunnable(com.mivorio.dev641680.app723642.Radio264179 activity)
    {
        radio = activity;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Toast.makeText(radio, com.mivorio.dev641680.app723642.R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    final com.mivorio.dev641680.app723642.Radio264179 radio;
}
