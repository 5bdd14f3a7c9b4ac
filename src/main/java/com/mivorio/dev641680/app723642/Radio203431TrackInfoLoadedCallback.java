/*
 * Handles arriving track info by removing dialog 3 and refilling radio's track-info fields. Title
 * and description come from the AudioItem, and artist, album and year come from the TrackInfo, or
 * are empty when it is null. It clears the Shoutcast text, marks the task succeeded and shows
 * dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Radio203431TrackInfoLoadedCallback implements TrackInfoCallback {
  final Radio203431 radio;
  final AudioItem item;

  Radio203431TrackInfoLoadedCallback(final Radio203431 radio, final AudioItem item) {
    this.radio = radio;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(final TrackInfo trackInfo) {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.trackInfoTitle = item.title;
    if (trackInfo != null) {
      radio.trackInfoArtist = trackInfo.artist;
      radio.trackInfoAlbum = trackInfo.album;
      radio.trackInfoYear = trackInfo.year;
    } else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    // Called only after every field is set, so the dialog is prepared from the final values.
    radio.prepareForTrackInfoDialog();
    radio.showingTrackInfo = true;
    radio.taskSucceeded();
    radio.showDialog(2);
  }
}
