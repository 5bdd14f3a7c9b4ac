/*
 * Holds a station's tracks, with next and previous moving currentIndex according to the shuffle
 * and repeat modes. PlaylistBuilder gathers tracks from resource arrays; addTracks fetches each
 * .pls or .m3u stream list over HTTP and expands it into single streams, and build copies the
 * collected fields into a new Playlist. PlaylistLoader saves a playlist as a time line plus JSON.
 * Reading back splits into load, which reads the time, and getPlaylist, which reads the JSON. Both
 * classes keep a volatile state, so a cancel set from another thread is seen by the loop or read
 * in progress.
 */
package com.mivorio.dev641680.app723642;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with the current position, the shuffle and repeat modes, and the
 * playback state that the list shows. Two playlists are the same playlist when their ids match.
 */
public class Playlist {
	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum PlaylistSource {
		AUTOMATIC
	}

	/** Why the playlist moves on: a user's request, or the end of the current track. */
	public enum AdvanceReason {
		MANUAL, COMPLETED
	}

	/**
	 * One generator shared by every playlist for shuffle picks.
	 */
	private static final Random random = new Random();
	private static final Charset UTF_8 = Charset.forName("UTF-8");

	public String id;
	public String name;
	public String folder;
	public String description;
	public String author;
	public String imageUrl;
	public String link;
	/**
	 * -1 means no current track; the field is public, so direct writes skip the range check of
	 * setCurrentIndex.
	 */
	public int currentIndex = -1;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public boolean autoPlay;
	public PlaylistSource source = PlaylistSource.AUTOMATIC;
	public String ownerClassName;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/**
	 * Kept as passed in; the constructor makes no copy.
	 */
	private final List<AudioItem> items;

	Playlist(String id, String name, List<AudioItem> items) {
		this.id = id;
		this.name = name;
		this.items = items;
	}

	/** Playlists need no shared set-up before they are compared; callers ask for it all the same. */
	static void prepare() {
	}

	/**
	 * True when an entry of the arrays is a live stream given by a .pls or .m3u playlist, which
	 * has to be fetched and expanded before it can be played.
	 */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// Runs over the shorter of the two arrays, so a file with no type entry is never checked.
		for (int i = 0; i < files.length && i < types.length; i++) {
			if (isPlaylistOfStreams(files[i], AudioItem.Type.fromName(types[i]))) {
				return true;
			}
		}
		return false;
	}

	private static boolean isPlaylistOfStreams(String file, AudioItem.Type type) {
		String lower = file.toLowerCase();
		// The name is lowercased first, so ".PLS" and ".M3U" match as well.
		return type.isLiveStream() && (lower.endsWith(".pls") || lower.endsWith(".m3u"));
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public void setCurrentIndex(int index) {
		// An out-of-range index is ignored and the previous position stays.
		if (isValidIndex(index)) {
			currentIndex = index;
		}
	}

	public boolean isCurrentIndex(int index) {
		// -1 never counts as current, even while currentIndex is -1.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameAs(item)) {
				return i;
			}
		}
		return -1;
	}

	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			// Entries with a null uri are skipped, so a null argument never matches.
			if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
				return i;
			}
		}
		return -1;
	}

	public boolean isSamePlaylist(Playlist other) {
		// Playlists without an id never match, not even each other.
		return other != null && id != null && id.equals(other.id);
	}

	/**
	 * Moves to the track that plays next and tells whether there is one. A finished track plays
	 * again under ONE_TRACK; shuffling picks another track at random; the end of the list wraps
	 * around only under ALL_TRACKS.
	 */
	public boolean next(AdvanceReason reason) {
		int size = items.size();
		if (size == 0) {
			return false;
		}
		// Repeating one track applies only when a track finishes; a manual next still moves on.
		if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
			return true;
		}
		if (shuffleMode == ShuffleMode.SHUFFLE && size > 1) {
			int index = random.nextInt(size - 1);
			// Draws from size - 1 values and shifts those at or past the current one up, so the
			// current track is never picked again: size 4, current 1, draws 0, 1, 2 give 0, 2, 3.
			currentIndex = index >= currentIndex ? index + 1 : index;
			return true;
		}
		// From -1 this moves to the first track.
		if (currentIndex + 1 < size) {
			currentIndex++;
			return true;
		}
		if (repeatMode == RepeatMode.ALL_TRACKS) {
			currentIndex = 0;
			return true;
		}
		return false;
	}

	/** Moves to the track before the current one; the start wraps around only under ALL_TRACKS. */
	public boolean previous() {
		if (currentIndex > 0) {
			currentIndex--;
			return true;
		}
		// At the first track, or with none current, this wraps to the last.
		if (repeatMode == RepeatMode.ALL_TRACKS && !items.isEmpty()) {
			currentIndex = items.size() - 1;
			return true;
		}
		return false;
	}

	/**
	 * Builds a playlist from a station's resource arrays. Entries that are .pls or .m3u playlists
	 * of live streams are fetched over HTTP and expanded into their streams.
	 */
	public static class PlaylistBuilder {
		private enum State {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		public String id;
		public String name;
		public String folder;
		public String description;
		public String author;
		public String imageUrl;
		public String link;
		public int currentIndex = -1;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public boolean autoPlay;
		public PlaylistSource source = PlaylistSource.AUTOMATIC;
		public String ownerClassName;
		private final List<AudioItem> items = new ArrayList<AudioItem>();
		/**
		 * Volatile so that cancel() from another thread stops the addTracks loop.
		 */
		private volatile State state = State.PENDING;

		public PlaylistBuilder(Context owner) {
			ownerClassName = owner.getClass().getName();
		}

		public PlaylistBuilder(String id, String name) {
			this.id = id;
			this.name = name;
		}

		/** Adds the tracks of the arrays as they are, without fetching anything. */
		public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			String[] files = res.getStringArray(filesRes);
			String[] titles = res.getStringArray(titlesRes);
			String[] descriptions = res.getStringArray(descriptionsRes);
			String[] types = res.getStringArray(typesRes);
			// Other arrays shorter than files give "" for the missing entries.
			for (int i = 0; i < files.length; i++) {
				items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), AudioItem.Type.fromName(entry(types, i))));
			}
			return this;
		}

		/** Adds the tracks of the arrays, expanding each playlist of streams; a failed fetch fails the build. */
		public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			state = State.RUNNING;
			try {
				// A cancel takes effect after the entry being added, so a fetch already underway
				// finishes first.
				for (int i = 0; i < files.length && state == State.RUNNING; i++) {
					AudioItem.Type type = AudioItem.Type.fromName(entry(types, i));
					if (isPlaylistOfStreams(files[i], type)) {
						expand(files[i], entry(titles, i), entry(descriptions, i));
					} else {
						items.add(new AudioItem(files[i], entry(titles, i), entry(descriptions, i), type));
					}
				}
				// Leaves CANCELLED in place, so build returns null.
				if (state == State.RUNNING) {
					state = State.DONE;
				}
			} catch (IOException e) {
				e.printStackTrace();
				state = State.FAILED;
			}
			return this;
		}

		private void expand(String url, String title, String description) throws IOException {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				// Only 200 is accepted; any other status fails the whole build.
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), UTF_8));
				List<String> uris = new ArrayList<String>();
				List<String> names = new ArrayList<String>();
				String pendingName = null;
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					line = line.trim();
					int equals = line.indexOf('=');
					// PLS entries such as File1=url: the URI is whatever follows the first '='.
					// The prefix check ignores case.
					if (line.regionMatches(true, 0, "File", 0, 4) && equals > 0) {
						uris.add(line.substring(equals + 1).trim());
						names.add(null);
					} else if (line.regionMatches(true, 0, "Title", 0, 5) && equals > 0 && !names.isEmpty()) {
						names.set(names.size() - 1, line.substring(equals + 1).trim());
					} else if (line.startsWith("#EXTINF:")) {
						// M3U #EXTINF:duration,Name keeps Name for the next URI line only.
						pendingName = line.indexOf(',') >= 0 ? line.substring(line.indexOf(',') + 1).trim() : null;
					} else if (line.length() > 0 && !line.startsWith("#") && !line.startsWith("[") && (equals < 0 || line.lastIndexOf('?', equals) >= 0)) {
						uris.add(line);
						names.add(pendingName);
						pendingName = null;
					}
				}
				if (uris.isEmpty()) {
					throw new IOException("No streams in " + url);
				}
				for (int i = 0; i < uris.size(); i++) {
					// A single stream keeps the station's own title; several get theirs from the file.
					String streamTitle = uris.size() == 1 || names.get(i) == null ? title : names.get(i);
					// Every expanded entry is stored as a stream, whatever type the station entry
					// had.
					items.add(new AudioItem(uris.get(i), streamTitle, description, AudioItem.Type.STREAM));
				}
			} finally {
				connection.disconnect();
			}
		}

		private static String entry(String[] array, int index) {
			// A null or short array yields "" rather than failing.
			return array != null && index < array.length ? array[index] : "";
		}

		public void cancel() {
			state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return state == State.CANCELLED;
		}

		public boolean isRunning() {
			return state == State.RUNNING;
		}

		public boolean isPending() {
			return state == State.PENDING;
		}

		/** The playlist, or null when expanding failed or was cancelled. */
		public Playlist build() {
			// PENDING, RUNNING and DONE all build, so a build before addTracks finishes returns
			// what has been added so far.
			if (state == State.FAILED || state == State.CANCELLED) {
				return null;
			}
			// A missing id falls back to the name; the items are copied, so later additions to the
			// builder don't reach this playlist.
			Playlist playlist = new Playlist(id != null ? id : name, name, new ArrayList<AudioItem>(items));
			playlist.folder = folder;
			playlist.description = description;
			playlist.author = author;
			playlist.imageUrl = imageUrl;
			playlist.link = link;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			playlist.autoPlay = autoPlay;
			playlist.source = source;
			playlist.ownerClassName = ownerClassName;
			// Goes through the range check, so an index beyond the tracks leaves the playlist at
			// -1.
			playlist.setCurrentIndex(currentIndex);
			return playlist;
		}
	}

	/**
	 * Reads and writes a playlist file in the app's storage: a first line with the time it was
	 * saved, then the playlist as JSON. load reads the time only, so the age can be checked before
	 * getPlaylist reads the rest.
	 */
	public static class PlaylistLoader {
		public enum LoadState {
			PENDING, LOADING, SAVING, DONE, FAILED, CANCELLED
		}

		/**
		 * Public and volatile, so another thread can set CANCELLED and have load and getPlaylist
		 * see it.
		 */
		public volatile LoadState state = LoadState.PENDING;
		public long timestamp;
		private final Playlist playlist;
		/**
		 * Set only by load, which must therefore run on this loader before getPlaylist; save does
		 * not set it.
		 */
		private String fileName;

		public PlaylistLoader() {
			this(null);
		}

		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public void load(Context context, String fileName) throws IOException {
			// A cancelled loader reads nothing, and timestamp keeps its previous value.
			if (state == LoadState.CANCELLED) {
				return;
			}
			state = LoadState.LOADING;
			this.fileName = fileName;
			BufferedReader reader = open(context);
			try {
				// An empty file (readLine gives null) and a line that is not a number both land in
				// the catch below as RuntimeExceptions.
				timestamp = Long.parseLong(reader.readLine().trim());
			} catch (RuntimeException e) {
				state = LoadState.FAILED;
				throw new IOException("No time stamp in " + fileName, e);
			} finally {
				reader.close();
			}
		}

		public Playlist getPlaylist(Context context) throws IOException {
			BufferedReader reader = open(context);
			try {
				// Skips the time line that load has already read.
				reader.readLine();
				StringBuilder json = new StringBuilder();
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					json.append(line).append('\n');
				}
				Playlist loaded = fromJson(new JSONObject(json.toString()));
				// A cancel during the read keeps CANCELLED, though the playlist is still returned.
				if (state != LoadState.CANCELLED) {
					state = LoadState.DONE;
				}
				return loaded;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Bad playlist in " + fileName, e);
			} finally {
				reader.close();
			}
		}

		private BufferedReader open(Context context) throws FileNotFoundException {
			try {
				return new BufferedReader(new InputStreamReader(context.openFileInput(fileName), UTF_8));
			} catch (FileNotFoundException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		public void save(Context context, String fileName) throws IOException {
			state = LoadState.SAVING;
			// MODE_PRIVATE replaces any earlier file of that name.
			Writer writer = new OutputStreamWriter(context.openFileOutput(fileName, Context.MODE_PRIVATE), UTF_8);
			try {
				// The time goes first, on a line of its own, followed by the JSON on the next
				// line, matching what load and getPlaylist read.
				writer.write(System.currentTimeMillis() + "\n" + toJson(playlist).toString());
				state = LoadState.DONE;
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException("Unable to write " + fileName, e);
			} finally {
				writer.close();
			}
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		public boolean isFailed() {
			return state == LoadState.FAILED;
		}

		public boolean isRunning() {
			return state == LoadState.LOADING || state == LoadState.SAVING;
		}

		public boolean isPending() {
			return state == LoadState.PENDING;
		}

		public boolean isLoading() {
			return state == LoadState.LOADING;
		}

		public boolean isSaving() {
			return state == LoadState.SAVING;
		}

		private static JSONObject toJson(Playlist playlist) throws JSONException {
			JSONArray items = new JSONArray();
			// Reads the outer class's private item list directly.
			for (AudioItem item : playlist.items) {
				items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
						.put("description", item.description).put("artist", item.artist)
						.put("album", item.album).put("year", item.year).put("type", item.type.name()));
			}
			return new JSONObject().put("id", playlist.id).put("name", playlist.name)
					.put("folder", playlist.folder).put("description", playlist.description)
					.put("author", playlist.author).put("imageUrl", playlist.imageUrl)
					.put("link", playlist.link).put("currentIndex", playlist.currentIndex)
					.put("shuffleMode", playlist.shuffleMode.name()).put("repeatMode", playlist.repeatMode.name())
					.put("autoPlay", playlist.autoPlay).put("source", playlist.source.name())
					.put("ownerClassName", playlist.ownerClassName).put("items", items);
		}

		private static Playlist fromJson(JSONObject json) throws JSONException {
			JSONArray array = json.getJSONArray("items");
			List<AudioItem> items = new ArrayList<AudioItem>();
			for (int i = 0; i < array.length(); i++) {
				JSONObject entry = array.getJSONObject(i);
				// optString with a null default leaves absent fields null; type is required and
				// fails the read when missing.
				AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
						entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
				item.artist = entry.optString("artist", null);
				item.album = entry.optString("album", null);
				item.year = entry.optString("year", null);
				items.add(item);
			}
			Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null), items);
			playlist.folder = json.optString("folder", null);
			playlist.description = json.optString("description", null);
			playlist.author = json.optString("author", null);
			playlist.imageUrl = json.optString("imageUrl", null);
			playlist.link = json.optString("link", null);
			playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
			playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
			playlist.autoPlay = json.optBoolean("autoPlay");
			playlist.source = PlaylistSource.valueOf(json.getString("source"));
			playlist.ownerClassName = json.optString("ownerClassName", null);
			// A missing or out-of-range index leaves the playlist at -1.
			playlist.setCurrentIndex(json.optInt("currentIndex", -1));
			return playlist;
		}
	}
}
