/*
 * Forwards a StreamInfoTask outcome for one AudioItem. Loaded Shoutcast data is passed to the
 * static showTrackInfoOf of the owning activity. Error codes -3 or -1 store the error's string
 * argument in lastBadHtml, and other codes are dropped.
 */
package com.mivorio.dev641680.app723642;

// Referenced classes of package com.mivorio.dev641680.app723642:
//            Shoutcastradio_1595674833_975ceb5225, StreamInfoTask, AudioItem, ShoutcastInfo

final class Shoutcastradio_1595674833_975ceb5225StreamInfoListener
    implements StreamInfoTask.DownloadListener
{

    final Shoutcastradio_1595674833_975ceb5225 owner;
    final AudioItem item;

    @Override
    public final void onError(String html, int errorCode)
    {
        if(errorCode == -3 || errorCode == -1)
            owner.lastBadHtml = html;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
    {
        Shoutcastradio_1595674833_975ceb5225.showTrackInfoOf(owner, item, shoutcastInfo);
    }

    Shoutcastradio_1595674833_975ceb5225StreamInfoListener(Shoutcastradio_1595674833_975ceb5225 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }
}
