/*
 * Callback that shows track details in the Radio203434 activity once a track-info lookup finishes,
 * filling the title and description from the AudioItem and the artist, album and year from the
 * result. It then opens dialog 2, as ShowTrackInfoRunnable does, but here the track-info press is
 * enabled after the fields are filled.
 */
package com.mivorio.dev641680.app723642;

final class TrackInfoLoadCallback implements TrackInfoCallback
 {
     final AudioItem item;
     final Radio203434 _this;

     TrackInfoLoadCallback(Radio203434 owner, AudioItem item)
     {
         super();
         _this = owner;
         this.item = item;
     }

     @Override
     public final void onTrackInfo(TrackInfo trackInfo)
     {
         _this.removeDialog(3);
         _this.clearPlayerInfo();
         _this.trackInfoTitle = item.title;
         // A null result still opens the dialog, with the artist, album and year set to empty
         // strings.
         if (trackInfo != null)
         {
             _this.trackInfoArtist = trackInfo.artist;
             _this.trackInfoAlbum = trackInfo.album;
             _this.trackInfoYear = trackInfo.year;
         } else
         {
             _this.trackInfoArtist = "";
             _this.trackInfoAlbum = "";
             _this.trackInfoYear = "";
         }
         _this.trackInfoShoutcast = "";
         _this.trackInfoDescription = item.description;
         _this.clearUnknownDescription();
         _this.showingTrackInfo = true;
         _this.setTrackInfoPressEnabled();
         _this.showDialog(2);
     }
 }
