/*
 * Fills the activity's track fields from the audio item alone, with artist, album, year and the
 * Shoutcast field left empty, then refreshes the audio UI and replaces dialog 3 with dialog 2.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619695388_bd571b56fc_ShowTrackInfoRunnable implements Runnable
{
	final Shoutcastradio_1619695388_bd571b56fc outer;
	final AudioItem item;
	
	Shoutcastradio_1619695388_bd571b56fc_ShowTrackInfoRunnable(Shoutcastradio_1619695388_bd571b56fc outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.enableReloadTrackInfo();
		outer.setTrackControlsEnabled();
		outer.trackTitle = item.title;
		outer.trackArtist = "";
		outer.trackAlbum = "";
		outer.trackYear = "";
		outer.trackShoutcast = "";
		outer.trackDescription = item.description;
		outer.updateAudioUI();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
