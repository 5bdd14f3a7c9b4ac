package com.mivorio.dev641680.app723642;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The stations of part 3a, each opened from the launcher and checked by StationCheck. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsPart3aTest {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() {
		return Arrays.asList(new Object[][]{
				{"Radio264178", "Radio 264178"},
				{"Radio264182", "Radio 264182"},
				{"Radio264171", "Radio 264171"},
				{"Radio265096", "Radio 265096"},
				{"Radio264179", "Radio 264179"},
				{"Radio264169", "Radio 264169"}});
	}

	private final String station, title;

	public StationsPart3aTest(String station, String title) {
		this.station = station;
		this.title = title;
	}

	@Test
	public void opensListsPlaysAndShowsTrackInfo() throws Exception {
		StationCheck.opensListsPlaysAndShowsTrackInfo(station, title);
	}
}
