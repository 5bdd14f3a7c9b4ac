/*
 * Runnable that shows track info for one item without looked-up metadata. It closes dialog 3,
 * clears the owner's pending track info task and dialog, and fills the fields from the item. It
 * then resets the scroll position and shows dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Radio264169TrackInfoFallbackRunnable
  implements Runnable
{
  final Radio264169 owner;
  final AudioItem item;

  Radio264169TrackInfoFallbackRunnable(Radio264169 radio, AudioItem item)
  {
    this.owner = radio;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Radio264169.clearTrackInfoTask(this.owner);
    Radio264169.removeTrackInfoDialog(this.owner);
    // Artist, album, year and Shoutcast are set to empty strings so values left from an earlier
    // item do not appear.
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio264169.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
