/*
 * Runs the same two StationCheck checks against five Shoutcast stations, with one test instance
 * per row under Robolectric. Each row pairs an identifier with the title the checks expect for it.
 * That title is "Shoutcast radio" followed by the identifier's middle part, without its last
 * underscore part. For example, "Shoutcastradio_1595674833_975ceb5225" expects "Shoutcast radio
 * 1595674833".
 */
package com.mivorio.dev641680.app723642;


import java.util.Arrays;
import java.util.List;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsFromShoutcastradio1595674833Test {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() {
		return Arrays.asList(new Object[][]{
				{"Shoutcastradio_1595674833_975ceb5225", "Shoutcast radio 1595674833"},
				{"Shoutcastradio_1595675248_e0a87dfcd3", "Shoutcast radio 1595675248"},
				{"Shoutcastradio_1619693960_81614c8987", "Shoutcast radio 1619693960"},
				{"Shoutcastradio_1619694772_f56093d443", "Shoutcast radio 1619694772"},
				{"Shoutcastradio_1619695388_bd571b56fc", "Shoutcast radio 1619695388"}});
	}

	private final String station, title;

	/**
	 * Each row fills station and then title, so a row's values must keep that order.
	 */
	public StationsFromShoutcastradio1595674833Test(String station, String title) {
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
