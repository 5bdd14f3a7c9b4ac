/*
 * Runs two station checks from StationCheck against each of five stations under Robolectric. Each
 * row of stations() gives a station identifier and the title expected for it. The runner builds
 * one test instance per row and runs both test methods on it, so a new row adds two runs.
 */
package com.mivorio.dev641680.app723642;



import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsFromRadio265097Test {
	/**
	 * The name pattern "{0}" names each run after the row's first value, so a failing run shows
	 * its station identifier.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() {
		return Arrays.asList(new Object[][]{
				{"Radio265097", "Radio 265097"},
				{"Shoutcastradio_1584876864_8b51742462", "Shoutcast radio 1584876864"},
				{"Shoutcastradio_1587280782_913ca96494", "Shoutcast radio 1587280782"},
				{"Shoutcastradio_1587930104_6c7f7eca94", "Shoutcast radio 1587930104"},
				{"Shoutcastradio_1587981912_9767f96438", "Shoutcast radio 1587981912"}});
	}

	private final String station, title;

	/**
	 * The runner passes each row's two values in order, so the identifier must come first in a row
	 * and the title second.
	 */
	public StationsFromRadio265097Test(String station, String title) {
		this.station = station;
		this.title = title;
	}

	@Test
	public void opensListsPlaysAndShowsTrackInfo() throws Exception {
		StationCheck.opensListsPlaysAndShowsTrackInfo(station, title);
	}

	@Test
	public void indicatorsCycleThroughTheirModes() throws Exception {
		StationCheck.indicatorsCycleThroughTheirModes(station, title);
	}
}
