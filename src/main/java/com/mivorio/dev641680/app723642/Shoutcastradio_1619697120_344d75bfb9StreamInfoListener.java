/*
 * Passes a loaded ShoutcastInfo and its AudioItem to the owner's showTrackInfo. On error it may
 * store the returned HTML.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619697120_344d75bfb9StreamInfoListener implements StreamInfoTask.DownloadListener
{
	final Shoutcastradio_1619697120_344d75bfb9 owner;
	final AudioItem item;
	
	Shoutcastradio_1619697120_344d75bfb9StreamInfoListener(Shoutcastradio_1619697120_344d75bfb9 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	
	@Override
	public final void onInfoLoaded(ShoutcastInfo result)
	{
		owner.showTrackInfo(item, result);
	}

	
	@Override
	public final void onError(String html, int status)
	{
		// The HTML is kept only for statuses -3 and -1; any other status is ignored.
		if (status == -3 || status == -1) {
			owner.lastBadHtml = html;
		}
	}
}
