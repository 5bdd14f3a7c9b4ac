package com.mivorio.dev641680.app723642;

/**
 * A Shoutcast v1 server's status, as its /7.html page gives it:
 * CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 */
public final class ShoutcastInfo {
	/**
	 * Shared sentinel for "no station data". Its public fields must never be written, because
	 * every caller receives the same object.
	 */
	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	public int currentListeners;
	/** 1 while the server has a source on the air, 0 otherwise. */
	public int status;
	public int peakListeners;
	public int maxListeners;
	public int uniqueListeners;
	public int bitrate;
	/**
	 * Starts empty rather than null, so getSongTitle never returns null.
	 */
	private String songTitle = "";

	/** The one info that stands for "no station data"; callers compare it by identity. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle;
	}

	/** Reads a 7.html page; returns null when the page is not in that format. */
	public static ShoutcastInfo fromHtml(String html) {
		// Tags are stripped case-insensitively and across line breaks before parsing. A null html
		// throws NullPointerException.
		String body = html.replaceAll("(?is)<[^>]*>", "").trim();
		// The limit of 7 keeps any commas of the song title inside the last field. Example:
		// "<body>5,1,10,100,4,128,Band - Song, Live</body>" gives 5 listeners, status 1, peak 10,
		// max 100, 4 unique, bitrate 128 and the title "Band - Song, Live".
		String[] fields = body.split(",", 7);
		// Fewer than seven fields, for example an error page, means the page is not in the 7.html
		// format.
		if (fields.length < 7) {
			return null;
		}
		ShoutcastInfo info = new ShoutcastInfo();
		try {
			// Fields are trimmed first, so " 5" parses. Any non-numeric value among the first six
			// rejects the whole page.
			info.currentListeners = Integer.parseInt(fields[0].trim());
			info.status = Integer.parseInt(fields[1].trim());
			info.peakListeners = Integer.parseInt(fields[2].trim());
			info.maxListeners = Integer.parseInt(fields[3].trim());
			info.uniqueListeners = Integer.parseInt(fields[4].trim());
			info.bitrate = Integer.parseInt(fields[5].trim());
		} catch (NumberFormatException e) {
			// A partly parsed info is discarded rather than returned.
			return null;
		}
		// The title is kept even when it is empty after trimming.
		info.songTitle = fields[6].trim();
		return info;
	}
}
