/*
 * Shows dialog 2 for one AudioItem when no lookup data exists. It sets title and description from
 * the item and empties the other four fields. All helpers are the activity's static methods,
 * called with the owner as argument.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619718611_aea99b3318TrackInfoFallbackRunnable
    implements Runnable
{

    final Shoutcastradio_1619718611_aea99b3318 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // The task is cancelled and the views dismissed before any field is written.
        // refreshTrackInfoView runs only once all six fields are set.
        Shoutcastradio_1619718611_aea99b3318.cancelTrackInfoTask(owner);
        Shoutcastradio_1619718611_aea99b3318.dismissTrackInfoViews(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Shoutcastradio_1619718611_aea99b3318.refreshTrackInfoView(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Shoutcastradio_1619718611_aea99b3318TrackInfoFallbackRunnable(Shoutcastradio_1619718611_aea99b3318 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }
}
