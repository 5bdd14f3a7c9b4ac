/*
 * Starts SetRingtoneService the way the app does and checks both outcomes. A receiver collects the
 * last segment of each RINGTONE_SET or ERROR action. A URL-typed item is downloaded from the local
 * test server and becomes the default ringtone, with the server's body as its content. The same
 * URI typed as a stream is refused: the service broadcasts ERROR, shows a toast and leaves the
 * ringtone unset.
 */
package com.mivorio.dev641680.app723642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void savesAWebTrackAsTheRingtoneAndRefusesALiveStream() throws Exception {
		AndroidHost host = new AndroidHost();
		final List<String> results = new ArrayList<String>();
		IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
		filter.addAction(SetRingtoneService.BROADCAST_ERROR);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Greedy match up to the last dot, so for example a.b.ERROR is recorded as ERROR.
				results.add(intent.getAction().replaceAll(".*\\.", ""));
			}
		}, filter);

		try (TestStationServer server = new TestStationServer().answer("bell.mp3", 200, "ding")) {
			set(new AudioItem(TestStationServer.BASE + "bell.mp3", "Bell", "", AudioItem.Type.URL));
			// Settling inside the try block lets the download finish before the server is closed.
			host.settle();
		}
		assertEquals("[RINGTONE_SET]", results.toString());
		assertEquals("The track is your ringtone now", ShadowToast.getTextOfLatestToast());
		Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
		// Reads back the saved ringtone; its first line must be ding, the body the server sent.
		try (InputStream in = app.getContentResolver().openInputStream(ringtone)) {
			assertEquals("ding", new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8)).readLine());
		}

		// Clears the ringtone so the null check below shows that the stream request stored
		// nothing.
		RingtoneManager.setActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE, null);
		set(new AudioItem(TestStationServer.BASE + "bell.mp3", "Bell", "", AudioItem.Type.STREAM));
		host.settle();
		assertEquals("[RINGTONE_SET, ERROR]", results.toString());
		assertEquals("A live stream can't be set as ringtone", ShadowToast.getTextOfLatestToast());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
	}

	/**
	 * Does not settle; each caller settles after starting the service.
	 */
	private void set(AudioItem item) {
		app.startService(new Intent(app, SetRingtoneService.class)
				.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
				.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE));
	}
}
