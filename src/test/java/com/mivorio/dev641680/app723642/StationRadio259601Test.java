/*
 * Runs both shared StationCheck checks for Radio259601, whose launcher entry is titled Radio
 * 259601.
 */
package com.mivorio.dev641680.app723642;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StationRadio259601Test {
	@Test
	public void opensListsPlaysAndShowsTrackInfo() throws Exception {
		StationCheck.opensListsPlaysAndShowsTrackInfo("Radio259601", "Radio 259601");
	}

	@Test
	public void indicatorsCycleThroughTheirModes() throws Exception {
		StationCheck.indicatorsCycleThroughTheirModes("Radio259601", "Radio 259601");
	}
}
