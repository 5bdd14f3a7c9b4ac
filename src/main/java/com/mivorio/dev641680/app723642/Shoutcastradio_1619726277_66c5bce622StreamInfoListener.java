/*
 * Forwards a loaded ShoutcastInfo and its AudioItem through the activity's static
 * invokeShowTrackInfo. Errors only record HTML.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619726277_66c5bce622StreamInfoListener implements StreamInfoTask.DownloadListener
{
    Shoutcastradio_1619726277_66c5bce622StreamInfoListener(Shoutcastradio_1619726277_66c5bce622 activity, AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo stream)
    {
        Shoutcastradio_1619726277_66c5bce622.invokeShowTrackInfo(owner, item, stream);
        return;
    }

    @Override
    public final void onError(String html, int errorCode)
    {
        // lastBadHtml is overwritten only for codes -3 and -1. Other codes change nothing.
        if ((errorCode==-3) || (errorCode==-1)) {
            owner.lastBadHtml = html;
        }
    }

    final Shoutcastradio_1619726277_66c5bce622 owner;
    final AudioItem item;
}
