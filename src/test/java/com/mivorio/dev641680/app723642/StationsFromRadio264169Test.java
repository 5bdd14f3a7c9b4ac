/*
 * Runs StationCheck's two checks for six stations, one instance for each class name and launcher
 * title pair. A third test opens the station from the launcher and idles the main looper. It then
 * drains the application's recorded service starts, looking for one that starts AudioCacheLoader
 * and names the station's cache file.
 */
package com.mivorio.dev641680.app723642;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

/** Stations Radio264169 to Radio265096, each opened from the launcher and checked by StationCheck. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsFromRadio264169Test {
	/**
	 * {0} names each run after the station class.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() {
		return Arrays.asList(new Object[][]{
				{"Radio264169", "Radio 264169"},
				{"Radio264171", "Radio 264171"},
				{"Radio264178", "Radio 264178"},
				{"Radio264179", "Radio 264179"},
				{"Radio264182", "Radio 264182"},
				{"Radio265096", "Radio 265096"}});
	}

	private final String station, title;

	public StationsFromRadio264169Test(String station, String title) {
		this.station = station;
		this.title = title;
	}

	@Test
	public void opensListsPlaysAndShowsTrackInfo() throws Exception {
		StationCheck.opensListsPlaysAndShowsTrackInfo(station, title);
	}

	/** The screens left their cache connection unbound; bound, it merges the station's own cache file. */
	@Test
	public void bindsTheCacheServiceWhichMergesTheStationsCacheFile() throws Exception {
		// Idling the main looper runs the work the screen posts when it opens, so its service
		// starts have been recorded when they are read below.
		new AndroidHost().openFromLauncher(title);
		shadowOf(Looper.getMainLooper()).idle();
		boolean merged = false;
		// getNextStartedService removes and returns the next recorded start, and returns null when
		// none are left, so the loop looks at every start; with |=, one match is enough. For
		// Radio264169, the file name must be Radio264169_cache.dat.
		for (Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService(); intent != null;
				intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) {
			merged |= intent.getComponent().getClassName().equals(AudioCacheLoader.class.getName())
					&& (station + "_cache.dat").equals(intent.getStringExtra("com.mivorio.dev641680.app723642.extra.FILENAME"));
		}
		assertTrue(merged);
	}

	@Test
	public void indicatorsCycleThroughTheirModes() throws Exception {
		StationCheck.indicatorsCycleThroughTheirModes(station, title);
	}
}
