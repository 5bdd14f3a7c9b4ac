/*
 * Serves this station's .pls locally and makes its stream playable, opens the station from the
 * launcher, and expects AudioService to be playing the station's stream after settling.
 */
package com.mivorio.dev641680.app723642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationShoutcastradio_1587280782_913ca96494Test {
	/** A fresh start from the launcher plays the first track at once while the player is stopped. */
	@Test
	public void startsPlayingItsFirstTrackWhenOpened() throws Exception {
		// The lower-case class name names both the served playlist, name.pls, and the stream, BASE
		// + name.
		String name = "shoutcastradio_1587280782_913ca96494";
		try (TestStationServer server = new TestStationServer().playlist(name + ".pls", name)) {
			AndroidHost.playable(TestStationServer.BASE + name, 60000);
			AndroidHost host = new AndroidHost();
			host.openFromLauncher("Shoutcast radio 1587280782");
			host.settle();

			// No track is tapped, so playback must come from opening the screen alone.
			AudioService service = host.service(AudioService.class);
			assertTrue(service.isPlaying());
			assertEquals(TestStationServer.BASE + name, service.getCurrentItem().uri);
		}
	}
}
