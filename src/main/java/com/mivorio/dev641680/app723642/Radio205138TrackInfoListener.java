/*
 * Fills Radio205138's track info fields from a TrackInfo callback and the held AudioItem, then
 * shows dialog 2. Dialog 3 is removed and clearTrackInfoTask is called first.
 */
package com.mivorio.dev641680.app723642;

final class Radio205138TrackInfoListener implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
    	owner.removeDialog(3);
        Radio205138.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;

        // A null TrackInfo gives empty artist, album and year, so the dialog still opens with the
        // title and description.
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
        Radio205138.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        // Here removeTrackInfoDialog runs after the fields and the scroll reset, while the
        // fallback runnable calls it before them.
        Radio205138.removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    Radio205138TrackInfoListener(final Radio205138 activity, final AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    final Radio205138 owner;
    final AudioItem item;
}
