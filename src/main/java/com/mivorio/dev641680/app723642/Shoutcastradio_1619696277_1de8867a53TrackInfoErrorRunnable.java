/*
 * Closes dialog 3 and shows a long toast saying track info is unavailable.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Shoutcastradio_1619696277_1de8867a53TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1619696277_1de8867a53 activity;

    Shoutcastradio_1619696277_1de8867a53TrackInfoErrorRunnable(Shoutcastradio_1619696277_1de8867a53 outer) {
        this.activity = outer;
    }

    @Override
    public final void run() {
        this.activity.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG, and makeText needs a Looper thread.
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
    }
}
