package com.mivorio.dev641680.app723642;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when no track info could be fetched.
 */
final class Shoutcastradio_1619718611_aea99b3318$18
    implements Runnable
{

    final Shoutcastradio_1619718611_aea99b3318 this$0;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // A duration of 1 equals Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }

    Shoutcastradio_1619718611_aea99b3318$18(Shoutcastradio_1619718611_aea99b3318 activity)
    {
        this.this$0 = activity;
    }
}
