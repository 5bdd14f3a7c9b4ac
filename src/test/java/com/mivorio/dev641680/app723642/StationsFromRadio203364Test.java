/*
 * Runs both StationCheck checks on six more stations. Each row gives the station's class name and
 * the title its launcher entry shows, and the parameterized runner makes a separate instance for
 * each row.
 */
package com.mivorio.dev641680.app723642;



import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsFromRadio203364Test {
	/**
	 * {0} puts the station class into each run's name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() {
		return Arrays.asList(new Object[][]{
				{"Radio203364", "Radio 203364"},
				{"Radio203424", "Radio 203424"},
				{"Radio203431", "Radio 203431"},
				{"Radio203434", "Radio 203434"},
				{"Radio203435", "Radio 203435"},
				{"Radio203535", "Radio 203535"},
		});
	}

	/**
	 * Filled per row through the constructor.
	 */
	private final String station, title;

	public StationsFromRadio203364Test(String station, String title) {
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
