/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class RadioTrackInfoErrorTask implements Runnable {
    final Radio203536 radio;

    RadioTrackInfoErrorTask(Radio203536 radio) {
        this.radio = radio;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
