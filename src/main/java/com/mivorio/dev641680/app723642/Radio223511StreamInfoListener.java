/*
 * Hands a StreamInfoTask result to Radio223511: ShoutcastInfo goes with the AudioItem to
 * showTrackInfo, and error code -3 or -1 stores the html argument in lastBadHtml.
 */
package com.mivorio.dev641680.app723642;

final class Radio223511StreamInfoListener implements StreamInfoTask.DownloadListener
{
  final Radio223511 owner;
  final AudioItem item;

  Radio223511StreamInfoListener(Radio223511 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
  {
    owner.showTrackInfo(item, shoutcastInfo);
  }

  @Override
  public final void onError(String html, int errorCode)
  {
    // Other codes are ignored.
    if ((errorCode == -3) || (errorCode == -1))
      owner.lastBadHtml = html;
  }
}
