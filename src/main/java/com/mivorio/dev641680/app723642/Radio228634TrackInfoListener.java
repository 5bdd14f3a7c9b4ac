/*
 * Takes the result of a tag lookup for one AudioItem and fills Radio228634's track-info fields
 * from it. The title and description come from the item itself, and the stream-status text is
 * cleared. It removes dialog 3 first, and showDialog(2) comes last, once every field is set.
 */
package com.mivorio.dev641680.app723642;

final class Radio228634TrackInfoListener
  implements TrackInfoCallback
{
  final Radio228634 owner;
  final AudioItem item;

  Radio228634TrackInfoListener(Radio228634 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Radio228634.clearTrackInfoTask(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null result is not treated as an error: the dialog still opens, with artist, album and
    // year left blank.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    Radio228634.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    Radio228634.removeTrackInfoDialog(this.owner);
    this.owner.showDialog(2);
  }
}
