/*
 * Shows the track-info dialog with only the AudioItem's title and description, leaving artist,
 * album, year and Shoutcast text empty. It gives the same result as the loaded callback receiving
 * null, except that taskSucceeded runs before the fields are set.
 */
package com.mivorio.dev641680.app723642;

final class TrackInfoFallbackRunnable implements Runnable {
  final Radio203431 radio;
  final AudioItem item;

  TrackInfoFallbackRunnable(final Radio203431 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void run() {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.taskSucceeded();
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.prepareForTrackInfoDialog();
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
