/*
 * Runnable that fills the Radio203434 activity's track-info fields from an AudioItem alone and
 * opens dialog 2. Artist, album, year and shoutcast fields are set to empty strings, since only
 * the item's title and description are used.
 */
package com.mivorio.dev641680.app723642;

final class ShowTrackInfoRunnable implements Runnable
 {
     final AudioItem item;
     final Radio203434 _this;

     ShowTrackInfoRunnable(Radio203434 owner, AudioItem item)
     {
         super();
         _this = owner;
         this.item = item;
     }

     @Override
     public final void run()
     {
         _this.removeDialog(3);
         _this.clearPlayerInfo();
         _this.setTrackInfoPressEnabled();
         _this.trackInfoTitle = item.title;
         _this.trackInfoArtist = "";
         _this.trackInfoAlbum = "";
         _this.trackInfoYear = "";
         _this.trackInfoShoutcast = "";
         _this.trackInfoDescription = item.description;
         _this.clearUnknownDescription();
         // Set before showDialog so the activity knows a track-info display is in progress.
         _this.showingTrackInfo = true;
         _this.showDialog(2);
     }
 }
