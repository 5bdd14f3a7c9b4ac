/*
 * Finishes a track-info lookup for one AudioItem. It closes the owner's dialog 3, calls
 * clearTrackInfoTask, and copies the item's title and description plus the lookup's artist, album
 * and year into the owner's trackInfo fields. It then resets the scroll, marks trackInfoShowing
 * and shows dialog 2.
 */
package com.mivorio.dev641680.app723642;

// Referenced classes of package com.mivorio.dev641680.app723642:
//            Shoutcastradio_1595674833_975ceb5225, TrackInfoCallback, TrackInfo, AudioItem

final class Shoutcastradio_1595674833_975ceb5225TrackInfoListener
    implements TrackInfoCallback
{

    final Shoutcastradio_1595674833_975ceb5225 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Shoutcastradio_1595674833_975ceb5225.clearTrackInfoTask(owner);
        owner.trackInfoTitle = item.title;
        // A null TrackInfo means no tags came back, so artist, album and year become empty strings
        // rather than null.
        if(trackInfo != null)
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
        Shoutcastradio_1595674833_975ceb5225.resetTrackInfoScroll(owner);
        owner.trackInfoShowing = true;
        Shoutcastradio_1595674833_975ceb5225.removeTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    Shoutcastradio_1595674833_975ceb5225TrackInfoListener(Shoutcastradio_1595674833_975ceb5225 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }
}
