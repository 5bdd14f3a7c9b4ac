/*
 * Reports a failed track info lookup on the outer activity by closing dialog 3 and showing a long
 * toast. It holds no item because only the failure is shown.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1584876864_8b51742462TrackInfoErrorRunnable implements Runnable {
    final Shoutcastradio_1584876864_8b51742462 outer;

    Shoutcastradio_1584876864_8b51742462TrackInfoErrorRunnable(Shoutcastradio_1584876864_8b51742462 outer) {
        this.outer = outer;
    }

    @Override
    public final void run() {
        this.outer.removeDialog(3);
        android.widget.Toast.makeText(this.outer, R.string.unable_to_get_track_info, android.widget.Toast.LENGTH_LONG)
                .show();
    }
}
