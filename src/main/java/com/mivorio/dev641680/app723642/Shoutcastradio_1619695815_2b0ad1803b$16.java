package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619695815_2b0ad1803b$16 implements TrackInfoCallback {
    final /* synthetic */ Shoutcastradio_1619695815_2b0ad1803b this$0;
    final /* synthetic */ AudioItem val$item;
    
    Shoutcastradio_1619695815_2b0ad1803b$16(final Shoutcastradio_1619695815_2b0ad1803b stationbrowser, final AudioItem val$item) {
        super();
        this.this$0 = stationbrowser;
        this.val$item = val$item;
    }
    
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        // Removes dialog 3 before setting the fields that dialog 2 shows, so only one of them is
        // open at a time.
        this.this$0.removeDialog(3);
        this.this$0.saveScroll();
        this.this$0.trackInfoTitle = this.val$item.title;
        // With no track info, the fields are cleared to empty strings so values from the previous
        // track are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.syncPlayerUi();
        // Set after syncPlayerUi and before restoreScroll, in the same order the fields are
        // filled.
        this.this$0.showingTrackInfo = true;
        this.this$0.restoreScroll();
        this.this$0.showDialog(2);
    }
    
}
