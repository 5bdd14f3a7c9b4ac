package com.mivorio.dev641680.app723642;

import android.widget.Toast;

/**
 * Closes the progress dialog that has no item to look up and says the track info could not be
 * had.
 */
final class Radio202857TrackInfoErrorRunnable implements Runnable {
    final Radio202857 owner;

    Radio202857TrackInfoErrorRunnable(Radio202857 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        // removeDialog discards the managed progress dialog, so the next showDialog(3) creates it
        // anew instead of reusing this one.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
