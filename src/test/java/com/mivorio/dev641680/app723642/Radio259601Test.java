/*
 * Opens the Radio 259601 station from the launcher against a local TestStationServer that serves
 * its .pls playlist. The first test checks the list, the saved playlist JSON, and that reopening
 * reads the saved file instead of fetching the .pls again. The second test checks the Track info
 * dialog: its Shoutcast status text comes from the server's 7.html page, and when that page is
 * missing the status view is hidden and the page is not requested again. setUp starts the server
 * and makes the stream playable; tearDown closes the server.
 */
package com.mivorio.dev641680.app723642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class Radio259601Test {
	private TestStationServer server;
	private AndroidHost host;

	@Before
	public void setUp() throws Exception {
		// The list is expected to show this playlist's stream at BASE + radio259601.
		server = new TestStationServer().playlist("radio259601.pls", "radio259601");
		// Without this the service could not play the stream the playlist points to.
		AndroidHost.playable(TestStationServer.BASE + "radio259601", 60000);
		host = new AndroidHost();
	}

	@After
	public void tearDown() {
		// @After runs even when a test fails, so the server is always closed.
		server.close();
	}

	@Test
	public void opensFromTheLauncherExpandsItsArraysSavesThePlaylistAndLoadsItAgain() throws Exception {
		Activity station = host.openFromLauncher("Radio 259601");
		host.settle();

		assertListed(station, "Radio 259601 live", TestStationServer.BASE + "radio259601");
		File saved = new File(station.getFilesDir(), "Radio259601_playlist.json");
		// The saved file has one line before the JSON; split with limit 2 keeps everything after
		// that line, and a file without a newline would throw at index 1.
		String json = new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8).split("\n", 2)[1];
		assertEquals(TestStationServer.BASE + "radio259601",
				new JSONObject(json).getJSONArray("items").getJSONObject(0).getString("uri"));
		// One fetch of the .pls on the first open.
		assertEquals(1, server.hits("radio259601.pls"));

		station.finish();
		Activity again = host.openFromLauncher("Radio 259601");
		host.settle();
		assertListed(again, "Radio 259601 live", TestStationServer.BASE + "radio259601");
		// Still one hit: the second open loads Radio259601_playlist.json and does not fetch the
		// .pls again.
		assertEquals(1, server.hits("radio259601.pls"));
	}

	@Test
	public void trackInfoShowsTheStreamsShoutcastStatusAndOnlyItsOwnTextsWhenTheServerAnswersBadly() throws Exception {
		// From the expected text, 3,1,5,32,2,128 maps to listeners 3, on the air, peak 5, maximum
		// 32, unique 2 and bit rate 128, and the last field, Morning show, is appended to the
		// track title after a blank line.
		server.answer("7.html", 200, "<html><body>3,1,5,32,2,128,Morning show</body></html>");
		Activity station = host.openFromLauncher("Radio 259601");
		host.settle();

		TextView shoutcast = showTrackInfo(station);
		assertEquals("The station is on the air\nListeners: 3 (2 unique)\nPeak listeners: 5\n"
				+ "Maximum listeners: 32\nBit rate: 128 kbit/s", shoutcast.getText().toString());
		assertTrue(shoutcast.isShown());
		TextView title = (TextView) shoutcast.getRootView().findViewById(R.id.title_text);
		assertEquals("Radio 259601 live\n\nMorning show", title.getText().toString());

		// A server without a status page: the dialog (of a new screen: Robolectric prepares a
		// managed dialog only once) shows the track's own texts, and the stream is not asked again.
		server.answer("7.html", 404, "");
		station.finish();
		station = host.openFromLauncher("Radio 259601");
		host.settle();
		assertEquals(View.GONE, showTrackInfo(station).getVisibility());
		// Hits counted after the first dialog; opening it again must not add any.
		int asked = server.hits("7.html");
		showTrackInfo(station);
		assertEquals(asked, server.hits("7.html"));
	}

	/** Picks "Track info" in the first track's context menu; returns the dialog's Shoutcast text. */
	private TextView showTrackInfo(Activity station) {
		// The handler receives this fake item directly, with no real menu; settle lets any status
		// request finish before the dialog is read.
		RoboMenuItem trackInfo = new RoboMenuItem(0);
		trackInfo.setGroupId(6);
		station.onContextItemSelected(trackInfo);
		host.settle();
		// The cast fails if the latest dialog is not an AppCompat AlertDialog.
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		return (TextView) dialog.findViewById(R.id.shoutcast_text);
	}

	/**
	 * Requires exactly one listed item, with this title and URI.
	 */
	private static void assertListed(Activity station, String title, String uri) {
		PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) station.findViewById(R.id.recycler)).getAdapter();
		assertEquals(1, adapter.getItemCount());
		AudioItem item = (AudioItem) adapter.getItem(0);
		assertEquals(title, item.title);
		assertEquals(uri, item.uri);
	}
}
