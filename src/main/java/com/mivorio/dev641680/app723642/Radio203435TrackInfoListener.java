/*
 * Receives a TrackInfo result for one AudioItem, loads it into the Radio203435 track info fields
 * and then shows dialog 2 after removing dialog 3. Title and description always come from the
 * AudioItem, while artist, album and year come from the TrackInfo when one is given. The shoutcast
 * field is always cleared here.
 */
package com.mivorio.dev641680.app723642;

final class Radio203435TrackInfoListener
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.removeDialog(3);
        Radio203435.resetTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        // A null result still opens the dialog, with artist, album and year set to empty strings
        // rather than keeping values from an earlier lookup.
        if(trackInfo != null)
        {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio203435.refreshTrackInfoViews(activity);
        activity.trackInfoShowing = true;
        // prepareTrackInfoDialog runs after the fields and views are updated, just before
        // showDialog(2).
        Radio203435.prepareTrackInfoDialog(activity);
        activity.showDialog(2);
    }

    Radio203435TrackInfoListener(Radio203435 radio, AudioItem audioItem)
    {
        activity = radio;
        item = audioItem;
    }

    private final Radio203435 activity;
    private final AudioItem item;
}
