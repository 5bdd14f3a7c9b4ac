/*
 * Receives a stream info download result for one item: loaded info goes to
 * Radio202863.showTrackInfo, error codes -3 and -1 store the failing URL in the owner's
 * lastBadHtml, and other codes are ignored.
 */
package com.mivorio.dev641680.app723642;

final class Radio202863StreamInfoListener
    implements StreamInfoTask.DownloadListener
{

    @Override
    public final void onInfoLoaded(final ShoutcastInfo info)
    {
        Radio202863.showTrackInfo(owner, item, info);
    }

    @Override
    public final void onError(final String html, final int error)
    {
        if (error == -3 || error == -1)
        {
            owner.lastBadHtml = html;
        }
    }

    private final Radio202863 owner;

    private final AudioItem item;

    Radio202863StreamInfoListener(final Radio202863 radio, final AudioItem audioItem)
    {
        owner = radio;
        item = audioItem;
    }
}
