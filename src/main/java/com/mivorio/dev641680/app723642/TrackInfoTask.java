package com.mivorio.dev641680.app723642;

/**
 * A running track-info lookup that a screen may cancel, such as MetadataLoader, StreamInfoTask
 * or StreamTrackInfoTask; AsyncTask's own cancel implements it.
 */
public interface TrackInfoTask {
	/**
	 * The signature matches AsyncTask.cancel, so AsyncTask subclasses implement it without code of
	 * their own.
	 */
	boolean cancel(boolean mayInterruptIfRunning);
}
