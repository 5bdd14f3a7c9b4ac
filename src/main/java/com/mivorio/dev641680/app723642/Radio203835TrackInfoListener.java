/*
 * Loads a TrackInfo result into Radio203835's track info fields and opens dialog 2 after removing
 * dialog 3 and calling clearTrackInfoState. Title and description always come from the AudioItem.
 */
package com.mivorio.dev641680.app723642;

final class Radio203835TrackInfoListener
	implements TrackInfoCallback
{
	final Radio203835 radio;
	final AudioItem item;

	Radio203835TrackInfoListener(Radio203835 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.trackInfoTitle = item.title;
		// Artist, album and year are copied from a non-null TrackInfo and set to empty strings
		// otherwise.
		if (trackInfo != null)
		{
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDisplay();
		radio.showingTrackInfo = true;
		// prepareTrackInfo is called after the fields are set, the reverse of the fallback
		// runnable's order.
		radio.prepareTrackInfo();
		radio.showDialog(2);
	}
}
