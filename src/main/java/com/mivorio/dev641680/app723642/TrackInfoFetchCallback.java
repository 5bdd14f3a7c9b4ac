/*
 * Shows fetched track info for an audio item on the activity: title and description come from the
 * item, the rest from the result, then dialog 3 is replaced by dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class TrackInfoFetchCallback implements TrackInfoCallback
{
	final Shoutcastradio_1619695388_bd571b56fc outer;
	final AudioItem item;
	
	TrackInfoFetchCallback(Shoutcastradio_1619695388_bd571b56fc outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		outer.removeDialog(3);
		outer.enableReloadTrackInfo();
		outer.trackTitle = item.title;
		// A null result still opens the dialog, with artist, album and year blanked.
		if (trackInfo != null)
		{
			outer.trackArtist = trackInfo.artist;
			outer.trackAlbum = trackInfo.album;
			outer.trackYear = trackInfo.year;
		}
		else
		{
			outer.trackArtist = "";
			outer.trackAlbum = "";
			outer.trackYear = "";
		}
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateAudioUI();
		outer.showingTrackInfo = true;
		outer.setTrackControlsEnabled();
		outer.showDialog(2);
	}
	
}
