/*
 * Runs when track info cannot be obtained: it removes dialog 3 from radio and shows a long toast
 * with unable_to_get_track_info.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio203431TrackInfoErrorRunnable implements Runnable {
  final Radio203431 radio;

  Radio203431TrackInfoErrorRunnable(final Radio203431 radio) {
    this.radio = radio;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    Toast.makeText(radio,
        R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
