/*
 * Runnable that removes Radio203734's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio203734TrackInfoErrorRunnable implements Runnable {
    final Radio203734 owner;
    
    Radio203734TrackInfoErrorRunnable(Radio203734 radio) {
        owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
