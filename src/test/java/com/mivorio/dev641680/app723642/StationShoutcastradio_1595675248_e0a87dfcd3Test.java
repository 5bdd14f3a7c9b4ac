package com.mivorio.dev641680.app723642;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class StationShoutcastradio_1595675248_e0a87dfcd3Test {
	/**
	 * Shoutcastradio_1595675248_e0a87dfcd3's stream listener keeps a stream that has no status page
	 * in the field its screen reads, so the stream is not asked again.
	 */
	@Test
	public void aStreamWithoutStatusPageIsNotAskedAgain() throws Exception {
		String name = "shoutcastradio_1595675248_e0a87dfcd3";
		// The status page answers 404, so the stream has no Shoutcast status to show.
		try (TestStationServer server = new TestStationServer().playlist(name + ".pls", name).answer("7.html", 404, "")) {
			AndroidHost host = new AndroidHost();
			Activity station = host.openFromLauncher("Shoutcast radio 1595675248");
			host.settle();
			RoboMenuItem trackInfo = new RoboMenuItem(0);
			trackInfo.setGroupId(6);
			station.onContextItemSelected(trackInfo);
			host.settle();
			// The first request for track info asks for the status page once.
			assertEquals(1, server.hits("7.html"));
			station.onContextItemSelected(trackInfo);
			host.settle();
			// Still one hit: the missing page is remembered rather than requested again.
			assertEquals(1, server.hits("7.html"));
		}
	}
}
