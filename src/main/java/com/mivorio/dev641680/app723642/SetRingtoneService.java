/*
 * Handles one request at a time on the IntentService worker thread. onHandleIntent reads the item,
 * asset folder and sound kind from the extras, and turns away a missing item or URI and live
 * streams. save then copies the bytes into shared storage, and the returned media store URI
 * becomes the default for that kind. Each branch ends in report, which sends a local broadcast and
 * posts a toast to the main thread.
 */
package com.mivorio.dev641680.app723642;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track from the app's assets or downloads it from the web into the shared ringtones,
 * notifications or alarms, and makes it the default sound of that kind. The outcome goes out
 * as a RINGTONE_SET or ERROR broadcast and is told to the user. Live streams are refused.
 */
public class SetRingtoneService extends IntentService {
	/**
	 * Extra keys and broadcast actions share this prefix, so senders and receivers must use these
	 * constants.
	 */
	private static final String PREFIX = "com.mivorio.dev641680.app723642.SetRingtoneService.";
	static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type falls back to the ringtone kind.
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		// Looked up before the checks because the live-stream, success and failure messages all
		// name the kind.
		String label = getString(labelOf(type));
		if (item == null || item.uri == null) {
			report(BROADCAST_ERROR, getString(R.string.error_could_not_get_selected_item));
		} else if (item.type.isLiveStream()) {
			report(BROADCAST_ERROR, getString(R.string.unable_to_set_live_stream, label));
		} else {
			// RuntimeException is caught along with IOException, so any failure while saving or
			// setting the default ends in an ERROR broadcast instead of stopping the service.
			try {
				Uri uri = save(item, folder, type);
				RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
				report(BROADCAST_RINGTONE_SET, getString(R.string.ringtone_set, label));
			} catch (IOException | RuntimeException e) {
				e.printStackTrace();
				report(BROADCAST_ERROR, getString(R.string.unable_to_set_sound, label));
			}
		}
	}

	/** Saves the track among the shared sounds of the given kind; returns its media store address. */
	private Uri save(AudioItem item, String folder, int type) throws IOException {
		// Notification and alarm kinds get their own public directories; any other type value,
		// ringtone included, goes to the ringtones directory.
		String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
				: type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
		// The file name is the URI's last path segment, e.g. "songs/intro.mp3" gives "intro.mp3".
		String name = Uri.parse(item.uri).getLastPathSegment();
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.TITLE, item.title != null && item.title.length() > 0 ? item.title : name);
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/mpeg");
		values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
		values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
		values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
		// Assets open under the folder when one is given: folder "tones" and URI "a.mp3" open
		// "tones/a.mp3". Any other item's URI is read as a URL.
		InputStream in = item.isAsset()
				? getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri)
				: new URL(item.uri).openStream();
		// The finally block closes the input whichever route runs or fails; copy closes only the
		// output.
		try {
			// From Android 10 the row is inserted first with a relative path, and the bytes are
			// written through the content resolver's stream for that row.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
				Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
				copy(in, getContentResolver().openOutputStream(uri));
				return uri;
			}
			// Before Android 10 the file is written straight into the public directory, which is
			// created if missing, and only then registered.
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			if (!dir.isDirectory() && !dir.mkdirs()) {
				throw new IOException("Unable to make " + dir);
			}
			File file = new File(dir, name);
			copy(in, new FileOutputStream(file));
			values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
			return getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buffer = new byte[8192];
			// read returns -1 at the end of the stream and may fill less than the buffer, so only
			// the first n bytes are written each pass.
			for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
				out.write(buffer, 0, n);
			}
		} finally {
			out.close();
		}
	}

	/**
	 * Same mapping as the directory choice in save, so the label names the kind the file was
	 * stored as.
	 */
	private static int labelOf(int type) {
		return type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
				: type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone;
	}

	private void report(String action, final String message) {
		// Because the intent carries CATEGORY_DEFAULT, a receiver's IntentFilter must list that
		// category to match it.
		LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(action).addCategory(Intent.CATEGORY_DEFAULT));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The application context is used because the service may already be stopped when
				// this posted runnable runs.
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
			}
		});
	}
}
