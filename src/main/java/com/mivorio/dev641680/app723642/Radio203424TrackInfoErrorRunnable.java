/*
 * Closes dialog 3 on the Radio203424 activity and shows a long-duration toast (duration 1) with
 * the unable_to_get_track_info text.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio203424TrackInfoErrorRunnable implements Runnable {
    final                Radio203424  activity;
    Radio203424TrackInfoErrorRunnable(final Radio203424 activity) {
        this.activity = activity;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
    }
}
