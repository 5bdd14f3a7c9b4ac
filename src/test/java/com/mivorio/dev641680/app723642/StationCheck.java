package com.mivorio.dev641680.app723642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/**
 * The one check that every station screen passes: opened from the launcher, it lists the tracks of
 * its own arrays, expanded and saved by its own PlaylistManager; a tapped track plays through
 * AudioService; and its track info shows the stream's Shoutcast status.
 */
final class StationCheck {
	private StationCheck() {
	}

	/**
	 * The station's arrays must name one stream playlist, http://localhost:8000/NAME.pls, where
	 * NAME is the station's class name in lower case.
	 */
	static void opensListsPlaysAndShowsTrackInfo(String stationClass, String launcherTitle) throws Exception {
		String name = stationClass.toLowerCase();
		// For Radio259601 the stream is BASE + "radio259601", the one entry the .pls names.
		String stream = TestStationServer.BASE + name;
		try (TestStationServer server = new TestStationServer().playlist(name + ".pls", name)
				.answer("7.html", 200, "<html><body>4,1,6,32,3,128,Evening show</body></html>")) {
			AndroidHost.playable(stream, 60000);
			AndroidHost host = new AndroidHost();
			Activity station = host.openFromLauncher(launcherTitle);
			host.settle();

			Resources res = station.getResources();
			String[] titles = res.getStringArray(res.getIdentifier(stationClass + "_track_titles", "array", station.getPackageName()));
			RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
			PlaylistAdapter adapter = (PlaylistAdapter) list.getAdapter();
			// The single stream playlist becomes one track, with the stream URL as its uri.
			assertEquals(1, adapter.getItemCount());
			assertEquals(titles[0], ((AudioItem) adapter.getItem(0)).title);
			assertEquals(stream, ((AudioItem) adapter.getItem(0)).uri);
			// The playlist is fetched exactly once while the screen opens.
			assertEquals(1, server.hits(name + ".pls"));
			assertTrue(new File(station.getFilesDir(), stationClass + "_playlist.json").isFile());

			// Without measure and layout the RecyclerView has bound no view holders, and the
			// lookup below returns null.
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			list.findViewHolderForAdapterPosition(0).itemView.performClick();
			host.settle();
			AudioService service = host.service(AudioService.class);
			assertTrue(service.isPlaying());
			assertEquals(stream, service.getCurrentItem().uri);

			RoboMenuItem trackInfo = new RoboMenuItem(0);
			trackInfo.setGroupId(6);
			station.onContextItemSelected(trackInfo);
			host.settle();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertTrue(((TextView) dialog.findViewById(R.id.shoutcast_text)).getText().toString()
					.startsWith("The station is on the air\nListeners: 4 (3 unique)"));
		}
	}

	/**
	 * With the station's first track playing, taps on the repeat indicator cycle one track, all
	 * tracks, off, and taps on shuffle turn it on and off; each tap sets the service's playlist and
	 * says so in a toast.
	 */
	static void indicatorsCycleThroughTheirModes(String stationClass, String launcherTitle) throws Exception {
		String name = stationClass.toLowerCase();
		try (TestStationServer server = new TestStationServer().playlist(name + ".pls", name)) {
			AndroidHost.playable(TestStationServer.BASE + name, 60000);
			AndroidHost host = new AndroidHost();
			Activity station = host.openFromLauncher(launcherTitle);
			host.settle();
			RecyclerView list = (RecyclerView) station.findViewById(R.id.recycler);
			list.measure(0, 0);
			list.layout(0, 0, 480, 800);
			list.findViewHolderForAdapterPosition(0).itemView.performClick();
			host.settle();
			AudioService service = host.service(AudioService.class);

			// The first tap gives ONE_TRACK, so the cycle starts from OFF and returns to it after
			// three taps.
			Playlist.RepeatMode[] repeatModes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
			int[] repeatToasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
			for (int i = 0; i < repeatModes.length; i++) {
				station.findViewById(R.id.indicator_repeat).performClick();
				assertEquals(repeatModes[i], service.getPlaylist().repeatMode);
				assertEquals(station.getString(repeatToasts[i]), ShadowToast.getTextOfLatestToast());
			}
			// Shuffle starts SEQUENTIAL, so it takes two taps to go on and back off.
			Playlist.ShuffleMode[] shuffleModes = {Playlist.ShuffleMode.SHUFFLE, Playlist.ShuffleMode.SEQUENTIAL};
			int[] shuffleToasts = {R.string.audio_shuffle_is_on, R.string.audio_shuffle_is_off};
			for (int i = 0; i < shuffleModes.length; i++) {
				station.findViewById(R.id.indicator_shuffle).performClick();
				assertEquals(shuffleModes[i], service.getPlaylist().shuffleMode);
				// The service's own shuffle mode must follow its playlist's.
				assertEquals(shuffleModes[i], service.getShuffleMode());
				assertEquals(station.getString(shuffleToasts[i]), ShadowToast.getTextOfLatestToast());
			}
		}
	}
}
