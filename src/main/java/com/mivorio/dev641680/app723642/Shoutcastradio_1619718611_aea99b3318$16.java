package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619718611_aea99b3318$16
    implements TrackInfoCallback
{

    final Shoutcastradio_1619718611_aea99b3318 this$0;
    final AudioItem val$item;

    /**
     * Dialog 3 is closed and the running task cancelled before the fields are filled and dialog 2
     * is shown.
     */
    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        Shoutcastradio_1619718611_aea99b3318.cancelTrackInfoTask(this$0);
        this$0.trackInfoTitle = val$item.title;
        // With no track info, the artist, album and year are cleared so values from an earlier
        // item are not shown.
        if (trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Shoutcastradio_1619718611_aea99b3318.refreshTrackInfoView(this$0);
        // The flag is set before the older views are dismissed and the dialog is shown.
        this$0.showingTrackInfo = true;
        Shoutcastradio_1619718611_aea99b3318.dismissTrackInfoViews(this$0);
        this$0.showDialog(2);
    }

    Shoutcastradio_1619718611_aea99b3318$16(Shoutcastradio_1619718611_aea99b3318 activity, AudioItem audioitem)
    {
        this.this$0 = activity;
        this.val$item = audioitem;
    }
}
