/*
 * Relays the outcome of a StreamInfoTask download to the Radio203435 activity: loaded
 * ShoutcastInfo goes with the held AudioItem to showTrackInfoDialog, and an error coded -3 or -1
 * stores the URL in lastFailedUrl.
 */
package com.mivorio.dev641680.app723642;

final class Radio203435StreamInfoListener
    implements StreamInfoTask.DownloadListener
{

    @Override
    public final void onInfoLoaded(ShoutcastInfo info)
    {
        activity.showTrackInfoDialog(item, info);
    }

    @Override
    public final void onError(String url, int errorCode)
    {
        // Any other error code leaves lastFailedUrl as it was.
        if(errorCode == -3 || errorCode == -1)
            activity.lastFailedUrl = url;
    }

    Radio203435StreamInfoListener(Radio203435 radio, AudioItem audioItem)
    {
        activity = radio;
        item = audioItem;
    }

    private final Radio203435 activity;
    private final AudioItem item;
}
