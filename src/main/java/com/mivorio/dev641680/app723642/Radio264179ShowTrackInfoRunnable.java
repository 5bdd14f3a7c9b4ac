/*
 * Shows the track info dialog for an audio item using only its title and description, with artist,
 * album, year and Shoutcast fields blanked. It removes dialog 3, resets and prepares the
 * activity's track info state, fills the fields, refreshes the views and then shows dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Radio264179ShowTrackInfoRunnable implements Runnable {

    Radio264179ShowTrackInfoRunnable(com.mivorio.dev641680.app723642.Radio264179 activity, com.mivorio.dev641680.app723642.AudioItem item)
    {
        this.radio = activity;
        this.audioItem = item;
    }

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        com.mivorio.dev641680.app723642.Radio264179.clearTrackInfoState(radio);
        com.mivorio.dev641680.app723642.Radio264179.prepareTrackInfoDialog(radio);
        // Fields are filled after prepareTrackInfoDialog and before updateTrackInfoViews, so the
        // views show these values.
        radio.trackInfoTitle = audioItem.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = audioItem.description;
        com.mivorio.dev641680.app723642.Radio264179.updateTrackInfoViews(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final com.mivorio.dev641680.app723642.Radio264179 radio;
    final com.mivorio.dev641680.app723642.AudioItem audioItem;
}
