package com.mivorio.dev641680.app723642;

/**
 * Shows dialog 2 for an item with no track info: the item title and description are kept and every
 * track field is emptied.
 */
final class Shoutcastradio_1587280782_913ca96494_ResetRunnable implements Runnable {

      final Shoutcastradio_1587280782_913ca96494 this$0;
      final AudioItem val$item;

    Shoutcastradio_1587280782_913ca96494_ResetRunnable(Shoutcastradio_1587280782_913ca96494 shoutcastradio_1587280782_913ca96494, AudioItem audioitem) {
        this.this$0 = shoutcastradio_1587280782_913ca96494;
        val$item = audioitem;
    }

    @Override
    public final void run() {
        // Dialog 3 is dismissed first so it is not left open under dialog 2.
        this$0.removeDialog(3);
        Shoutcastradio_1587280782_913ca96494.access$5200(this$0);
        Shoutcastradio_1587280782_913ca96494.access$5400(this$0);
        this$0.trackInfoTitle = val$item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$item.description;
        Shoutcastradio_1587280782_913ca96494.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }
}
