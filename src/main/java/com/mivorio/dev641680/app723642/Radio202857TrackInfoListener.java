package com.mivorio.dev641680.app723642;

/**
 * Fills the owner's track info fields from the tags of an asset or web file and shows the info
 * dialog.
 */
final class Radio202857TrackInfoListener implements TrackInfoCallback {
    final Radio202857 owner;
    final AudioItem item;

    Radio202857TrackInfoListener(Radio202857 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // The progress dialog closes, and the finished lookup is forgotten before any field is
        // filled.
        owner.removeDialog(3);
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
        owner.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank rather than keeping the previous
        // item's values.
        owner.trackInfoArtist = trackInfo != null ? trackInfo.artist : "";
        owner.trackInfoAlbum = trackInfo != null ? trackInfo.album : "";
        owner.trackInfoYearText = trackInfo != null ? trackInfo.year : "";
        owner.trackInfoShoutcastText = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.removeDialog(2);
        owner.showDialog(2);
    }
}
