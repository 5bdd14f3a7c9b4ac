/*
 * Takes the TrackInfo found for one AudioItem and closes dialog 3. It then clears state and fills
 * Radio203424's track-info fields from the item and the TrackInfo. Last, it refreshes the views,
 * updates dialog 2 and shows it.
 */
package com.mivorio.dev641680.app723642;

final class Radio203424TrackInfoListener implements TrackInfoCallback {
    final                Radio203424  activity;
    final                AudioItem    item;
    Radio203424TrackInfoListener(final Radio203424 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(3);
        Radio203424.clearTrackInfoState(activity);
        activity.trackInfoTitle = item.title;
        // A null trackInfo leaves artist, album and year as empty strings; the title and
        // description always come from the item.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        Radio203424.refreshTrackInfoViews(activity);
        activity.showingTrackInfo = true;
        Radio203424.updateTrackInfoDialog(activity);
        activity.showDialog(2);
    }
}
