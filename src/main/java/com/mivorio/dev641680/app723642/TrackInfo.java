/*
 * Holds six tag strings that can't change once built. Builder's fields start as empty strings, and
 * its setters turn null into an empty string, so no field of a built TrackInfo is ever null.
 */
package com.mivorio.dev641680.app723642;

/**
 * The tags of a track file. Missing tags are empty strings, never null.
 */
public final class TrackInfo {
	/**
	 * Built with nothing set, so all six fields are empty strings. empty() hands out this single
	 * shared instance.
	 */
	private static final TrackInfo EMPTY = new Builder().build();

	public final String title;
	public final String artist;
	public final String album;
	public final String year;
	public final String duration;
	public final String genre;

	private TrackInfo(Builder builder) {
		title = builder.title;
		artist = builder.artist;
		album = builder.album;
		year = builder.year;
		duration = builder.duration;
		genre = builder.genre;
	}

	public static TrackInfo empty() {
		return EMPTY;
	}

	public static final class Builder {
		private String title = "";
		private String artist = "";
		private String album = "";
		private String year = "";
		private String duration = "";
		private String genre = "";

		/**
		 * Tag readers can pass null for a missing tag: title(null) stores "", so the field still
		 * holds a string.
		 */
		private static String orEmpty(String value) {
			return value != null ? value : "";
		}

		public Builder title(String value) {
			title = orEmpty(value);
			return this;
		}

		public Builder artist(String value) {
			artist = orEmpty(value);
			return this;
		}

		public Builder album(String value) {
			album = orEmpty(value);
			return this;
		}

		public Builder year(String value) {
			year = orEmpty(value);
			return this;
		}

		public Builder duration(String value) {
			duration = orEmpty(value);
			return this;
		}

		public Builder genre(String value) {
			genre = orEmpty(value);
			return this;
		}

		/**
		 * Each call makes a new TrackInfo whose fields are read at this moment, so later setter
		 * calls on the same builder leave it unchanged.
		 */
		public TrackInfo build() {
			return new TrackInfo(this);
		}
	}
}
