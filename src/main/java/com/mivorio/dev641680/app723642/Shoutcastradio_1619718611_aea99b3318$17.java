package com.mivorio.dev641680.app723642;

/**
 * Fallback that shows the item's own title and description with every lookup field empty.
 */
final class Shoutcastradio_1619718611_aea99b3318$17
    implements Runnable
{

    final Shoutcastradio_1619718611_aea99b3318 this$0;
    final AudioItem val$item;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        Shoutcastradio_1619718611_aea99b3318.cancelTrackInfoTask(this$0);
        // Unlike the track info callback, the views are dismissed before the fields are reset.
        Shoutcastradio_1619718611_aea99b3318.dismissTrackInfoViews(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Shoutcastradio_1619718611_aea99b3318.refreshTrackInfoView(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Shoutcastradio_1619718611_aea99b3318$17(Shoutcastradio_1619718611_aea99b3318 activity, AudioItem audioitem)
    {
        this.this$0 = activity;
        this.val$item = audioitem;
    }
}
