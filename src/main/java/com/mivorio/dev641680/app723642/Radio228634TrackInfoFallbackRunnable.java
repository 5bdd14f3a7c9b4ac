/*
 * Opens Radio228634's track-info dialog with no fetched metadata. It removes dialog 3 and clears
 * the lookup state through the owner's static helpers. It then takes the title and description
 * from the item, blanks artist, album, year and stream text, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Radio228634TrackInfoFallbackRunnable
  implements Runnable
{
  final Radio228634 owner;
  final AudioItem item;

  Radio228634TrackInfoFallbackRunnable(Radio228634 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Radio228634.clearTrackInfoTask(this.owner);
    Radio228634.removeTrackInfoDialog(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio228634.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
