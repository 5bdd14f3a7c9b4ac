/*
 * Runs both StationCheck checks for a further six stations. Each pair is a class name and a
 * launcher title, and the runner builds one test instance for each pair.
 */
package com.mivorio.dev641680.app723642;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsFromRadio203536Test {
	/**
	 * Each run is named after its station class, the first value of a pair.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() {
		return Arrays.asList(new Object[][]{{"Radio203536", "Radio 203536"}, {"Radio203734", "Radio 203734"},
				{"Radio203835", "Radio 203835"}, {"Radio205138", "Radio 205138"}, {"Radio223511", "Radio 223511"},
				{"Radio228634", "Radio 228634"}});
	}

	/**
	 * One station's values, set through the constructor.
	 */
	private final String station, title;

	public StationsFromRadio203536Test(String station, String title) {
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
