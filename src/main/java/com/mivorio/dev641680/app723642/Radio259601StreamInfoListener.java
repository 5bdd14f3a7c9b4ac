/*
 * Passes the result of a stream info download for one audio item to its Radio259601 activity.
 * Loaded info goes to showTrackInfoOf.
 */
package com.mivorio.dev641680.app723642;

final class Radio259601StreamInfoListener implements StreamInfoTask.DownloadListener
{
    final Radio259601 owner;
    final AudioItem item;
    
    Radio259601StreamInfoListener(Radio259601 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(ShoutcastInfo info)
    {
        Radio259601.showTrackInfoOf(owner, item, info);
    }
    
    @Override
    public final void onError(String html, int status)
    {
        // Only statuses -3 and -1 store the returned text; other statuses leave lastBadHtml
        // unchanged.
        if(status == -3 || status == -1)
            owner.lastBadHtml = html;
    }
}
