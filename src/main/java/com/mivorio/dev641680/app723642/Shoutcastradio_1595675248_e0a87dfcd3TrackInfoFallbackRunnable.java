/*
 * Shows track info built from the AudioItem alone. After closing dialog 3 and calling
 * clearTrackInfo and showTrackDialog, it copies title and description and blanks the other four
 * fields. It then calls applyTrackInfo, sets showingTrackInfo and shows dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1595675248_e0a87dfcd3TrackInfoFallbackRunnable implements Runnable
{
    final Shoutcastradio_1595675248_e0a87dfcd3 outer;
    final AudioItem item;

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Shoutcastradio_1595675248_e0a87dfcd3.clearTrackInfo(outer);
        // Here showTrackDialog runs before the fields are written.
        Shoutcastradio_1595675248_e0a87dfcd3.showTrackDialog(outer);
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        Shoutcastradio_1595675248_e0a87dfcd3.applyTrackInfo(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    Shoutcastradio_1595675248_e0a87dfcd3TrackInfoFallbackRunnable(Shoutcastradio_1595675248_e0a87dfcd3 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
