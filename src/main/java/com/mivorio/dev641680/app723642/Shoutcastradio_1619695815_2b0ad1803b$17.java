package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619695815_2b0ad1803b$17 implements Runnable {
    final /* synthetic */ Shoutcastradio_1619695815_2b0ad1803b this$0;
    final /* synthetic */ AudioItem val$item;
    
    Shoutcastradio_1619695815_2b0ad1803b$17(final Shoutcastradio_1619695815_2b0ad1803b stationbrowser, final AudioItem val$item) {
        super();
        this.this$0 = stationbrowser;
        this.val$item = val$item;
    }
    
    @Override
    public final void run() {
        // Same result as the no-track-info case in $16, but here the scroll is restored before the
        // fields change rather than after.
        this.this$0.removeDialog(3);
        this.this$0.saveScroll();
        this.this$0.restoreScroll();
        this.this$0.trackInfoTitle = this.val$item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$item.description;
        this.this$0.syncPlayerUi();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
