/*
 * Routes a StreamInfoTask result to Radio203835: loaded info is passed with the AudioItem to
 * showTrackInfo, and a status of -1 or -3 records the URL in lastBadUrl.
 */
package com.mivorio.dev641680.app723642;

final class Radio203835StreamInfoListener
	implements StreamInfoTask.DownloadListener
{
	final Radio203835 radio;
	final AudioItem item;

	Radio203835StreamInfoListener(Radio203835 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		radio.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String url, int status)
	{
		// Other statuses are dropped.
		if (status == -1 || status == -3)
		{
			radio.lastBadUrl = url;
		}
	}
}
