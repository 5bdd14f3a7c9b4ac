/*
 * Handles a track lookup result for one audio item. It closes dialog 3, clears the track info
 * task, copies the title and description from the item and the artist, album and year from the
 * result, then shows dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Radio259601TrackInfoListener implements TrackInfoCallback
{
    final Radio259601 owner;
    final AudioItem item;
    
    Radio259601TrackInfoListener(Radio259601 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Radio259601.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // When the result is null, artist, album and year are set to empty strings, so no values
        // remain from an earlier item.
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
        Radio259601.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        Radio259601.removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
