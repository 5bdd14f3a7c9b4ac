/*
 * Reads tag metadata (title, artist, album, year, duration, genre) from an asset file descriptor
 * on a background thread. It hands the resulting TrackInfo to a callback on the UI thread. Only
 * the first descriptor passed to execute is used. Cancelling clears the callback, so a cancelled
 * task delivers nothing.
 */
package com.mivorio.dev641680.app723642;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

public final class MetadataLoader extends AsyncTask<AssetFileDescriptor, Integer, TrackInfo> implements TrackInfoTask {
    private TrackInfoCallback listener;

    public MetadataLoader(TrackInfoCallback l) {
        listener = l;
    }

    private static TrackInfo extractMetadata(AssetFileDescriptor... params) {
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        // A null descriptor, or a runtime failure while reading, yields TrackInfo.empty() instead
        // of an exception.
        if (params[0] != null) {
            try {
                AssetFileDescriptor afd = params[0];
                mmr.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                // The track artist is preferred, and the album artist is the fallback when the
                // track has none. Each value is the raw string the retriever returns, which may be
                // null.
                return new TrackInfo.Builder().
                        title(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)).
                        artist(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) != null ? mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST) : mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUMARTIST)).
                        album(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)).
                        year(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR)).
                        duration(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)).
                        genre(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE)).
                        build();
            } catch (IllegalArgumentException ex) {
                ex.printStackTrace();
            } catch (RuntimeException ex) {
                ex.printStackTrace();
            } finally {
                try {
                    // The retriever is released on both the success and the failure paths.
                    mmr.release();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return TrackInfo.empty();
    }


    @Override
    protected final TrackInfo doInBackground(AssetFileDescriptor... params) {
        return extractMetadata(params);
    }

    @Override
    protected final void onCancelled() {
        listener = null;
    }

    @Override
    protected final void onPostExecute(TrackInfo result) {
        // Guards against a cancelled task and against a callback already cleared in onCancelled.
        if (!isCancelled() && (listener != null)) {
            listener.onTrackInfo(result);
        }
    }
}
