/*
 * Closes dialog 3 on the Radio265096 and shows a toast that the track info is unavailable; the
 * duration 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio265096TrackInfoErrorRunnable implements Runnable {
    final Radio265096 radio;

    Radio265096TrackInfoErrorRunnable(Radio265096 this_) {
        this.radio = this_;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        Toast.makeText(this.radio, R.string.unable_to_get_track_info, 1).show();
    }
}
