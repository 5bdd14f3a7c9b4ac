/*
 * Handles a failed track-info lookup: it closes dialog 3 and tells the user, with a toast, that
 * track info could not be fetched.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Shoutcastradio_1619695815_2b0ad1803bTrackInfoErrorRunnable implements Runnable {
    final /* synthetic */ Shoutcastradio_1619695815_2b0ad1803b owner;
    
    Shoutcastradio_1619695815_2b0ad1803bTrackInfoErrorRunnable(final Shoutcastradio_1619695815_2b0ad1803b owner) {
        super();
        this.owner = owner;
    }
    
    @Override
    public final void run() {
        this.owner.removeDialog(3);
        // The literal 1 is Toast.LENGTH_LONG. makeText needs a thread with a Looper, so run must
        // be executed on one.
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
    }
}
