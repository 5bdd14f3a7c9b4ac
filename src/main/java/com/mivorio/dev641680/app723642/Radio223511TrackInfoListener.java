/*
 * Takes the result of a track-info lookup for one AudioItem and copies it into the owning
 * Radio223511's track-info fields. Artist, album and year are blanked when the result is null. It
 * then has the owner rebuild its text, reset the dialog and show dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Radio223511TrackInfoListener implements TrackInfoCallback
{
  final Radio223511 owner;
  final AudioItem item;

  Radio223511TrackInfoListener(Radio223511 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    owner.removeDialog(3);
    owner.dismissTrackInfoProgress();
    owner.trackInfoTitle = item.title;
    if (trackInfo != null)
    {
      owner.trackInfoArtist = trackInfo.artist;
      owner.trackInfoAlbum = trackInfo.album;
      owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      owner.trackInfoArtist = "";
      owner.trackInfoAlbum = "";
      owner.trackInfoYear = "";
    }
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoText();
    owner.showingTrackInfo = true;
    owner.resetTrackInfoDialog();
    owner.showDialog(2);
  }
}
