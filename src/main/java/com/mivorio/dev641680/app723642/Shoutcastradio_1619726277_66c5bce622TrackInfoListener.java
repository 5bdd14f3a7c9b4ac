/*
 * Copies a lookup result for one AudioItem into the activity's track-info fields and opens dialog
 * 2. The track info is reset first, the views are updated once the fields are written, and the
 * dialog refresh comes last, just before showDialog.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619726277_66c5bce622TrackInfoListener implements TrackInfoCallback
{
    Shoutcastradio_1619726277_66c5bce622TrackInfoListener(Shoutcastradio_1619726277_66c5bce622 activity, AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Shoutcastradio_1619726277_66c5bce622.invokeResetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result is not an error. Artist, album and year become empty strings, and the
        // dialog shows only the item's title and description.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Shoutcastradio_1619726277_66c5bce622.invokeUpdateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Shoutcastradio_1619726277_66c5bce622.invokeRefreshTrackInfoDialog(owner);
        owner.showDialog(2);
        return;
    }

    final Shoutcastradio_1619726277_66c5bce622 owner;
    final AudioItem item;
}
