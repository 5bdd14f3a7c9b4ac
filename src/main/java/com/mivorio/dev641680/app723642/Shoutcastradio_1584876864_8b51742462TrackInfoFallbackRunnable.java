/*
 * Fills the outer activity's track info from one AudioItem alone. Title and description come from
 * the item, while artist, album, year and Shoutcast are left empty. It then opens dialog 2 with
 * the info flagged as showing.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1584876864_8b51742462TrackInfoFallbackRunnable implements Runnable {
    final Shoutcastradio_1584876864_8b51742462 outer;
    final AudioItem item;

    Shoutcastradio_1584876864_8b51742462TrackInfoFallbackRunnable(Shoutcastradio_1584876864_8b51742462 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        // Same steps as the TrackInfoCallback path with no result, except that removeTrackInfoDialog runs
        // before the fields are set.
        this.outer.removeDialog(3);
        Shoutcastradio_1584876864_8b51742462.clearTrackInfoTask(this.outer);
        Shoutcastradio_1584876864_8b51742462.removeTrackInfoDialog(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        this.outer.trackInfoArtist = "";
        this.outer.trackInfoAlbum = "";
        this.outer.trackInfoYear = "";
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        // Called only after all six fields are assigned, the same place it takes in the listener.
        Shoutcastradio_1584876864_8b51742462.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        this.outer.showDialog(2);
    }
}
