package com.mivorio.dev641680.app723642;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the Shoutcast status of a live stream from the /7.html page of its server.
 */
public final class StreamInfoTask extends AsyncTask<String, Void, ShoutcastInfo> implements TrackInfoTask {
	/** The page did not hold a status line. */
	public static final int ERROR_NOT_A_STATUS_PAGE = -1;
	/** The server could not be reached. */
	public static final int ERROR_NO_CONNECTION = -2;
	/** The server answered with an HTTP error: it has no status page. */
	public static final int ERROR_HTTP = -3;

	/**
	 * Gets the status, or onError with the stream's address and an ERROR_ code followed by
	 * onInfoLoaded(ShoutcastInfo.empty()).
	 */
	public interface DownloadListener {
		void onInfoLoaded(ShoutcastInfo info);

		void onError(String streamUrl, int errorCode);
	}

	private final DownloadListener listener;
	private String streamUrl;
	/**
	 * Both fields are set in doInBackground and read in onPostExecute. errorCode means something
	 * only when the result is null.
	 */
	private int errorCode;

	public StreamInfoTask(DownloadListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... urls) {
		streamUrl = urls[0];
		Uri stream = Uri.parse(streamUrl);
		try {
			URL page = new URL(stream.getScheme(), stream.getHost(), stream.getPort(), "/7.html");
			HttpURLConnection connection = (HttpURLConnection) page.openConnection();
			// Shoutcast servers hand the status page to browsers only.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
					errorCode = ERROR_HTTP;
					return null;
				}
				ShoutcastInfo info = ShoutcastInfo.fromHtml(read(connection.getInputStream()));
				// A null from fromHtml is reported as ERROR_NOT_A_STATUS_PAGE and still returned
				// as null.
				if (info == null) {
					errorCode = ERROR_NOT_A_STATUS_PAGE;
				}
				return info;
			} finally {
				// This runs on every path, including the HTTP error return and a failed read.
				connection.disconnect();
			}
		} catch (IOException e) {
			// MalformedURLException is an IOException, so an address that cannot form a URL is
			// also reported as ERROR_NO_CONNECTION.
			errorCode = ERROR_NO_CONNECTION;
			return null;
		}
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		// The loop reads to the end of the stream, so the whole page is held in memory.
		for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		// The page is decoded as UTF-8 whatever charset the server declares.
		return out.toString("UTF-8");
	}

	@Override
	protected void onPostExecute(ShoutcastInfo info) {
		// On failure the listener gets onError and then still gets onInfoLoaded with an empty
		// info. It therefore receives exactly one onInfoLoaded.
		if (info == null) {
			listener.onError(streamUrl, errorCode);
			info = ShoutcastInfo.empty();
		}
		listener.onInfoLoaded(info);
	}
}
