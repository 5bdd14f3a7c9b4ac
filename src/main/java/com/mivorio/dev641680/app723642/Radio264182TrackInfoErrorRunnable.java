/*
 * Closes dialog 3 on the Radio264182 and tells the user, in a long toast, that the track info
 * could not be obtained.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

// Runnable that reports a failed track info lookup
final class Radio264182TrackInfoErrorRunnable implements Runnable {
    final Radio264182 radio;

    Radio264182TrackInfoErrorRunnable(Radio264182 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
