/*
 * Runnable for the Radio203434 activity that removes dialog 3 and shows a long toast saying the
 * track info could not be fetched.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio203434TrackInfoErrorRunnable implements Runnable
 {
     final Radio203434 _this;

     Radio203434TrackInfoErrorRunnable(Radio203434 radio)
     {
         super();
         _this = radio;
     }

     @Override
     public final void run()
     {
         _this.removeDialog(3);
         // Duration 1 is Toast.LENGTH_LONG.
         Toast.makeText(_this, R.string.unable_to_get_track_info, 1).show();
     }
 }
