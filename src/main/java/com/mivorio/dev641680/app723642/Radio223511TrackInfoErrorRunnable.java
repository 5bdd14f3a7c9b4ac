/*
 * Removes Radio223511's dialog 3 and shows the unable_to_get_track_info string in a long toast, 1
 * being the value of Toast.LENGTH_LONG.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio223511TrackInfoErrorRunnable
  implements Runnable
{
  final Radio223511 owner;

  Radio223511TrackInfoErrorRunnable(Radio223511 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
  }
}
