package com.mivorio.dev641680.app723642;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One entry of a playlist: where it plays from, what it is called, and what kind of track it is.
 */
public class AudioItem implements Parcelable {
	/**
	 * The kinds of track a station's _track_types array names, in lower case: "stream" (a live
	 * stream, or a .pls / .m3u playlist of live streams), "asset" (a file in the app's assets,
	 * under the playlist's folder) and "url" (an audio file on the web).
	 */
	public enum Type {
		STREAM, ASSET, URL;

		public boolean isLiveStream() {
			return this == STREAM;
		}

		static Type fromName(String name) {
			for (Type type : values()) {
				if (type.name().equalsIgnoreCase(name)) {
					return type;
				}
			}
			// Null and unknown names fall back to URL.
			return URL;
		}
	}

	/**
	 * Its uri is null, so isSameAs is false for it against every item, itself included.
	 */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, Type.URL);

	public String uri;
	public String title;
	public String description;
	public String artist;
	public String album;
	public String year;
	public Type type;

	public AudioItem(String uri, String title, String description, Type type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** The one item that matches no track. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a != null && a.isSameAs(b);
	}

	/** Items are the same track when they play from the same place; the empty item is none. */
	public boolean isSameAs(AudioItem other) {
		// The type is compared too, so the same address as a stream and as a url are different
		// tracks.
		return other != null && uri != null && uri.equals(other.uri) && type == other.type;
	}

	public boolean isAsset() {
		return type == Type.ASSET;
	}

	/** True when the item plays from a web address, which then goes into shared texts. */
	public boolean showsUrl() {
		return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
	}

	/** Only whole files on the web can be downloaded; a live stream never ends. */
	public boolean isDownloadable() {
		return type == Type.URL && showsUrl();
	}

	public boolean isCacheable() {
		return isDownloadable();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// The write order must match the read order in createFromParcel field for field.
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
		// The type travels by name and is read back with valueOf, so it must not be null when
		// parcelled.
		out.writeString(type.name());
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			// The type is set only after the other strings are read, keeping the parcel's order.
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.type = Type.valueOf(in.readString());
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
