/*
 * Listener for a StreamInfoTask that passes loaded Shoutcast info, with its AudioItem, to the
 * activity's showTrackInfo.
 */
package com.mivorio.dev641680.app723642;

final class StreamInfoListener implements StreamInfoTask.DownloadListener
 {
     final AudioItem item;
     final Radio203434 _this;

     StreamInfoListener(Radio203434 owner, AudioItem item)
     {
         super();
         _this = owner;
         this.item = item;
     }

     @Override
     public final void onInfoLoaded(ShoutcastInfo shoutcastInfo)
     {
         _this.showTrackInfo(item, shoutcastInfo);
     }

     @Override
     public final void onError(String html, int errorCode)
     {
     	// Only error codes -3 and -1 store the returned HTML in lastBadHtml; other codes are
     	// ignored.
     	if ((errorCode == -3) || (errorCode == -1))
     		_this.lastBadHtml = html;
     }
 }
