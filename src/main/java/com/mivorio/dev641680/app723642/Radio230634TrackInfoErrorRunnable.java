/*
 * Removes dialog 3 from the Radio230634 activity and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio230634TrackInfoErrorRunnable implements Runnable {
    final Radio230634 owner;

    Radio230634TrackInfoErrorRunnable(Radio230634 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
