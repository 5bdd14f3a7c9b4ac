package com.mivorio.dev641680.app723642;

final class Radio205138$16 implements TrackInfoCallback
{

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
    	// Dialog 3 is closed before the track info is filled in and dialog 2 is shown.
    	this$0.removeDialog(3);
        Radio205138.access$5200(this$0);
        this$0.trackInfoTitle = item.title;

        if (trackInfo != null) {
        	this$0.trackInfoArtist = trackInfo.artist;
        	this$0.trackInfoAlbum = trackInfo.album;
        	this$0.trackInfoYear = trackInfo.year;
        } else {
        	this$0.trackInfoArtist = "";
        	this$0.trackInfoAlbum = "";
        	this$0.trackInfoYear = "";
        }
        
        // The Shoutcast field is always cleared here, because this path never produces Shoutcast
        // data.
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = item.description;
        Radio205138.access$5000(this$0);
        this$0.showingTrackInfo = true;
        Radio205138.access$5400(this$0);
        this$0.showDialog(2);
    }

    Radio205138$16(final Radio205138 icyAudiophile, final AudioItem audioItem)
    {
        this.this$0 = icyAudiophile;
        this.item = audioItem;
    }

    final Radio205138 this$0;
    final AudioItem item;
}
