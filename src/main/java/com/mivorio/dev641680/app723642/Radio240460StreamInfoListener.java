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
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
    {
        // Passes the loaded stream info on to the radio together with the item the request was
        // made for.
        Radio240460.showTrackInfoOf(radio, item, shoutcastinfo);
    }
    @Override
    public final void onError(String s, int i)
    {
        // Only error codes -3 and -1 record the returned text; other errors are ignored.
        if (i == -3 || i == -1)
            radio.lastBadHtml = s;
    }
}
