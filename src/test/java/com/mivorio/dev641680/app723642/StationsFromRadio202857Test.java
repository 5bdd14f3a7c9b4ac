/*
 * Runs both StationCheck checks for six stations. Each row pairs a station class name with its
 * launcher title, and the runner creates one instance per row.
 */
package com.mivorio.dev641680.app723642;



import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsFromRadio202857Test {
	/**
	 * {0} names each run after the station class, so a failure shows which station failed.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() {
		return Arrays.asList(new Object[][]{
				{"Radio202857", "Radio 202857"},
				{"Radio202863", "Radio 202863"},
				{"Radio202872", "Radio 202872"},
				{"Radio203348", "Radio 203348"},
				{"Radio203355", "Radio 203355"},
				{"Radio203362", "Radio 203362"}});
	}

	/**
	 * Set from one parameter row by the runner's constructor call.
	 */
	private final String station, title;

	public StationsFromRadio202857Test(String station, String title) {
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
