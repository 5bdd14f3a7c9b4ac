/*
 * Handles a TrackInfo callback for Radio203734 by removing dialog 3, filling the track info fields
 * and opening dialog 2. Title and description come from the AudioItem given at construction, and
 * artist, album and year come from the TrackInfo when it is present.
 */
package com.mivorio.dev641680.app723642;

final class Radio203734TrackInfoListener implements TrackInfoCallback {
    final Radio203734 owner;
    final AudioItem item;
    
    Radio203734TrackInfoListener(Radio203734 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.clearPendingTrackInfoUpdate();
        owner.trackInfoTitle = item.title;
        // With a null TrackInfo these three fields become empty strings, so the dialog still opens
        // with the title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // Unlike the fallback runnable, updateTrackInfoDisplay runs here after the fields are
        // written and the flag is set.
        owner.updateTrackInfoDisplay();
        owner.showDialog(2);        
    }
}
