package com.mivorio.dev641680.app723642;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

@RunWith(ParameterizedRobolectricTestRunner.class)
public class StationsFromRadio202857Test {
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

	private final String station, title;

	public StationsFromRadio202857Test(String station, String title) {
		this.station = station;
		this.title = title;
	}

	@Test
	public void opensListsPlaysAndShowsTrackInfo() throws Exception {
		StationCheck.opensListsPlaysAndShowsTrackInfo(station, title);
	}

	/** Taps on the repeat indicator cycle one track, all tracks, off; taps on shuffle turn it on and off. */
	@Test
	public void repeatAndShuffleIndicatorsCycleThroughTheirModes() throws Exception {
		String name = station.toLowerCase();
		try (TestStationServer server = new TestStationServer().playlist(name + ".pls", name)) {
			AndroidHost.playable(TestStationServer.BASE + name, 60000);
			AndroidHost host = new AndroidHost();
			Activity screen = host.openFromLauncher(title);
			host.settle();
			Playlist playing = host.service(AudioService.class).getPlaylist();
			View repeat = screen.findViewById(R.id.indicator_repeat);
			View shuffle = screen.findViewById(R.id.indicator_shuffle);
			List<Object> modes = new ArrayList<Object>();
			for (int i = 0; i < 3; i++) {
				repeat.performClick();
				modes.add(playing.repeatMode);
			}
			for (int i = 0; i < 2; i++) {
				shuffle.performClick();
				modes.add(playing.shuffleMode);
			}
			assertEquals(Arrays.<Object>asList(Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS,
					Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL), modes);
		}
	}
}
