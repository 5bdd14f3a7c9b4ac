package com.mivorio.dev641680.app723642;

/**
 * Download listener tied to one item. A successful load hands that item and the info to
 * startTrackInfo, and errors only record the HTML.
 */
final class Shoutcastradio_1619695388_bd571b56fc_TrackInfoLoadListener implements StreamInfoTask.DownloadListener
{
	final Shoutcastradio_1619695388_bd571b56fc outer;
	final AudioItem item;
	
	Shoutcastradio_1619695388_bd571b56fc_TrackInfoLoadListener(Shoutcastradio_1619695388_bd571b56fc outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		outer.startTrackInfo(item, info);
	}
	
	@Override
	public final void onError(String html, int errorCode)
	{
		// Only these two error codes keep the received HTML on the activity as the last bad
		// response; other values are ignored.
		if (errorCode == -3 || errorCode == -1)
		{
			outer.lastBadHtml = html;
		}
	}
}
