/*
 * Callback that fills the owner's track fields and then replaces dialog 3 with dialog 2. The title
 * and description always come from the AudioItem; the artist, album and year come from TrackInfo,
 * or are empty strings when it is null.
 */
package com.mivorio.dev641680.app723642;

final class Radio203362TrackInfoLoadedCallback implements TrackInfoCallback {
    Radio203362TrackInfoLoadedCallback(Radio203362 radio, AudioItem audioItem) {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackFields();
        owner.trackTitle = item.title;
        if (info != null) {
            owner.trackArtist = info.artist;
            owner.trackAlbum = info.album;
            owner.trackYear = info.year;
        } else {
            owner.trackArtist = "";
            owner.trackAlbum = "";
            owner.trackYear = "";
        }
        // The shoutcast field is always cleared on this path, which has no stream info.
        owner.trackShoutcast = "";
        owner.trackDescription = item.description;
        owner.refreshTrackViews();
        owner.showingTrackInfo = true;
        owner.dismissTrackInfoDialog();
        owner.showDialog(2);
    }

    protected final Radio203362 owner;

    protected final AudioItem item;
}
