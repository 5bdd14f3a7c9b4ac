/*
 * Runs StationCheck's two checks for another six stations. The runner creates an instance for each
 * class name and launcher title pair.
 */
package com.mivorio.dev641680.app723642;


import java.util.Arrays;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsFromRadio230634Test {
	/**
	 * {0} labels each run with its station class name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() {
		return Arrays.asList(new Object[][]{{"Radio230634", "Radio 230634"}, {"Radio238092", "Radio 238092"},
				{"Radio240460", "Radio 240460"}, {"Radio243352", "Radio 243352"}, {"Radio243444", "Radio 243444"},
				{"Radio259603", "Radio 259603"}});
	}

	/**
	 * Set through the constructor, once for each row.
	 */
	private final String station, title;

	public StationsFromRadio230634Test(String station, String title) {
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
