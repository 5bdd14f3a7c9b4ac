/*
 * Callback for one item's stream info download: loaded info goes to Radio203348.showTrackInfoOf,
 * while error codes -3 and -1 store the failing URL in the outer screen's lastBadHtml; any other
 * error is ignored.
 */
package com.mivorio.dev641680.app723642;

    final class Radio203348StreamInfoListener
            implements StreamInfoTask.DownloadListener {

        Radio203348StreamInfoListener(Radio203348 radio, AudioItem audioItem) {
            super();
            outer   = radio;
            item = audioItem;
        }

        // Outer instance
        final Radio203348 outer;
        final AudioItem item;

        @Override
        public final void onInfoLoaded(ShoutcastInfo info) {
            Radio203348.showTrackInfoOf(outer, item, info);
        }

        @Override
        public final void onError(String streamUrl, int errorCode) {
            if (errorCode == -3 || errorCode == -1) outer.lastBadHtml = streamUrl;
        }
    }
