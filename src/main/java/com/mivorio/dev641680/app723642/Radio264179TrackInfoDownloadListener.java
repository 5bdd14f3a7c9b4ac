/*
 * Forwards loaded Shoutcast info, together with the audio item given at construction, to the
 * activity's showTrackInfo. On error, only codes -3 and -1 keep the message string in the
 * activity's lastBadHtml field; any other code is ignored.
 */
package com.mivorio.dev641680.app723642;

final class Radio264179TrackInfoDownloadListener implements com.mivorio.dev641680.app723642.StreamInfoTask.DownloadListener
{

    Radio264179TrackInfoDownloadListener(com.mivorio.dev641680.app723642.Radio264179 activity, com.mivorio.dev641680.app723642.AudioItem item)
    {
        radio = activity;
        audioItem = item;
    }

    @Override
    public final void onInfoLoaded(com.mivorio.dev641680.app723642.ShoutcastInfo info)
    {
        radio.showTrackInfo(audioItem, info);
    }

    @Override
    public final void onError(String s, int i)
    {
    	if(i == -3 || i == -1) {
    		radio.lastBadHtml = s;
    	}
    }

    final com.mivorio.dev641680.app723642.Radio264179 radio;
    final com.mivorio.dev641680.app723642.AudioItem audioItem;
}
