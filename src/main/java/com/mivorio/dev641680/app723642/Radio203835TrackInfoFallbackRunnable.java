/*
 * Opens Radio203835's dialog 2 with only the AudioItem's title and description, emptying artist,
 * album, year and shoutcast. clearTrackInfoState and prepareTrackInfo run before the fields are
 * written, and updateTrackInfoDisplay runs after.
 */
package com.mivorio.dev641680.app723642;

final class Radio203835TrackInfoFallbackRunnable
	implements Runnable
{
	final Radio203835 radio;
	final AudioItem item;

	Radio203835TrackInfoFallbackRunnable(Radio203835 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.clearTrackInfoState();
		radio.prepareTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoDisplay();
		// The flag is set before showDialog(2).
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
