/*
 * Closes dialog 3 on the Radio203355 activity, then shows a long toast (duration 1) with the
 * unable_to_get_track_info text.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio203355TrackInfoErrorRunnable implements Runnable {

    private final Radio203355 outer;

    Radio203355TrackInfoErrorRunnable(Radio203355 radio) {
        this.outer = radio;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
