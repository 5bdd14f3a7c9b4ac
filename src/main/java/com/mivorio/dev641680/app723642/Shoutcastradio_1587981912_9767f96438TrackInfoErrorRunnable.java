/*
 * Closes dialog 3 on the owner and shows a toast that no track info could be fetched; the duration
 * 1 equals Toast.LENGTH_LONG.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Shoutcastradio_1587981912_9767f96438TrackInfoErrorRunnable
  implements Runnable
{
  Shoutcastradio_1587981912_9767f96438TrackInfoErrorRunnable(Shoutcastradio_1587981912_9767f96438 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run() { this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }

  final Shoutcastradio_1587981912_9767f96438 owner;
}
