package com.mivorio.dev641680.app723642;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsFromRadio230634Test {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() {
		return Arrays.asList(new Object[][]{{"Radio230634", "Radio 230634"}, {"Radio238092", "Radio 238092"},
				{"Radio240460", "Radio 240460"}, {"Radio243352", "Radio 243352"}, {"Radio243444", "Radio 243444"},
				{"Radio259603", "Radio 259603"}});
	}

	private final String station, title;

	public StationsFromRadio230634Test(String station, String title) {
		this.station = station;
		this.title = title;
	}

	@Test
	public void opensListsPlaysAndShowsTrackInfo() throws Exception {
		StationCheck.opensListsPlaysAndShowsTrackInfo(station, title);
	}

	/** Tapped in turn, the repeat indicator reaches each repeat mode and shuffle turns off again. */
	@Test
	public void indicatorsCycleRepeatAndToggleShuffle() throws Exception {
		String name = station.toLowerCase();
		try (TestStationServer server = new TestStationServer().playlist(name + ".pls", name)) {
			AndroidHost.playable(TestStationServer.BASE + name, 60000);
			AndroidHost host = new AndroidHost();
			Activity screen = host.openFromLauncher(title);
			host.settle();
			Playlist playlist = host.service(AudioService.class).getPlaylist();
			View repeat = screen.findViewById(R.id.indicator_repeat);
			for (Playlist.RepeatMode mode : new Playlist.RepeatMode[]{Playlist.RepeatMode.ONE_TRACK,
					Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF}) {
				repeat.performClick();
				assertEquals(mode, playlist.repeatMode);
			}
			View shuffle = screen.findViewById(R.id.indicator_shuffle);
			shuffle.performClick();
			assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
			shuffle.performClick();
			assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
		}
	}
}
