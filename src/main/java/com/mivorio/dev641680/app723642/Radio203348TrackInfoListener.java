/*
 * Applies a finished tag lookup to the outer screen: it removes dialog 3, clears the task, takes
 * title and description from the item and artist, album and year from the result, blanks the
 * Shoutcast text, resets the scroll, marks the info as showing, and calls removeTrackInfoDialog
 * just before showDialog(2).
 */
package com.mivorio.dev641680.app723642;

    final class Radio203348TrackInfoListener implements TrackInfoCallback {

        Radio203348TrackInfoListener(Radio203348 radio, AudioItem audioItem) {
            super();
            outer   = radio;
            item = audioItem;
        }

        // Outer instance
        final Radio203348 outer;
        final AudioItem item;

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            outer.removeDialog(3);
            Radio203348.clearTrackInfoTask(outer);
            outer.trackInfoTitle = item.title;
            // A null result empties the three tag fields.
            if (trackinfo != null) {
                outer.trackInfoArtist = trackinfo.artist;
                outer.trackInfoAlbum = trackinfo.album;
                outer.trackInfoYear = trackinfo.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            Radio203348.resetTrackInfoScroll(outer);
            outer.showingTrackInfo = true;
            Radio203348.removeTrackInfoDialog(outer);
            outer.showDialog(2);
        }
    }
