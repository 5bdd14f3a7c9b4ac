/*
 * When run, removes dialog 3 of the outer screen and toasts that the track info could not be had.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

    final class Radio203348TrackInfoErrorRunnable
            implements Runnable {

        Radio203348TrackInfoErrorRunnable(Radio203348 radio) {
            super();
            outer = radio;
        }

        // Outer instance
        final Radio203348 outer;

        @Override
        public final void run() {
            outer.removeDialog(3);
            // The duration 1 is the value of Toast.LENGTH_LONG.
            Toast.makeText(outer, R.string.unable_to_get_track_info, 1).show();
        }
    }
