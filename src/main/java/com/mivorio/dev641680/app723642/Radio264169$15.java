package com.mivorio.dev641680.app723642;

final class Radio264169$15
  implements StreamInfoTask.DownloadListener
{
  final Radio264169 this$0;
  final AudioItem val$item;

  Radio264169$15(Radio264169 radio, AudioItem item)
  {
    this.this$0 = radio;
    this.val$item = item;
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo info)
  {
    Radio264169.access$3100(this.this$0, this.val$item, info);
  }

  /**
   * Only error codes -3 and -1 keep the response body; other errors are ignored.
   */
  @Override
  public final void onError(String response, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.this$0.lastBadHtml = response;
  }
}
