/*
 * Closes the owner's dialog with id 3 and shows a long toast (duration 1 is Toast.LENGTH_LONG)
 * saying the track info could not be fetched.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Shoutcastradio_1587930104_6c7f7eca94_ErrorRunnable implements Runnable {

      final Shoutcastradio_1587930104_6c7f7eca94 owner;

    Shoutcastradio_1587930104_6c7f7eca94_ErrorRunnable(Shoutcastradio_1587930104_6c7f7eca94 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
