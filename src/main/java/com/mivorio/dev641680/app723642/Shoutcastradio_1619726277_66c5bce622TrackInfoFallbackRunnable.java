/*
 * Shows dialog 2 for one AudioItem with no lookup data. The title and description come from the
 * item and the other four fields are emptied. Work on the activity goes through its static invoke
 * helpers, called with the owner as argument.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619726277_66c5bce622TrackInfoFallbackRunnable implements Runnable
{
    Shoutcastradio_1619726277_66c5bce622TrackInfoFallbackRunnable(Shoutcastradio_1619726277_66c5bce622 activity, AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Reset and dialog refresh both run before any field is written.
        // invokeUpdateTrackInfoViews runs only after all six are set.
        Shoutcastradio_1619726277_66c5bce622.invokeResetTrackInfo(owner);
        Shoutcastradio_1619726277_66c5bce622.invokeRefreshTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Shoutcastradio_1619726277_66c5bce622.invokeUpdateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
        return;
    }

    final Shoutcastradio_1619726277_66c5bce622 owner;
    final AudioItem item;
}
