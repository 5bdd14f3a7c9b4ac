/*
 * Relays the result of a stream info download for one item back to the owning Radio264169
 * instance.
 */
package com.mivorio.dev641680.app723642;

final class Radio264169StreamInfoListener
  implements StreamInfoTask.DownloadListener
{
  final Radio264169 owner;
  final AudioItem item;

  Radio264169StreamInfoListener(Radio264169 radio, AudioItem item)
  {
    this.owner = radio;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo info)
  {
    Radio264169.showTrackInfoOf(this.owner, this.item, info);
  }

  @Override
  public final void onError(String response, int errorCode)
  {
    // Only error codes -3 and -1 keep the response text in the owner's lastBadHtml; any other
    // error is ignored.
    if ((errorCode == -3) || (errorCode == -1))
      this.owner.lastBadHtml = response;
  }
}
