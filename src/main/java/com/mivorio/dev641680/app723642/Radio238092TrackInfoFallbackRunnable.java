/*
 * Opens Radio238092's track-info dialog without fetched metadata. It removes dialog 3 and resets
 * the lookup state, then takes the title and description from the item. Artist, album, year and
 * stream text are blanked before dialog 2 is shown.
 */
package com.mivorio.dev641680.app723642;

final class Radio238092TrackInfoFallbackRunnable implements Runnable
{
	final Radio238092 outer;
	final AudioItem item;

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		outer.prepareTrackInfoDialog();
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfoView();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}

	Radio238092TrackInfoFallbackRunnable(Radio238092 activity, AudioItem currentAudioItem)
	{
		this.outer = activity;
		this.item = currentAudioItem;
	}
}
