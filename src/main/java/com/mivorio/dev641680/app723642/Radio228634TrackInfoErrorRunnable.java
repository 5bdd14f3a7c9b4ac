/*
 * Removes dialog 3 from the Radio228634 activity and shows a long toast saying track info could
 * not be fetched; duration 1 is Toast.LENGTH_LONG.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio228634TrackInfoErrorRunnable
  implements Runnable
{
  final Radio228634 owner;

  Radio228634TrackInfoErrorRunnable(Radio228634 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
