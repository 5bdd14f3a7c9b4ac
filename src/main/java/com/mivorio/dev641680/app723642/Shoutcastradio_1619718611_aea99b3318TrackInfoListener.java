/*
 * Copies a track-info lookup result for one AudioItem into the activity's fields and opens dialog
 * 2. Title and description always come from the item. The owner's static helpers cancel the task
 * first, refresh the view after the fields change, and dismiss views last.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619718611_aea99b3318TrackInfoListener
    implements TrackInfoCallback
{

    final Shoutcastradio_1619718611_aea99b3318 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Shoutcastradio_1619718611_aea99b3318.cancelTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // A null result is handled by emptying artist, album and year, so the dialog still opens
        // with the item's own title and description.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Shoutcastradio_1619718611_aea99b3318.refreshTrackInfoView(owner);
        owner.showingTrackInfo = true;
        Shoutcastradio_1619718611_aea99b3318.dismissTrackInfoViews(owner);
        owner.showDialog(2);
    }

    Shoutcastradio_1619718611_aea99b3318TrackInfoListener(Shoutcastradio_1619718611_aea99b3318 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }
}
