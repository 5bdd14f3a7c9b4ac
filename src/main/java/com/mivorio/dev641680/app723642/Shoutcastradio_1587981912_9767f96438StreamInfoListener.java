/*
 * Sends loaded Shoutcast data for the held AudioItem to the owner's showTrackInfo. On error codes
 * -3 or -1 it stores the error's string argument in the owner's lastBadHtml, ignoring other codes.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1587981912_9767f96438StreamInfoListener
  implements StreamInfoTask.DownloadListener
{
  Shoutcastradio_1587981912_9767f96438StreamInfoListener(Shoutcastradio_1587981912_9767f96438 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo info) {
    this.owner.showTrackInfo(this.item, info);
  }

  @Override
  public final void onError(String html, int error) {
    if ((error == -3) || (error == -1)) {
      this.owner.lastBadHtml = html;
    }
  }

  final Shoutcastradio_1587981912_9767f96438 owner;
  final AudioItem item;
}
