/*
 * Reads the title, artist, album and year of a remote audio file through MediaMetadataRetriever on
 * a background thread. It hands the resulting TrackInfo to the callback on the main thread, unless
 * the task was cancelled first.
 */
package com.mivorio.dev641680.app723642;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the tags of an audio file on the web; a file that can't be read gives TrackInfo.empty().
 */
public final class StreamTrackInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask {
	private TrackInfoCallback callback;

	public StreamTrackInfoTask(TrackInfoCallback callback) {
		this.callback = callback;
	}

	@Override
	protected TrackInfo doInBackground(String... urls) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The map form of setDataSource is the one for network addresses. If it fails, it
			// throws an unchecked exception, which the catch below turns into TrackInfo.empty().
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return new TrackInfo.Builder()
					.title(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE))
					.artist(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST))
					.album(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM))
					.year(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR))
					.build();
		} catch (RuntimeException e) {
			return TrackInfo.empty();
		} finally {
			try {
				// release can throw as well, and swallowing that keeps the built or empty
				// TrackInfo as the return value.
				retriever.release();
			} catch (Exception ignored) {
			}
		}
	}

	@Override
	protected void onCancelled() {
		// Clearing the callback means a lookup that finishes after a cancel reaches no screen.
		callback = null;
	}

	@Override
	protected void onPostExecute(TrackInfo result) {
		if (!isCancelled() && callback != null) {
			callback.onTrackInfo(result);
		}
	}
}
