/*
 * Relays a stream-info download for one AudioItem to Radio228634. A loaded result goes to the
 * static showTrackInfoOf together with the item. An error with code -3 or -1 stores its text in
 * the owner's lastBadHtml, and any other code is ignored.
 */
package com.mivorio.dev641680.app723642;

final class Radio228634StreamInfoListener
  implements StreamInfoTask.DownloadListener
{
  final Radio228634 owner;
  final AudioItem item;

  Radio228634StreamInfoListener(Radio228634 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo info)
  {
    Radio228634.showTrackInfoOf(this.owner, this.item, info);
  }

  @Override
  public final void onError(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.owner.lastBadHtml = html;
  }
}
