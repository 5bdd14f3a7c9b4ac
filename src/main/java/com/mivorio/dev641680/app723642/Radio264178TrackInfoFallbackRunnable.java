/*
 * Opens dialog 2 for one AudioItem without lookup results. After closing dialog 3 it resets the
 * track info and prepares the dialog. It then sets only title and description from the item,
 * blanks the other fields, updates the views and flags the info as showing.
 */
package com.mivorio.dev641680.app723642;

final class Radio264178TrackInfoFallbackRunnable implements Runnable {
final Radio264178 activity;
final AudioItem item;

Radio264178TrackInfoFallbackRunnable(Radio264178 radio, AudioItem audioItem) {
    this.activity = radio;
    this.item = audioItem;
}

@Override
public final void run() {
	activity.removeDialog(3);
    Radio264178.resetTrackInfo(activity);
    // Prepare the dialog to be re-shown
    Radio264178.prepareTrackInfoDialog(activity);
    activity.trackInfoTitle = this.item.title;
    activity.trackInfoArtist = "";        
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    Radio264178.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    activity.showDialog(2);
}
}
