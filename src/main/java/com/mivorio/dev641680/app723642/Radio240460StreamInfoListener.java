/*
 * Hands a stream-info result for one AudioItem to the static Radio240460.showTrackInfoOf. On error
 * codes -3 or -1 it keeps the error text, received as the streamUrl argument, in the radio's
 * lastBadHtml. Any other code is ignored.
 */
package com.mivorio.dev641680.app723642;

final class Radio240460StreamInfoListener implements StreamInfoTask.DownloadListener
{
    final Radio240460 radio;
    final AudioItem item;

    Radio240460StreamInfoListener(Radio240460 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
    {
        Radio240460.showTrackInfoOf(radio, item, shoutcastInfo);
    }
    @Override
    public final void onError(String streamUrl, int errorCode)
    {
        if (errorCode == -3 || errorCode == -1)
            radio.lastBadHtml = streamUrl;
    }
}
