/*
 * Drives AudioService with start intents on the application, the way the app's controls would, and
 * checks playback state, the current track and the broadcast states. setUp makes three local URIs
 * playable with a length of 1000 and has the host create the service. It hands the service a
 * playlist whose tracks are titled A, B and C, and registers a local receiver that records every
 * EXTRA_STATE into states. send starts the service with an action and an optional track index,
 * then settles the host. finishTrack idles the main looper past a track's length so the
 * end-of-track path runs. Within each test, every step starts from the state the previous step
 * left.
 */
package com.mivorio.dev641680.app723642;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Order matters: the playlist titles these A, B and C, so index 0 is A, 1 is B and 2 is C.
	 */
	private static final String[] URIS = {"http://localhost:8000/a.mp3", "http://localhost:8000/b.mp3",
			"http://localhost:8000/c.mp3"};
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * States broadcast with BROADCAST_STATE_CHANGED, in the order they arrive; the first test
	 * compares the whole list.
	 */
	private final List<String> states = new ArrayList<String>();
	private AndroidHost host;
	private AudioService service;
	private Playlist playlist;

	@Before
	public void setUp() {
		for (String uri : URIS) {
			AndroidHost.playable(uri, 1000);
		}
		host = new AndroidHost();
		service = host.service(AudioService.class);
		playlist = new Playlist.PlaylistBuilder("tracks", "tracks")
				.addTracks(URIS, new String[]{"A", "B", "C"}, new String[]{"", "", ""}, new String[]{"url", "url", "url"})
				.build();
		service.setPlaylist(playlist);
		IntentFilter filter = new IntentFilter(AudioService.BROADCAST_STATE_CHANGED);
		// An intent matches a filter only if each of its categories is in the filter, so the
		// filter must list the category the broadcasts carry.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				states.add(intent.getStringExtra(AudioService.EXTRA_STATE));
			}
		}, filter);
	}

	@Test
	public void playsPausesResumesSkipsAndStops() {
		// Index 1 picks B, and the two broadcasts on the way are exactly Preparing then Playing.
		send(AudioService.ACTION_PLAY, 1);
		assertPlaying("B");
		assertEquals("[Preparing, Playing]", states.toString());

		// With -1 no index is sent; NEXT goes from B to C, and the two PREVIOUS calls step back
		// through B to A.
		send(AudioService.ACTION_NEXT, -1);
		assertPlaying("C");
		send(AudioService.ACTION_PREVIOUS, -1);
		send(AudioService.ACTION_PREVIOUS, -1);
		assertPlaying("A");

		// Pause must show both in the service and in the playlist's playbackState, so the two are
		// kept in step; PLAY without an index then resumes A.
		send(AudioService.ACTION_PAUSE, -1);
		assertTrue(service.isPaused());
		assertEquals(AudioService.PlaybackState.Paused, playlist.playbackState);
		send(AudioService.ACTION_PLAY, -1);
		assertPlaying("A");

		send(AudioService.ACTION_STOP, -1);
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertEquals(-1, service.getPosition());
		assertEquals("Stopped", states.get(states.size() - 1));
	}

	@Test
	public void repeatAndShuffleDecideWhatPlaysNext() {
		// With ONE_TRACK, finishing A starts A again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(AudioService.ACTION_PLAY, 0);
		finishTrack();
		assertPlaying("A");

		// With ALL_TRACKS, C (index 2) wraps around to A when it ends.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(AudioService.ACTION_PLAY, 2);
		finishTrack();
		assertPlaying("A");

		// A is still current here; with repeat off and auto-play off, its end stops playback,
		// while with auto-play on, the end of A moves on to B.
		service.setRepeatMode(Playlist.RepeatMode.OFF);
		finishTrack();
		assertTrue("without repeat or auto-play a finished track ends playback", service.isStopped());
		service.setAutoPlay(true);
		send(AudioService.ACTION_PLAY, 0);
		finishTrack();
		assertPlaying("B");

		// Shuffle is set on the playlist's field directly; in each of ten NEXT calls the title
		// must change, so shuffle never picks the track already playing.
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		for (int i = 0; i < 10; i++) {
			String before = service.getCurrentItem().title;
			send(AudioService.ACTION_NEXT, -1);
			assertNotEquals(before, service.getCurrentItem().title);
		}
	}

	/**
	 * -1 means the intent carries no EXTRA_TRACK_INDEX; settle lets the started work finish before
	 * any assertion.
	 */
	private void send(String action, int trackIndex) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (trackIndex != -1) {
			intent.putExtra(AudioService.EXTRA_TRACK_INDEX, trackIndex);
		}
		app.startService(intent);
		host.settle();
	}

	/**
	 * 1100 ms goes past the 1000 given to playable in setUp, so the current track ends.
	 */
	private void finishTrack() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		host.settle();
	}

	private void assertPlaying(String title) {
		assertTrue(service.isPlaying());
		assertEquals(title, service.getCurrentItem().title);
		assertEquals(title, service.getNowPlayingText());
		// The service and the playlist must agree on the current item, not only on its title.
		assertEquals(service.getCurrentItem(), playlist.getCurrentItem());
	}
}
