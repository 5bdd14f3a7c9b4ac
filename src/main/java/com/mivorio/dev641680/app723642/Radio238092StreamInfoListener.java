/*
 * Passes a stream-info result for one AudioItem to Radio238092.showTrackInfo. On error codes -3 or
 * -1 it stores the response text in lastBadHtml; other codes leave it unchanged.
 */
package com.mivorio.dev641680.app723642;

final class Radio238092StreamInfoListener
	implements StreamInfoTask.DownloadListener
{
	final Radio238092 outer;
	final AudioItem item;

	Radio238092StreamInfoListener(Radio238092 outer, AudioItem item)
	{
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		outer.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String html, int status)
	{
		if(status == -3 || status == -1)
			outer.lastBadHtml = html;
	}
}
