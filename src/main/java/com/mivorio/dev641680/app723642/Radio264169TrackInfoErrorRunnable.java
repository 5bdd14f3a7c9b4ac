/*
 * Runnable that closes the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * toast, where duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio264169TrackInfoErrorRunnable
  implements Runnable
{
  final Radio264169 owner;

  Radio264169TrackInfoErrorRunnable(Radio264169 radio)
  {
    this.owner = radio;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
