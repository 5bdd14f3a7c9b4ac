/*
 * Copies a tag-lookup result for one AudioItem into Radio240460's track-info fields and opens
 * dialog 2. The title and description come from the item, and the stream-status text is emptied.
 * The dialog helper runs after showingTrackInfo is set, just before showDialog.
 */
package com.mivorio.dev641680.app723642;

final class Radio240460TrackInfoListener implements TrackInfoCallback
{
    final Radio240460 radio;
    final AudioItem item;

    Radio240460TrackInfoListener(Radio240460 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        radio.removeDialog(3);
        Radio240460.clearTrackInfoTask(radio);
        radio.trackInfoTitle = item.title;
        // A null result still ends in the dialog, with artist, album and year blank.
        if (trackInfo != null)
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio240460.resetTrackInfoScroll(radio);
        radio.showingTrackInfo = true;
        Radio240460.removeTrackInfoDialog(radio);
        radio.showDialog(2);
    }
}
