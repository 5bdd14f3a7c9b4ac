package com.mivorio.dev641680.app723642;

/**
 * Receives the tags that a track-info task read; an unreadable track gives TrackInfo.empty().
 */
public interface TrackInfoCallback {
	/**
	 * StreamTrackInfoTask calls this from onPostExecute, on the main thread, and never after it
	 * was cancelled.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
