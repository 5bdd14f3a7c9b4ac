/*
 * Applies a track info lookup result for one AudioItem to the outer activity. It closes dialog 3,
 * calls clearTrackInfoTask, sets the six track info fields and calls resetTrackInfoScroll. It then
 * flags the info as showing, calls removeTrackInfoDialog and opens dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1584876864_8b51742462TrackInfoListener implements TrackInfoCallback {
    final Shoutcastradio_1584876864_8b51742462 outer;
    final AudioItem item;

    Shoutcastradio_1584876864_8b51742462TrackInfoListener(Shoutcastradio_1584876864_8b51742462 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.outer.removeDialog(3);
        Shoutcastradio_1584876864_8b51742462.clearTrackInfoTask(this.outer);
        this.outer.trackInfoTitle = this.item.title;
        // A null result leaves artist, album and year as empty strings.
        if (trackInfo != null) {
            this.outer.trackInfoArtist = trackInfo.artist;
            this.outer.trackInfoAlbum = trackInfo.album;
            this.outer.trackInfoYear = trackInfo.year;
        } else {
            this.outer.trackInfoArtist = "";
            this.outer.trackInfoAlbum = "";
            this.outer.trackInfoYear = "";
        }
        this.outer.trackInfoShoutcast = "";
        this.outer.trackInfoDescription = this.item.description;
        Shoutcastradio_1584876864_8b51742462.resetTrackInfoScroll(this.outer);
        this.outer.showingTrackInfo = true;
        // Runs after the fields are set, whereas the fallback runnable calls it before them.
        Shoutcastradio_1584876864_8b51742462.removeTrackInfoDialog(this.outer);
        this.outer.showDialog(2);
    }
}
