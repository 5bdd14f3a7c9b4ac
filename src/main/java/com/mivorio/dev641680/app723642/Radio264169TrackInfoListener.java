/*
 * Callback that takes a track info lookup result for one item, fills the owner's track info fields
 * and then shows dialog 2. Title and description always come from the item. Artist, album and year
 * come from the result only when one is present.
 */
package com.mivorio.dev641680.app723642;

final class Radio264169TrackInfoListener
  implements TrackInfoCallback
{
  final Radio264169 owner;
  final AudioItem item;

  Radio264169TrackInfoListener(Radio264169 radio, AudioItem item)
  {
    this.owner = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Radio264169.clearTrackInfoTask(this.owner);
    this.owner.trackInfoTitle = this.item.title;
    // A null result counts as having no metadata, so the three fields become empty strings rather
    // than null.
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
    Radio264169.resetTrackInfoScroll(this.owner);
    this.owner.showingTrackInfo = true;
    // The old track info dialog is removed only after every field is set, just before dialog 2 is
    // shown.
    Radio264169.removeTrackInfoDialog(this.owner);
    this.owner.showDialog(2);
  }
}
