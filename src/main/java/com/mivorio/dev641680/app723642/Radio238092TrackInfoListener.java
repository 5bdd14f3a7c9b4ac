/*
 * Fills Radio238092's track-info fields from a tag lookup for one AudioItem and opens dialog 2.
 * The item supplies the title and description. A null result leaves artist, album and year blank
 * instead of stopping, so the dialog opens either way.
 */
package com.mivorio.dev641680.app723642;

final class Radio238092TrackInfoListener implements TrackInfoCallback
{
	final Radio238092 outer;
	final AudioItem item;

	@Override
	final public void onTrackInfo(TrackInfo info)
	{
		outer.removeDialog(3);
		outer.resetTrackInfoState();
		outer.trackInfoTitle = item.title;
		if(info != null)
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} else
		{
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.prepareTrackInfoView();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}

	Radio238092TrackInfoListener(Radio238092 activity, AudioItem currentAudioItem)
	{
		this.outer = activity;
		this.item = currentAudioItem;
	}
}
