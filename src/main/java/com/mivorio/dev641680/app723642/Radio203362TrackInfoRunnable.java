/*
 * Runnable that shows dialog 2 with only the AudioItem's title and description, leaving the
 * artist, album, year and shoutcast fields empty. Unlike the loaded callback, it dismisses the
 * track info dialog before setting the fields.
 */
package com.mivorio.dev641680.app723642;

final class Radio203362TrackInfoRunnable implements Runnable {
    Radio203362TrackInfoRunnable(Radio203362 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackFields();
        owner.dismissTrackInfoDialog();
        owner.trackTitle = item.title;
        owner.trackArtist = "";
        owner.trackAlbum = "";
        owner.trackYear = "";
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    protected final Radio203362 owner;

    protected final AudioItem item;
}
