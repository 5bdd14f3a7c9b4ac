/*
 * Forwards StreamInfoTask outcomes to Radio205138: on success the static showTrackInfoOf receives
 * the activity, the AudioItem and the ShoutcastInfo; on error code -3 or -1 the html argument is
 * stored in lastBadHtml.
 */
package com.mivorio.dev641680.app723642;

final class Radio205138StreamInfoListener implements StreamInfoTask.DownloadListener
{

    @Override
    public final void onInfoLoaded(final ShoutcastInfo sci)
    {
    	Radio205138.showTrackInfoOf(owner, item, sci);
    }

    @Override
    public final void onError(final String html, final int responseCode)
    {
        // Other codes leave lastBadHtml unchanged.
        if (responseCode == -3 || responseCode == -1) {
        	owner.lastBadHtml = html;
        }
    }

    Radio205138StreamInfoListener(final Radio205138 activity, final AudioItem audioItem)
    {
        this.owner = activity;
        this.item = audioItem;
    }

    final Radio205138 owner;
    final AudioItem item;
}
