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
public class StationsFromRadio265097Test {
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> stations() {
		return Arrays.asList(new Object[][]{
				{"Radio265097", "Radio 265097"},
				{"Shoutcastradio_1584876864_8b51742462", "Shoutcast radio 1584876864"},
				{"Shoutcastradio_1587280782_913ca96494", "Shoutcast radio 1587280782"},
				{"Shoutcastradio_1587930104_6c7f7eca94", "Shoutcast radio 1587930104"},
				{"Shoutcastradio_1587981912_9767f96438", "Shoutcast radio 1587981912"}});
	}

	private final String station, title;

	public StationsFromRadio265097Test(String station, String title) {
		this.station = station;
		this.title = title;
	}

	@Test
	public void opensListsPlaysAndShowsTrackInfo() throws Exception {
		StationCheck.opensListsPlaysAndShowsTrackInfo(station, title);
	}

	/** Each tap on an indicator moves on from the current mode, so every mode can be reached. */
	@Test
	public void repeatAndShuffleIndicatorsReachEveryMode() throws Exception {
		String name = station.toLowerCase();
		try (TestStationServer server = new TestStationServer().playlist(name + ".pls", name)) {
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
