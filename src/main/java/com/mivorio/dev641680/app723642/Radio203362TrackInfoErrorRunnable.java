/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio203362TrackInfoErrorRunnable implements Runnable {
    Radio203362TrackInfoErrorRunnable(Radio203362 radio) {
        this.owner = radio;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    protected final Radio203362 owner;
}
