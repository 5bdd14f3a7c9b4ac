/*
 * Passes StreamInfoTask events for one AudioItem to radio. Loaded Shoutcast info goes to
 * onShoutcastInfoLoaded; for error codes -3 or -1 the HTML is kept in lastBadHtml, and other
 * errors are ignored.
 */
package com.mivorio.dev641680.app723642;

final class TrackInfoListener implements StreamInfoTask.DownloadListener {
  final Radio203431 radio;
  final AudioItem item;

  TrackInfoListener(final Radio203431 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(final ShoutcastInfo shoutcastInfo) {
    radio.onShoutcastInfoLoaded(item, shoutcastInfo);
  }

  @Override
  public final void onError(final String html, final int errorCode) {
    if (errorCode == -3 || errorCode == -1) {
      radio.lastBadHtml = html;
    }
  }
}
