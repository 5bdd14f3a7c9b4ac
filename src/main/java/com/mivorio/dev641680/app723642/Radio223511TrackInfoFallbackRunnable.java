/*
 * Shows Radio223511's dialog 2 with only the AudioItem's title and description, emptying the other
 * track info fields. Dialog 3 is removed, then dismissTrackInfoProgress and resetTrackInfoDialog
 * run before the fields are written, and updateTrackInfoText runs after.
 */
package com.mivorio.dev641680.app723642;

final class Radio223511TrackInfoFallbackRunnable
  implements Runnable
{
  final Radio223511 owner;
  final AudioItem item;

  Radio223511TrackInfoFallbackRunnable(Radio223511 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    owner.removeDialog(3);
    owner.dismissTrackInfoProgress();
    owner.resetTrackInfoDialog();
    owner.trackInfoTitle = item.title;
    owner.trackInfoArtist = "";
    owner.trackInfoAlbum = "";
    owner.trackInfoYear = "";
    owner.trackInfoShoutcast = "";
    owner.trackInfoDescription = item.description;
    owner.updateTrackInfoText();
    // The flag is set before showDialog(2).
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
