package com.mivorio.dev641680.app723642;

// Referenced classes of package com.mivorio.dev641680.app723642:
//            Shoutcastradio_1595674833_975ceb5225, AudioItem

final class Shoutcastradio_1595674833_975ceb5225$17
    implements Runnable
{

    final Shoutcastradio_1595674833_975ceb5225 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        // Same result as the callback with null track info, except that access$5400 runs before
        // the fields are filled rather than after.
        this$0.removeDialog(3);
        Shoutcastradio_1595674833_975ceb5225.access$5200(this$0);
        Shoutcastradio_1595674833_975ceb5225.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Shoutcastradio_1595674833_975ceb5225.access$5000(this$0);
        this$0.trackInfoShowing = true;
        this$0.showDialog(2);
    }

    Shoutcastradio_1595674833_975ceb5225$17(Shoutcastradio_1595674833_975ceb5225 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
