package com.mivorio.dev641680.app723642;

final class TrackInfoResultCallback implements com.mivorio.dev641680.app723642.TrackInfoCallback {

    TrackInfoResultCallback(com.mivorio.dev641680.app723642.Radio264179 radio, com.mivorio.dev641680.app723642.AudioItem audioItem)
    {
        this.radio = radio;
        this.audioItem = audioItem;
    }

    @Override
    public final void onTrackInfo(com.mivorio.dev641680.app723642.TrackInfo trackInfo)
    {
        // Dialog 3 is removed before dialog 2 is shown with the track details. When trackInfo is
        // null the artist, album and year are blanked so values from an earlier track do not show.
        radio.removeDialog(3);
        com.mivorio.dev641680.app723642.Radio264179.clearTrackInfoState(radio);
        radio.trackInfoTitle = audioItem.title;
        if(trackInfo != null){
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // This path never has Shoutcast data, so that field is always cleared.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        com.mivorio.dev641680.app723642.Radio264179.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        com.mivorio.dev641680.app723642.Radio264179.prepareTrackInfoDialog(radio);
        radio.showDialog(2);
    }

    final com.mivorio.dev641680.app723642.Radio264179 radio;
    final com.mivorio.dev641680.app723642.AudioItem audioItem;
}
