/*
 * Opens Radio203435's dialog 2 with track info taken only from the held AudioItem: its title and
 * description, with artist, album, year and shoutcast set to empty strings. refreshTrackInfoViews
 * runs only after every field has been assigned, and trackInfoShowing is set just before
 * showDialog(2).
 */
package com.mivorio.dev641680.app723642;

final class Radio203435TrackInfoFallbackRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        // Dialog 3 is removed first, before any state is reset or dialog 2 is shown.
        activity.removeDialog(3);
        // Here the dialog is prepared before the fields are set, which is the opposite order from
        // Radio203435TrackInfoListener.
        Radio203435.resetTrackInfoState(activity);
        Radio203435.prepareTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio203435.refreshTrackInfoViews(activity);
        activity.trackInfoShowing = true;
        activity.showDialog(2);
    }

    Radio203435TrackInfoFallbackRunnable(Radio203435 radio, AudioItem audioItem)
    {
        activity = radio;
        item = audioItem;
    }

    private final Radio203435 activity;
    private final AudioItem item;
}
