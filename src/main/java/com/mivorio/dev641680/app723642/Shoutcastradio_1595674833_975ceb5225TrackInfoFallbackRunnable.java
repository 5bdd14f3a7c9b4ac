package com.mivorio.dev641680.app723642;

// Referenced classes of package com.mivorio.dev641680.app723642:
//            Shoutcastradio_1595674833_975ceb5225, AudioItem

final class Shoutcastradio_1595674833_975ceb5225TrackInfoFallbackRunnable
    implements Runnable
{

    /**
     * Fallback for one item: opens dialog 2 with only the item's title and description, and
     * artist, album, year and Shoutcast all blank.
     */
    final Shoutcastradio_1595674833_975ceb5225 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Same result as the callback with null track info, except that removeTrackInfoDialog runs before
        // the fields are filled rather than after.
        owner.removeDialog(3);
        Shoutcastradio_1595674833_975ceb5225.clearTrackInfoTask(owner);
        Shoutcastradio_1595674833_975ceb5225.removeTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Shoutcastradio_1595674833_975ceb5225.resetTrackInfoScroll(owner);
        // Set before showDialog(2), as in the listener.
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }

    Shoutcastradio_1595674833_975ceb5225TrackInfoFallbackRunnable(Shoutcastradio_1595674833_975ceb5225 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }
}
