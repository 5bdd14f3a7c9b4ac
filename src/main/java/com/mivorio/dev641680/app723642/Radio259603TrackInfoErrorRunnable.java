/*
 * Reports a failed track info lookup on a Radio259603 activity. It closes dialog 3 and shows a
 * long toast with the unable-to-get-track-info string.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio259603TrackInfoErrorRunnable implements Runnable {

    /**********
     * Accessible Fields
     **********/

    /** The radio */
    final Radio259603 radio;

    /**********
     * Constructor
     **********/

    /** Main constructor */
    Radio259603TrackInfoErrorRunnable(final Radio259603 activity) {
        radio = activity;
    }

    /**********
     * Accessible Methods
     **********/

    /** @see Runnable#run() */
    @Override
    public final void run() {
        radio.removeDialog(3);
        // The activity also serves as the Context that Toast.makeText needs.
        Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
