/*
 * Shows dialog 2 of the outer screen with only the item's title and description, blanking artist,
 * album, year and Shoutcast text. Before showDialog(2) it removes dialog 3 and calls the outer
 * class's clearTrackInfoTask, removeTrackInfoDialog and resetTrackInfoScroll helpers, then marks
 * the info as showing.
 */
package com.mivorio.dev641680.app723642;

    final class Radio203348TrackInfoFallbackRunnable
            implements Runnable {

        Radio203348TrackInfoFallbackRunnable(Radio203348 radio, AudioItem audioItem) {
            super();
            outer   = radio;
            item = audioItem;
        }

        // Outer instance
        final Radio203348 outer;
        final AudioItem item;

        @Override
        public final void run() {
            outer.removeDialog(3);
            Radio203348.clearTrackInfoTask(outer);
            Radio203348.removeTrackInfoDialog(outer);
            outer.trackInfoTitle = item.title;
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Radio203348.resetTrackInfoScroll(outer);
            outer.showingTrackInfo = true;
            outer.showDialog(2);
        }
    }
