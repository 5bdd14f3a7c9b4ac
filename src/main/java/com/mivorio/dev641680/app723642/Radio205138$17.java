package com.mivorio.dev641680.app723642;

final class Radio205138$17 implements Runnable
{

    @Override
    public final void run()
    {
    	// This is the fallback that shows only the item's own title and description, with all
    	// other track fields blank.
    	this$0.removeDialog(3);
        Radio205138.access$5200(this$0);
        Radio205138.access$5400(this$0);
        this$0.trackInfoTitle = item.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio205138.access$5000(this$0);
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Radio205138$17(final Radio205138 icyAudiophile, final AudioItem audioItem)
    {
        this.this$0 = icyAudiophile;
        this.item = audioItem;
    }

    final Radio205138 this$0;
    final AudioItem item;
}
