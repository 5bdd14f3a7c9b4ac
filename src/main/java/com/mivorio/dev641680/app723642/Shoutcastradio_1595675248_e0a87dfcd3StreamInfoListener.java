/*
 * Forwards StreamInfoTask results to the owning activity: a loaded ShoutcastInfo goes to
 * showTrackInfo along with the item. An error with code -3 or -1 stores its message in
 * lastBadHtml.
 */
package com.mivorio.dev641680.app723642;

final class Shoutcastradio_1595675248_e0a87dfcd3StreamInfoListener implements StreamInfoTask.DownloadListener
{
    final Shoutcastradio_1595675248_e0a87dfcd3 outer;
    final AudioItem item;

    @Override
    public final void onInfoLoaded(final ShoutcastInfo shoutcastInfo)
    {
        Shoutcastradio_1595675248_e0a87dfcd3.showTrackInfo(outer, item, shoutcastInfo);
    }

    @Override
    public final void onError(final String message, final int code)
    {
        // Every other error code is dropped here.
        if (code == -3 || code == -1)
        {
            outer.lastBadHtml = message;
        }
    }

    Shoutcastradio_1595675248_e0a87dfcd3StreamInfoListener(Shoutcastradio_1595675248_e0a87dfcd3 outer, AudioItem item)
    {
        this.outer = outer;
        this.item = item;
    }
}
