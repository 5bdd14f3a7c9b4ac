package com.mivorio.dev641680.app723642;

// Referenced classes of package com.mivorio.dev641680.app723642:
//            Shoutcastradio_1595674833_975ceb5225, TrackInfoCallback, TrackInfo, AudioItem

final class Shoutcastradio_1595674833_975ceb5225$16
    implements TrackInfoCallback
{

    final Shoutcastradio_1595674833_975ceb5225 this$0;
    final AudioItem val$item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Dialog 3 is removed before dialog 2 is shown; the fields are filled first so the dialog
        // is built from them.
        this$0.removeDialog(3);
        Shoutcastradio_1595674833_975ceb5225.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            // The fields are cleared when there is no track info, so values from an earlier item
            // do not carry over.
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared on this path.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Shoutcastradio_1595674833_975ceb5225.access$5000(this$0);
        this$0.trackInfoShowing = true;
        Shoutcastradio_1595674833_975ceb5225.access$5400(this$0);
        this$0.showDialog(2);
    }

    Shoutcastradio_1595674833_975ceb5225$16(Shoutcastradio_1595674833_975ceb5225 activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }
}
