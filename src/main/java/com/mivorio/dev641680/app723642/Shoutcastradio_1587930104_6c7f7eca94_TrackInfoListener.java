package com.mivorio.dev641680.app723642;

/**
 * Fills the track info fields of the owning screen for one item and then shows dialog 2.
 */
final class Shoutcastradio_1587930104_6c7f7eca94_TrackInfoListener implements TrackInfoCallback {

      final Shoutcastradio_1587930104_6c7f7eca94 this$0;
      final AudioItem val$item;

    Shoutcastradio_1587930104_6c7f7eca94_TrackInfoListener(Shoutcastradio_1587930104_6c7f7eca94 shoutcastradio_1587930104_6c7f7eca94, AudioItem audioitem) {
        this.this$0 = shoutcastradio_1587930104_6c7f7eca94;
        val$item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {
        this$0.removeDialog(3);
        Shoutcastradio_1587930104_6c7f7eca94.access$5200(this$0);
        this$0.trackInfoTitle = val$item.title;
        // With no track info, the artist, year and album fields are blanked so values from an
        // earlier item do not show.
        if (trackinfo != null) {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoYear = trackinfo.year;
            this$0.trackInfoAlbum = trackinfo.album;
        } else {
            this$0.trackInfoArtist = "";
            this$0.trackInfoYear = "";
            this$0.trackInfoAlbum = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Shoutcastradio_1587930104_6c7f7eca94.access$5000(this$0);
        // infoRequested is set before dialog 2 opens, so the dialog sees the new fields as
        // requested.
        this$0.showingTrackInfo = true;
        Shoutcastradio_1587930104_6c7f7eca94.access$5400(this$0);
        this$0.showDialog(2);
    }
}
