package com.mivorio.dev641680.app723642;

import android.widget.Toast;

/**
 * Removes the track info download dialog and tells the user that the track
 * info could not be fetched.
 */
final class TrackInfoFailedRunnable implements Runnable {
    final Shoutcastradio_1619693960_81614c8987 outer;

    TrackInfoFailedRunnable(Shoutcastradio_1619693960_81614c8987 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        outer.removeDialog(3); // track info download dialog
        // outer serves as the Context for the toast, so it must still be a live Context when this
        // runs.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
