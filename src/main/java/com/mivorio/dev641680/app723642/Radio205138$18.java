package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio205138$18 implements Runnable
{

    @Override
    public final void run()
    {
    	this$0.removeDialog(3);
        // The duration argument 1 is Toast.LENGTH_LONG.
        final Toast toast = Toast.makeText(this$0, R.string.unable_to_get_track_info, 1);
        toast.show();
    }

    Radio205138$18(final Radio205138 radio)
    {
        this.this$0 = radio;
    }

    final Radio205138 this$0;
}
