package com.mivorio.dev641680.app723642;

import android.widget.Toast;

final class Radio264169$18
  implements Runnable
{
  final Radio264169 this$0;

  Radio264169$18(Radio264169 radio)
  {
    this.this$0 = radio;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
