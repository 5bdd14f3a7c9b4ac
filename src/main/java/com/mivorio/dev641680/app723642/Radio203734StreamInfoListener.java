package com.mivorio.dev641680.app723642;

final class Radio203734StreamInfoListener implements StreamInfoTask.DownloadListener {
    final Radio203734 owner;
    final AudioItem item;
    
    Radio203734StreamInfoListener(Radio203734 radio203734, AudioItem audioitem) {
        this.owner = radio203734;
        this.item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo shoutcastinfo) {
        owner.showTrackInfo(item, shoutcastinfo);
    }

    @Override
    public final void onError(String s, int i) {
        // The failing content is kept only for codes -3 and -1; other failure codes leave the last
        // value in place.
        if (i == -3 || i == -1) {
            owner.lastBadHtml = s;
        }
    }
}
