package com.mivorio.dev641680.app723642;

// Referenced classes of package com.mivorio.dev641680.app723642:
//            Shoutcastradio_1595674833_975ceb5225, AudioItem

final class Shoutcastradio_1595674833_975ceb5225TrackInfoFallbackRunnable
    implements Runnable
{

    final Shoutcastradio_1595674833_975ceb5225 owner;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Same result as the callback with null track info, except that access$5400 runs before
        // the fields are filled rather than after.
        owner.removeDialog(3);
        Shoutcastradio_1595674833_975ceb5225.access$5200(owner);
        Shoutcastradio_1595674833_975ceb5225.access$5400(owner);
        owner.trackInfoTitle = val$item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = val$item.description;
        Shoutcastradio_1595674833_975ceb5225.access$5000(owner);
        owner.trackInfoShowing = true;
        owner.showDialog(2);
    }

    Shoutcastradio_1595674833_975ceb5225TrackInfoFallbackRunnable(Shoutcastradio_1595674833_975ceb5225 activity, AudioItem item)
    {
        owner = activity;
        val$item = item;
    }
}
