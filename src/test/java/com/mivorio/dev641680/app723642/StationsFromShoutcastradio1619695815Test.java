package com.mivorio.dev641680.app723642;



import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsFromShoutcastradio1619695815Test {
	/**
	 * Each of the six rows becomes its own run of both tests, named by "{0}", the row's station
	 * id; keep ids distinct so reports tell the runs apart.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() {
		return Arrays.asList(new Object[][]{
				{"Shoutcastradio_1619695815_2b0ad1803b", "Shoutcast radio 1619695815"},
				{"Shoutcastradio_1619696277_1de8867a53", "Shoutcast radio 1619696277"},
				{"Shoutcastradio_1619697120_344d75bfb9", "Shoutcast radio 1619697120"},
				{"Shoutcastradio_1619718611_aea99b3318", "Shoutcast radio 1619718611"},
				{"Shoutcastradio_1619726277_66c5bce622", "Shoutcast radio 1619726277"},
				{"Shoutcastradio_1620106669_c91ddbec97", "Shoutcast radio 1620106669"}});
	}

	private final String station, title;

	/**
	 * The runner passes a row's values in order, so every row must list the station id before its
	 * title.
	 */
	public StationsFromShoutcastradio1619695815Test(String station, String title) {
		this.station = station;
		this.title = title;
	}

	@Test
	public void opensListsPlaysAndShowsTrackInfo() throws Exception {
		StationCheck.opensListsPlaysAndShowsTrackInfo(station, title);
	}

	/**
	 * While a track plays, taps on the repeat indicator cycle the playing list through one track,
	 * all tracks and off, and two taps on the shuffle indicator turn shuffle on and off again.
	 */
	@Test
	public void indicatorsCycleThroughTheirModes() throws Exception {
		StationCheck.indicatorsCycleThroughTheirModes(station, title);
	}
}
