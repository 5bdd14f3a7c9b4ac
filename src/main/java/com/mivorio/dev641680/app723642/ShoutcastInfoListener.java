package com.mivorio.dev641680.app723642;

// Passes shoutcast info for an audio item on to the activity.
 final class ShoutcastInfoListener implements StreamInfoTask.DownloadListener {

	    /**
	     * Holds the activity and the item the info was requested for.
	     */
	    final Shoutcastradio_1620106669_c91ddbec97 owner;    final AudioItem audioItem;


	    ShoutcastInfoListener(Shoutcastradio_1620106669_c91ddbec97 activity, AudioItem audioItem) {
	        this.owner = activity;
	        this.audioItem = audioItem;
	    }

	    @Override
	    public final void onInfoLoaded(ShoutcastInfo shoutcastInfo) {
	        owner.onShoutcastInfoReceived(audioItem, shoutcastInfo);
	    }

	    @Override
	    public final void onError(String str, int i) {
	        // Keep the response text for these error codes
	        if (i == -3 || i == -1) {
	            owner.lastBadHtml = str;
	        }
	    }
	}
