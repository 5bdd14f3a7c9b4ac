package com.mivorio.dev641680.app723642;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsFromRadio203364Test {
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

	private final String station, title;

	public StationsFromRadio203364Test(String station, String title) {
		this.station = station;
		this.title = title;
	}

	@Test
	public void opensListsPlaysAndShowsTrackInfo() throws Exception {
		StationCheck.opensListsPlaysAndShowsTrackInfo(station, title);
	}

	/** Two taps on the repeat indicator reach ALL_TRACKS; two on the shuffle indicator turn shuffle off again. */
	@Test
	public void indicatorsReachEveryMode() throws Exception {
		String name = station.toLowerCase();
		try (TestStationServer server = new TestStationServer().playlist(name + ".pls", name)) {
			AndroidHost.playable(TestStationServer.BASE + name, 60000);
			AndroidHost host = new AndroidHost();
			Activity screen = host.openFromLauncher(title);
			host.settle();
			AudioService service = host.service(AudioService.class);
			View repeat = screen.findViewById(R.id.indicator_repeat);
			repeat.performClick();
			repeat.performClick();
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getPlaylist().repeatMode);
			View shuffle = screen.findViewById(R.id.indicator_shuffle);
			shuffle.performClick();
			assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getPlaylist().shuffleMode);
			shuffle.performClick();
			assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getPlaylist().shuffleMode);
		}
	}
}
