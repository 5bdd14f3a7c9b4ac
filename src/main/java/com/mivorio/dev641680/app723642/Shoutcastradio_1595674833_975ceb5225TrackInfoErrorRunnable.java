/*
 * Closes dialog 3 on the owning activity and shows a toast that the track info could not be
 * fetched; the duration argument 1 is the value of Toast.LENGTH_LONG.
 */
package com.mivorio.dev641680.app723642;

import android.widget.Toast;

// Referenced classes of package com.mivorio.dev641680.app723642:
//            Shoutcastradio_1595674833_975ceb5225

final class Shoutcastradio_1595674833_975ceb5225TrackInfoErrorRunnable
    implements Runnable
{

    final Shoutcastradio_1595674833_975ceb5225 owner;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }

    Shoutcastradio_1595674833_975ceb5225TrackInfoErrorRunnable(Shoutcastradio_1595674833_975ceb5225 activity)
    {
        owner = activity;
    }
}
