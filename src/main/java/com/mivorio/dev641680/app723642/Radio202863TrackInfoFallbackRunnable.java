/*
 * Shows the owner's dialog 2 with only the item's title and description after removing dialog 3,
 * emptying artist, album, year and Shoutcast text. The owner's reset and prepare helpers run
 * before the fields are set and updateTrackInfoViews after, so the views read the new values.
 */
package com.mivorio.dev641680.app723642;

final class Radio202863TrackInfoFallbackRunnable
    implements Runnable
{

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        Radio202863.resetTrackInfo(owner);
        Radio202863.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.shoutcastInfo = "";
        owner.descriptionText = item.description;
        Radio202863.updateTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    private final Radio202863 owner;

    private final AudioItem item;

    Radio202863TrackInfoFallbackRunnable(final Radio202863 radio, final AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }
}
