package com.mivorio.dev641680.app723642;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsFromRadio203536Test {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() {
		return Arrays.asList(new Object[][]{{"Radio203536", "Radio 203536"}, {"Radio203734", "Radio 203734"},
				{"Radio203835", "Radio 203835"}, {"Radio205138", "Radio 205138"}, {"Radio223511", "Radio 223511"},
				{"Radio228634", "Radio 228634"}});
	}

	private final String station, title;

	public StationsFromRadio203536Test(String station, String title) {
		this.station = station;
		this.title = title;
	}

	@Test
	public void opensListsPlaysAndShowsTrackInfo() throws Exception {
		StationCheck.opensListsPlaysAndShowsTrackInfo(station, title);
	}

	/** Repeat cycles one track, all tracks, off; shuffle turns on and off again. */
	@Test
	public void repeatAndShuffleIndicatorsCycleThroughTheirModes() throws Exception {
		String name = station.toLowerCase();
		try (TestStationServer server = new TestStationServer().playlist(name + ".pls", name)) {
			AndroidHost host = new AndroidHost();
			Activity screen = host.openFromLauncher(title);
			host.settle();
			assertEquals("Repeating the current track", tap(screen, R.id.indicator_repeat));
			assertEquals("Repeating all tracks", tap(screen, R.id.indicator_repeat));
			assertEquals("Repeat is off", tap(screen, R.id.indicator_repeat));
			assertEquals("Shuffle is on", tap(screen, R.id.indicator_shuffle));
			assertEquals("Shuffle is off", tap(screen, R.id.indicator_shuffle));
		}
	}

	private static String tap(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return ShadowToast.getTextOfLatestToast();
	}
}
