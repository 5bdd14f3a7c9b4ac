/*
 * Opens Radio240460's track-info dialog without any fetched metadata. It removes dialog 3 and
 * calls the clear and remove helpers. It takes the title and description from the item, blanks the
 * remaining fields, resets the scroll and shows dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Radio240460TrackInfoFallbackRunnable implements Runnable
{
    final Radio240460 radio;
    final AudioItem item;

    Radio240460TrackInfoFallbackRunnable(Radio240460 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void run()
    {
        radio.removeDialog(3);
        Radio240460.clearTrackInfoTask(radio);
        Radio240460.removeTrackInfoDialog(radio);
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio240460.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }
}
