/*
 * Applies a track info lookup result for one AudioItem to the owner. It closes dialog 3, calls
 * clearTrackInfo, sets the fields and calls refreshTrackInfo. It then flags the info as showing,
 * calls prepareTrackInfo and opens dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1587981912_9767f96438TrackInfoListener
  implements TrackInfoCallback
{
  Shoutcastradio_1587981912_9767f96438TrackInfoListener(Shoutcastradio_1587981912_9767f96438 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo track) { this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year empty.
    if (track != null) {
      this.owner.trackInfoArtist = track.artist;
      this.owner.trackInfoAlbum = track.album;
      this.owner.trackInfoYear = track.year;
    } else {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }

    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfo();
    this.owner.showingTrackInfo = true;
    // Called after the fields are set, whereas the fallback runnable calls it before them.
    this.owner.prepareTrackInfo();
    this.owner.showDialog(2);
  }

  final Shoutcastradio_1587981912_9767f96438 owner;
  final AudioItem item;
}
