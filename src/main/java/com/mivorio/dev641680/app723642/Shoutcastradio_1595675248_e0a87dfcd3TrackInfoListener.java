/*
 * Handles a TrackInfo result for one AudioItem. It closes dialog 3, calls clearTrackInfo, and
 * copies the item's title and description and the result's artist, album and year into the owner.
 * Then applyTrackInfo, showingTrackInfo, showTrackDialog and showDialog(2) follow in that order.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1595675248_e0a87dfcd3TrackInfoListener implements TrackInfoCallback
{
    final Shoutcastradio_1595675248_e0a87dfcd3 outer;
    final AudioItem item;

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        outer.removeDialog(3);
        Shoutcastradio_1595675248_e0a87dfcd3.clearTrackInfo(outer);
        outer.trackInfoTitle = item.title;
        // Null means no tags were read, so those three fields are set to empty strings.
        if(trackInfo != null)
        {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Shoutcastradio_1595675248_e0a87dfcd3.applyTrackInfo(outer);
        outer.showingTrackInfo = true;
        Shoutcastradio_1595675248_e0a87dfcd3.showTrackDialog(outer);
        outer.showDialog(2);
    }

    Shoutcastradio_1595675248_e0a87dfcd3TrackInfoListener(Shoutcastradio_1595675248_e0a87dfcd3 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
