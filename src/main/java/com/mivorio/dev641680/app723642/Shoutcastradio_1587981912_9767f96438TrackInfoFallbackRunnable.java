/*
 * Opens dialog 2 for one AudioItem with no lookup data. After closing dialog 3 it calls
 * clearTrackInfo and prepareTrackInfo. It then sets title and description from the item with the
 * other fields empty, calls refreshTrackInfo and flags the info as showing.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1587981912_9767f96438TrackInfoFallbackRunnable
  implements Runnable
{
  Shoutcastradio_1587981912_9767f96438TrackInfoFallbackRunnable(Shoutcastradio_1587981912_9767f96438 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() { this.owner.removeDialog(3);
    this.owner.clearTrackInfo();
    this.owner.prepareTrackInfo();
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.refreshTrackInfo();
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }

  final Shoutcastradio_1587981912_9767f96438 owner;
  final AudioItem item;
}
