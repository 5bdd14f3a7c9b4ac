/*
 * Turns a tag lookup result into the owner's dialog 2. After removing dialog 3 and resetting, it
 * takes title and description from the item and artist, album and year from the result, clears the
 * Shoutcast text, updates the views, then prepares and shows the dialog.
 */
package com.mivorio.dev641680.app723642;

final class Radio202863TrackInfoListener
    implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        Radio202863.resetTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result empties artist, album and year, so no values from an earlier track are
        // left in the fields.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.shoutcastInfo = "";
        owner.descriptionText = item.description;
        Radio202863.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Radio202863.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }

    private final Radio202863 owner;

    private final AudioItem item;

    Radio202863TrackInfoListener(final Radio202863 radio, final AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }
}
