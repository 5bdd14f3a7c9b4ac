/*
 * Applies a track info lookup result for one AudioItem to Radio264178. It closes dialog 3, resets
 * and refills the track info fields, and updates the views. It then flags the info as showing and
 * opens dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Radio264178TrackInfoListener implements TrackInfoCallback {    
final Radio264178 activity;
final AudioItem item;

Radio264178TrackInfoListener(Radio264178 radio, AudioItem audioItem) {
    this.activity = radio;
    this.item = audioItem;
}

@Override
public final void onTrackInfo(TrackInfo trackInfo) {
    activity.removeDialog(3);
    Radio264178.resetTrackInfo(activity);
    activity.trackInfoTitle = this.item.title;
    // On a null result, artist, album and year become empty strings.
    if (trackInfo != null) {
        activity.trackInfoArtist = trackInfo.artist;        
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;        
    }
    else {
        activity.trackInfoArtist = "";        
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";        
    }
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = this.item.description;
    Radio264178.updateTrackInfoViews(activity);
    activity.showingTrackInfo = true;
    // The dialog is prepared only after the fields and views are set, the reverse of the fallback
    // runnable's order.
    Radio264178.prepareTrackInfoDialog(activity);
    activity.showDialog(2);
    
}
}
