/*
 * Shows dialog 2 with track info taken only from the audio item. Title and description are copied,
 * and artist, album, year and shoutcast text are set to empty strings.
 */
package com.mivorio.dev641680.app723642;

final class Radio259601TrackInfoFallbackRunnable implements Runnable
{
    final Radio259601 owner;
    final AudioItem item;
    
    Radio259601TrackInfoFallbackRunnable(Radio259601 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio259601.clearTrackInfoTask(owner);
        // This is called before the fields are filled, whereas Radio259601TrackInfoListener calls
        // it just before showDialog(2).
        Radio259601.removeTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio259601.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
