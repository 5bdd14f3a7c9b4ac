/*
 * Closes dialog 3 on the Radio264178 activity and shows a long toast saying the track info could
 * not be obtained.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio264178TrackInfoErrorRunnable implements Runnable {
    final Radio264178 activity;

    Radio264178TrackInfoErrorRunnable(Radio264178 radio) {
        this.activity = radio;
    }
    
    @Override
    public final void run() {
    	activity.removeDialog(3);
    	Toast.makeText(activity, R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
