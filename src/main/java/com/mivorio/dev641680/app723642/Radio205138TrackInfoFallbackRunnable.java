/*
 * Opens Radio205138's dialog 2 with track info taken only from the held AudioItem: its title and
 * description, with every other field empty. The static helpers clearTrackInfoTask and
 * removeTrackInfoDialog run before the fields are set, and resetTrackInfoScroll runs after.
 */
package com.mivorio.dev641680.app723642;

final class Radio205138TrackInfoFallbackRunnable implements Runnable
{

    @Override
    public final void run()
    {
    	owner.removeDialog(3);
        Radio205138.clearTrackInfoTask(owner);
        Radio205138.removeTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Radio205138.resetTrackInfoScroll(owner);
        // showingTrackInfo is set just before showDialog(2).
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Radio205138TrackInfoFallbackRunnable(final Radio205138 activity, final AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    final Radio205138 owner;
    final AudioItem item;
}
