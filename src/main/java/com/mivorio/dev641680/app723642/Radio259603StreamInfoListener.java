/*
 * Forwards the outcome of a stream info download for one audio item to its Radio259603 activity. A
 * successful load hands the activity, the item and the ShoutcastInfo to showTrackInfoDialog. An
 * error with code -3 or -1 stores the first argument in the activity's lastBadHtml field.
 */
package com.mivorio.dev641680.app723642;

final class Radio259603StreamInfoListener implements StreamInfoTask.DownloadListener {

    /**********
     * Accessible Fields
     **********/

    /** The radio */
    final Radio259603 radio;

    /** An audio item */
    final AudioItem item;

    /**********
     * Constructor
     **********/

    /** Main constructor */
    Radio259603StreamInfoListener(final Radio259603 activity, final AudioItem audioItem) {
        radio = activity;
        item = audioItem;
    }

    /**********
     * Accessible Methods
     **********/

    /** @see StreamInfoTask.DownloadListener#onInfoLoaded(ShoutcastInfo) */
    @Override
    public final void onInfoLoaded(final ShoutcastInfo shoutcastInfo) {
        Radio259603.showTrackInfoDialog(radio, item, shoutcastInfo);
    }

    /** @see StreamInfoTask.DownloadListener#onError(String, int) */
    @Override
    public final void onError(String streamUrl, final int errorCode) {
        // Any other error code leaves lastBadHtml as it was.
        if (errorCode == -3 || errorCode == -1) {
            radio.lastBadHtml = streamUrl;
        }
    }

}
