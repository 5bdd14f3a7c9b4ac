/*
 * Shows dialog 2 on Radio203424 using only the AudioItem's own title and description, with artist,
 * album, year and shoutcast set to empty strings.
 */
package com.mivorio.dev641680.app723642;

final class Radio203424TrackInfoFallbackRunnable implements Runnable {
    final                Radio203424  activity;
    final                AudioItem    item;
    Radio203424TrackInfoFallbackRunnable(final Radio203424 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void run() {
        activity.removeDialog(3);
        Radio203424.clearTrackInfoState(activity);
        // updateTrackInfoDialog runs here before the fields are set, whereas
        // Radio203424TrackInfoListener calls it after refreshTrackInfoViews, so keep both orders
        // in mind when changing either.
        Radio203424.updateTrackInfoDialog(activity);
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio203424.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
