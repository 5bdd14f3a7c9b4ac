package com.mivorio.dev641680.app723642;

import android.widget.Toast;

/**
 * Used when the track info lookup fails: dialog 3 closes and a long toast reports it.
 */
final class Shoutcastradio_1587930104_6c7f7eca94_ErrorRunnable implements Runnable {

      final Shoutcastradio_1587930104_6c7f7eca94 this$0;

    Shoutcastradio_1587930104_6c7f7eca94_ErrorRunnable(Shoutcastradio_1587930104_6c7f7eca94 shoutcastradio_1587930104_6c7f7eca94) {
        this.this$0 = shoutcastradio_1587930104_6c7f7eca94;
    }

    @Override
    public final void run() {
        this$0.removeDialog(3);
        // The 1 passed here is the long toast duration.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
