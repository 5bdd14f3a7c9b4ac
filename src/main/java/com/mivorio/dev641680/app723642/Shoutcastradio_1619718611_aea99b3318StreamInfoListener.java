/*
 * Relays a stream-info download for one AudioItem. Success calls the activity's static
 * showTrackInfo with the owner passed in, and failure may record the HTML.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1619718611_aea99b3318StreamInfoListener
    implements StreamInfoTask.DownloadListener
{

    final Shoutcastradio_1619718611_aea99b3318 owner;
    final AudioItem item;

    @Override
    public final void onError(String html, int errorCode)
    {
        // Only codes -3 and -1 store the HTML. Other codes leave lastBadHtml unchanged.
        if (errorCode == -3 || errorCode == -1)
        {
            owner.lastBadHtml = html;
        }
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
    {
        Shoutcastradio_1619718611_aea99b3318.showTrackInfo(owner, item, shoutcastInfo);
    }

    Shoutcastradio_1619718611_aea99b3318StreamInfoListener(Shoutcastradio_1619718611_aea99b3318 activity, AudioItem item)
    {
        this.owner = activity;
        this.item = item;
    }
}
