/*
 * Replaces the owner's track-info state with that of one item and reopens dialog 2. It removes
 * dialog 3, clears the track-info task and dialog, and takes the title and description from the
 * item. It then blanks artist, year, album and shoutcast, resets the scroll and sets
 * showingTrackInfo before showDialog.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1587930104_6c7f7eca94_ResetRunnable implements Runnable {

      final Shoutcastradio_1587930104_6c7f7eca94 owner;
      final AudioItem item;

    Shoutcastradio_1587930104_6c7f7eca94_ResetRunnable(Shoutcastradio_1587930104_6c7f7eca94 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Shoutcastradio_1587930104_6c7f7eca94.clearTrackInfoTask(owner);
        Shoutcastradio_1587930104_6c7f7eca94.removeTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoYear = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Shoutcastradio_1587930104_6c7f7eca94.resetTrackInfoScroll(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
