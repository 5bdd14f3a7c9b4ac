/*
 * Plays one playlist through a single MediaPlayer, driven by start intents in onStartCommand and
 * by bound screens through a ServiceBinder. A PLAY request for another playlist records that
 * playlist and track as pending and fires the request's load intent. The loaded playlist comes
 * back through the static onPlaylistLoaded, which reaches the service via runningService. play
 * prepares the player asynchronously, and the player and audio-focus callbacks move the state on.
 * Each state change goes through setState, which mirrors it into the playlist, broadcasts it, and
 * rebuilds or removes the foreground notification.
 */
package com.mivorio.dev641680.app723642;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays the tracks of one playlist at a time for every station: started with the PLAY, PAUSE,
 * STOP, NEXT and PREVIOUS actions, bound by the station screens through a ServiceBinder. Each
 * change goes out as a local broadcast, and while a track is on, a notification carries the
 * actions and leads back to the station that owns the playlist.
 */
public class AudioService extends Service implements AudioFocusListener, MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String PREFIX = "com.mivorio.dev641680.app723642.";
	static final String ACTION_START = PREFIX + "audio.action.START";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_NEXT = PREFIX + "audio.action.NEXT";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	private static final String CHANNEL_ID = "audio_playback";
	private static final int NOTIFICATION_ID = 1;

	/** The running instance, for the PlaylistManagers' static calls. */
	private static AudioService runningService;

	/** The kind of player of the screen that started or last handed over a playlist. */
	public int playerType;
	/**
	 * The playlist is held by reference: setState and setRepeatMode write into the same object
	 * that setPlaylist was given.
	 */
	private Playlist playlist;
	private MediaPlayer player;
	private PlaybackState state = PlaybackState.Stopped;
	private AudioItem currentItem;
	/**
	 * Set by bound screens through setAutoPlay; read only in onCompletion.
	 */
	private boolean autoPlay;
	/**
	 * Set only when a focus loss paused playback, so regaining focus resumes only a pause the
	 * service made itself.
	 */
	private boolean resumeOnFocusGain;
	/**
	 * The id of a playlist that a PLAY request waits for, or null when none waits;
	 * pendingTrackIndex holds its track, where -1 means the current one.
	 */
	private String pendingPlaylistId;
	private int pendingTrackIndex = -1;
	private String nowPlayingText;
	private AudioFocusHelper focusHelper;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * A PlaylistManager loaded a playlist. The service takes it when it waits for that playlist
	 * (a PLAY request for a playlist it did not hold) or holds none yet. Called on any thread.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		runOnService(new Runnable() {
			@Override
			public void run() {
				AudioService service = runningService;
				if (service == null || loaded == null) {
					return;
				}
				// A waiting PLAY for this id takes the playlist and starts its track. Any other
				// loaded playlist is kept only when the service holds none, so a load never
				// replaces the playlist in use.
				if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
					service.pendingPlaylistId = null;
					service.setPlaylist(loaded);
					service.play(service.trackOrCurrent(service.pendingTrackIndex));
				} else if (service.playlist == null) {
					service.setPlaylist(loaded);
				}
			}
		});
	}

	/**
	 * A PlaylistManager expanded a playlist into the given one. If the service holds that
	 * playlist, it takes the expanded one with its added tracks.
	 */
	public static void onPlaylistExpanded(final Playlist expanded) {
		runOnService(new Runnable() {
			@Override
			public void run() {
				AudioService service = runningService;
				if (service != null && expanded != null && expanded.isSamePlaylist(service.playlist)) {
					service.setPlaylist(expanded);
				}
			}
		});
	}

	/**
	 * Runs the work on the main thread, where onStartCommand also runs: at once when already
	 * there, otherwise posted to the main looper.
	 */
	private static void runOnService(Runnable work) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			work.run();
		} else {
			new Handler(Looper.getMainLooper()).post(work);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		runningService = this;
		broadcastManager = LocalBroadcastManager.getInstance(this);
		focusHelper = new AudioFocusHelper(this, this);
		// Notification channels exist from Android 8.0 on; updateNotification names this channel,
		// and NotificationCompat ignores the id on older versions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW);
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		// Clears the static reference only if it still points here, so a newer instance set by its
		// own onCreate is kept.
		if (runningService == this) {
			runningService = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent matches no action and changes nothing.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Keeps the previous player type when the request carries none.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			handlePlay(intent);
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			stopPlayback();
		} else if (ACTION_NEXT.equals(action)) {
			// NEXT and PREVIOUS play only when next or previous reports a move; that call sets the
			// playlist's current index, which play then starts.
			if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		// START_NOT_STICKY: if the process is killed, the service is not restarted until another
		// start request arrives.
		return START_NOT_STICKY;
	}

	private void handlePlay(Intent intent) {
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		// A request without a playlist id always works on the held playlist.
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			// Not the playlist held now: it is loaded first, and onPlaylistLoaded plays the track.
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Without a load intent the request is dropped: nothing plays and no error is sent.
			if (loadIntent != null) {
				pendingPlaylistId = playlistId;
				pendingTrackIndex = index;
				setNowPlayingText(intent.getStringExtra(EXTRA_TITLE));
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// Clearing the pending id keeps a later load of that playlist from starting
					// playback.
					pendingPlaylistId = null;
					sendError(getString(R.string.error_no_playlist));
				}
			}
			return;
		}
		// A paused player resumes in place when the request names no track or names the current
		// one; any other track plays from its start.
		if (state == PlaybackState.Paused && (index == -1 || playlist.isCurrentIndex(index))) {
			resume();
		} else {
			play(trackOrCurrent(index));
		}
	}

	/** The given track, or without one (-1) the playlist's current track, the first if none. */
	private int trackOrCurrent(int index) {
		// With index 5 this gives 5. With -1 it gives the playlist's current index, or 0 when that
		// is -1. With no playlist it gives -1, which play reports as an error.
		return index != -1 ? index : playlist != null ? Math.max(playlist.getCurrentIndex(), 0) : -1;
	}

	private void play(int index) {
		AudioItem item = playlist != null ? playlist.getItem(index) : null;
		if (item == null) {
			sendError(getString(R.string.error_could_not_get_selected_item));
			return;
		}
		// The old player is released before a new one is made, so only one MediaPlayer exists at a
		// time.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				// Assets sit under the playlist's folder: folder rock and uri a.mp3 open
				// rock/a.mp3; without a folder, the uri is the asset name.
				String name = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + item.uri : item.uri;
				AssetFileDescriptor fd = getAssets().openFd(name);
				player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
				// The setDataSource contract lets the caller close the descriptor as soon as the
				// call returns.
				fd.close();
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException | RuntimeException e) {
			// A source that cannot be set ends playback and reports the track by its title, or by
			// its uri when it has no title.
			stopPlayback();
			sendError(getString(R.string.error_unable_to_play, item.title != null ? item.title : item.uri));
			return;
		}
		focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
		broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED).addCategory(Intent.CATEGORY_DEFAULT));
		setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
		// The state stays Preparing until prepareAsync finishes and onPrepared starts the track.
		setState(PlaybackState.Preparing);
		player.prepareAsync();
	}

	private void resume() {
		if (player != null && state == PlaybackState.Paused) {
			focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN);
			player.start();
			setState(PlaybackState.Playing);
		}
	}

	private void pause() {
		if (player != null && state == PlaybackState.Playing) {
			player.pause();
			setState(PlaybackState.Paused);
			// Sends the position where playback paused, so screens can show it.
			broadcastManager.sendBroadcast(new Intent(BROADCAST_POSITION_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
					.putExtra(EXTRA_SEEK_POSITION, getPosition()));
		}
	}

	/** Stops playing and lets go of the player; the playlist stays. */
	public void stopPlayback() {
		releasePlayer();
		currentItem = null;
		// Focus is given up only on a full stop; pause keeps it, so a focus change can still
		// resume playback.
		focusHelper.abandonFocus();
		setState(PlaybackState.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			// After release the field is nulled, so getPosition returns -1 and resume and pause do
			// nothing until play makes a new player.
			player.reset();
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlaybackState.Playing);
	}

	/**
	 * A finished track is followed by the next one under a repeat mode, or with auto-play on up
	 * to the end of the list; otherwise playback stops.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// With repeat OFF and auto-play off, a finished track just stops; with either on, playback
		// goes on as long as next reports a move.
		boolean goOn = playlist != null && (autoPlay || playlist.repeatMode != Playlist.RepeatMode.OFF);
		if (goOn && playlist.next(Playlist.AdvanceReason.COMPLETED)) {
			play(playlist.getCurrentIndex());
		} else {
			stopPlayback();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		AudioItem item = currentItem;
		stopPlayback();
		sendError(getString(R.string.error_unable_to_play, item != null ? item.title : ""));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	@Override
	public void onFocusGained() {
		if (player != null) {
			// Restores full volume after onFocusLost ducked it.
			player.setVolume(1.0f, 1.0f);
		}
		if (resumeOnFocusGain) {
			resumeOnFocusGain = false;
			resume();
		}
	}

	@Override
	public void onFocusLost(boolean canDuck) {
		if (player == null) {
			return;
		}
		if (canDuck) {
			// A loss that allows ducking lowers the volume to 20% instead of pausing; a full loss
			// pauses only a playing track.
			player.setVolume(0.2f, 0.2f);
		} else if (state == PlaybackState.Playing) {
			resumeOnFocusGain = true;
			pause();
		}
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			// Mirrors the state into the held playlist, as setPlaylist does when it takes one
			// over.
			playlist.playbackState = newState;
		}
		broadcastManager.sendBroadcast(new Intent(BROADCAST_STATE_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_STATE, newState.name()).putExtra(EXTRA_PLAYER_TYPE, playerType));
		// Each state change rebuilds the notification, so its buttons follow the state.
		updateNotification();
	}

	private void setNowPlayingText(String text) {
		nowPlayingText = text;
		broadcastManager.sendBroadcast(new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_NOW_PLAYING_TEXT, text));
	}

	private void sendError(String message) {
		broadcastManager.sendBroadcast(new Intent(BROADCAST_ERROR).addCategory(Intent.CATEGORY_DEFAULT)
				.putExtra(EXTRA_ERROR_MESSAGE, message));
	}

	private void updateNotification() {
		if (state == PlaybackState.Stopped) {
			// Stopped leaves the foreground and removes the notification.
			stopForeground(true);
			return;
		}
		// Only a paused notification can be swiped away; the middle action is Play while paused
		// and Pause otherwise.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_play_arrow_black_24dp)
				.setContentTitle(getNowPlayingText())
				.setOngoing(state != PlaybackState.Paused)
				.addAction(R.drawable.ic_skip_previous_black_24dp, getString(R.string.audio_previous), actionIntent(ACTION_PREVIOUS));
		if (state == PlaybackState.Paused) {
			builder.addAction(R.drawable.ic_play_arrow_black_24dp, getString(R.string.audio_play), actionIntent(ACTION_PLAY));
		} else {
			builder.addAction(R.drawable.ic_pause_black_24dp, getString(R.string.audio_pause), actionIntent(ACTION_PAUSE));
		}
		builder.addAction(R.drawable.ic_stop_black_24dp, getString(R.string.audio_stop), actionIntent(ACTION_STOP))
				.addAction(R.drawable.ic_skip_next_black_24dp, getString(R.string.audio_next), actionIntent(ACTION_NEXT));
		if (playlist != null && playlist.ownerClassName != null) {
			// CLEAR_TOP with SINGLE_TOP brings back a running instance of the owning screen
			// instead of stacking a new one; the extra tells that screen it was opened from the
			// notification.
			Intent owner = new Intent().setClassName(this, playlist.ownerClassName)
					.putExtra("fromNotification", true)
					.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			builder.setContentIntent(PendingIntent.getActivity(this, 0, owner, immutable()));
		}
		startForeground(NOTIFICATION_ID, builder.build());
	}

	private PendingIntent actionIntent(String action) {
		// The action's hash serves as the request code, giving each action its own PendingIntent.
		return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, AudioService.class), immutable());
	}

	private static int immutable() {
		// FLAG_IMMUTABLE exists from Android 6.0 (API 23) on and is left out below that.
		return PendingIntent.FLAG_UPDATE_CURRENT
				| (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Takes over a playlist; the playlist shows the service's playback state from then on. */
	public void setPlaylist(Playlist newPlaylist) {
		playlist = newPlaylist;
		// A null playlist is stored as is; a new playlist starts out showing the current state.
		if (newPlaylist != null) {
			newPlaylist.playbackState = state;
		}
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the current track comes over the network rather than from the app's assets. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset();
	}

	public boolean hasTrack() {
		return currentItem != null;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The position in the current track in milliseconds, or -1 when no track is playing or paused. */
	public int getPosition() {
		// Only a Playing or Paused player has a position; while Preparing this is -1 as well.
		return player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)
				? player.getCurrentPosition() : -1;
	}

	public String getNowPlayingText() {
		// Falls back to the no_track text when no text was set or the text is empty.
		return nowPlayingText != null && nowPlayingText.length() > 0 ? nowPlayingText : getString(R.string.no_track);
	}

	/** With auto-play on, a finished track is followed by the next one even when repeat is off. */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		// Without a playlist the mode is dropped, not kept for the next playlist.
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/**
	 * These getters give bound screens the action strings for building control intents to this
	 * service.
	 */
	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}
}
