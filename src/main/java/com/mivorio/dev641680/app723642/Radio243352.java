/*
 * Shows a radio playlist in a RecyclerView and drives two bound services: a playback service and
 * an audio cache service. On create, the activity either asks the playlist manager service to load
 * or expand a saved playlist, or builds the playlist at once from resource arrays. Manager results
 * arrive as local broadcasts; the receivers store the playlist, reconcile it with the playback
 * service and redraw the list. Playback state, position, now-playing text and errors also come
 * back as broadcasts and update the title, time, seek bar and play/pause buttons. Per-row context
 * menu actions lead to track info dialogs, permission-guarded ringtone setting, sharing and cache
 * operations. Service bindings and receivers are set up in onStart and released in onStop.
 */
package com.mivorio.dev641680.app723642;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Row taps and row context menus reach the activity through the two adapter listener interfaces.
 * The control bar buttons reach it through View.OnClickListener, which is registered in onCreate.
 */
public class Radio243352 extends MivorioActivity implements
    View.OnClickListener,PlaylistAdapter.ContextMenuListener,PlaylistAdapter.ItemClickListener {
    /**
     * Texts for track info dialog 2. showTrackInfoDialog fills them, saved state restores them,
     * and onPrepareDialog shows each section only when its text is non-empty.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;
    private int toolbarColor;
    /**
     * The lookup currently running for progress dialog 3. It is cancelled when that dialog is
     * cancelled and in onDestroy, and cleared by showTrackInfoDialog and resetTrackInfoState.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Item whose track info is being fetched. onPrepareDialog(3) reads it to pick the lookup kind,
     * and it is saved under "GettingTrackInfo" so a pending lookup survives recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Compared with a stream URL by isDifferentFromLastHtml. When they are equal, dialog 3 skips
     * the network lookup and shows empty Shoutcast info. The value is saved and restored under the
     * "LastBad7Html" key.
     */
    volatile String lastBadHtml;
    /**
     * Set in onCreate from Playlist.isExpandable over the track type and file arrays, or restored
     * from saved state. When true, onStop saves the playlist and onRestart refreshes ads.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh create not launched from a notification. The first autoplay attempt, in
     * refreshPlaylistView or the service connection, clears it so track 0 is started at most once.
     */
    private boolean shouldAutoPlay;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private String statusText;
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a refresh animation request made before the options menu
     * existed; onCreateOptionsMenu replays it. needRefreshAction decides whether the menu keeps
     * the refresh item at all.
     */
    private boolean startProgressWhenReady, needRefreshAction;
    private static boolean isFirstRun = true;
    private Playlist playlist;
    private CacheCallbacks playlistLoader;
    private SeekBar seekBar;
    private TextView titleView, timeView;
    private ImageButton playButton, pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means not yet resolved. onCreate fills it from AppInfo.getAppNameResId, and share actions
     * use it for the app-name text when no track text is available.
     */
    int fallbackTitle = -1;

    private static MivorioActivity.ThemeChecker navigationHelper = new MivorioActivity.ThemeChecker();

    /**
     * Both pending values carry a ringtone request across permission dialogs and the system
     * settings screen. The request code is 1 for ringtone, 2 for notification and 3 for alarm. -1
     * in either field means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private AudioService audioService;

    /**
     * Replaced in onStart by the value from PodcastPreferences.getPlayerMode.
     */
    private PlayerMode playerType = PlayerMode.STREAM;

    /**
     * A single Toast is reused by showToast, so a new message replaces the text of the one on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * Accent and blended colours start from this fixed value. applyToolbarColors replaces them in
     * onCreate and again when a toolbar swatch is ready.
     */
    private int accentColor = -536870913;
    private int blendedColor = -536870913;

    /**
     * serviceBound is set only in the connection callback. bindRequested is set as soon as
     * bindService is called, so onStart does not bind a second time while the first connection is
     * pending. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;

    /**
     * These flags decide which ringtone, notification, alarm and share entries onItemContextMenu
     * adds, and onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    private boolean titleBlinkOn = false;
    boolean showingTrackInfo;
    private int lastRotation = -1;
    /**
     * Each tick flips the time view between visible and invisible, so the elapsed time flashes
     * while playback is paused. The Paused broadcast starts it; Playing, Stopped and Preparing
     * stop it and force the view back to visible.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            final TextView view = timeView;
            if (view != null) {
                view.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Created on the main thread when the activity is constructed. Work from track info callbacks
     * is posted through it so dialogs are touched only on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Created and started when the cache service connects, and cancelled in onStop so it does not
     * outlive the binding.
     */
    private CacheSyncTask cacheTask;
    /**
     * Polls the service once a second while it reports playing. Each run reschedules itself with
     * postDelayed only if still playing, so the loop ends by itself after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            final AudioService aService = audioService;
            if (aService != null) {
                final SeekBar sBar = seekBar;
                if (sBar != null) {
                    final int msec = aService.getPosition();
                    // A position of -1 means the service has no position. The time shows 0:00
                    // while the bar is given -1 as its progress.
                    if (msec != -1) {
                        sBar.setProgress(msec);
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        sBar.setProgress(msec);
                        setTimeText("0:00");
                    }
                    if (aService.isPlaying()) {
                        sBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    // Without a seek bar only the time text is kept current, and the view used for
                    // rescheduling is the time view.
                    final int msec = aService.getPosition();
                    if (msec != -1) {
                        setTimeText(TimeFormatter.format(msec));
                    } else {
                        setTimeText("0:00");
                    }
                    if (aService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Stores the text in statusText even when no view is found. onSaveInstanceState saves it, and
     * the Stopped and now-playing handlers compare it against the no_track string.
     */
    private void setTrackTitle(final String title) {
        statusText = title;
        TextView view = titleView;
        if (view == null) {
            // The cached view is nulled by playTrackAt and onStop. The next call looks it up
            // again, and updateNowPlayingUi treats the null as a sign to reload the title from the
            // service.
            view = (TextView) findViewById(R.id.track_title);
            titleView = view;
        }
        if (view != null) {
            view.setText(title);
        }
    }

    /**
     * Same lazy lookup as setTrackTitle, for the elapsed time view. When the layout has no such
     * view, the call does nothing.
     */
    private void setTimeText(final String time) {
        TextView view = timeView;
        if (view == null) {
            view = (TextView) findViewById(R.id.time_current);
            timeView = view;
        }
        if (view != null) {
            view.setText(time);
        }
    }

    /**
     * A swatch of -1 means no colour was found. The accent then comes from the text colour of the
     * toolbar theme, but only when that attribute resolves to a non-zero resource; otherwise the
     * accent keeps its previous value. Any other swatch is used directly.
     */
    private void applyToolbarColors(final int swatchColor) {
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            accentColor = swatchColor;
        }

        // find blended accent color
        blendedColor = accentColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            // The blended colour is derived from the accent by ThemeUtils.getSecondaryTextColor
            // inside the toolbar theme. It is stored but not applied to any view in this method.
            blendedColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeResId), accentColor);
        }

        ImageView imageView;

        // SRC_IN keeps each icon's alpha shape and replaces its pixels with the accent. The play,
        // pause and stop icons and the two text views therefore all share one colour.
        if ((imageView = (ImageView) findViewById(R.id.play)) != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        if ((imageView = (ImageView) findViewById(R.id.pause)) != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

        TextView textView;
        if ((textView = (TextView) findViewById(R.id.track_title)) != null)
            textView.setTextColor(accentColor);
        if ((textView = (TextView) findViewById(R.id.time_current)) != null)
            textView.setTextColor(accentColor);

        if ((imageView = (ImageView) findViewById(R.id.stop)) != null)
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int undefinedColor) {
        // A real swatch colours the control bar background. The controls then take undefinedColor
        // as their accent, and a -1 there falls back to the theme text colour.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            final LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(undefinedColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onItemClick(final int position) {
        // Negative positions are ignored, for example the -1 a RecyclerView reports for a row no
        // longer bound to a position.
        if (position < 0)
            return;

        playTrackAt(position);
        getEventKey();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio243352_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * The local playlist's current index moves even when no service is bound, but playback starts
     * only when the adapter returns an item and the service exists. The play action goes through
     * startService, so the service keeps running after the activity unbinds.
     */
    private void playTrackAt(final int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem selectedItem = adapter == null ? null : (AudioItem) adapter.getItem(position);

        // If we successfully got the item
        // and the audio service is up and running
        if (selectedItem != null && audioService != null) {
            // The service receives this playlist, player type 3 and autoplay off before the play
            // intent is sent. The service therefore resolves the TRACK_INDEX extra against this
            // playlist.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
            startService(intent);

            // Cleared so that the now playing title is reloaded from the service.
            titleView = null;

            // If the service is not yet bound, it is bound with the same intent and the connection
            // callback refreshes the UI. Otherwise the now-playing UI is refreshed right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * Builds text for an item in the form "title (album, artist, year)", leaving out empty parts,
     * with the URI appended when the item shows URLs. Example: title "Song", album empty, artist
     * "Band", year "1999" gives "Song (Band, 1999)". An item without a title yields just its URI.
     * The result is always passed through the listening_to format.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            final String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;

                final String album = item.album;
                final String artist = item.artist;
                final String year = item.year;
                // Each count is a 0 or 1 flag for a non-empty field. The parentheses are added
                // only when at least one of the three is set.
                final int albumCount = album != null && album.length() > 0 ? 1 : 0;
                final int artistCount = artist != null && artist.length() > 0 ? 1 : 0;
                final int yearCount = year != null && year.length() > 0 ? 1 : 0;
                if (albumCount != 0 || artistCount != 0 || yearCount != 0) {
                    text += " (";

                    // The fields are joined in the fixed order album, artist, year, with a comma
                    // and space only between fields that are present.
                    if (albumCount != 0) {
                        text += album;
                        if (artistCount != 0)
                            text += ", " + artist;
                        if (yearCount != 0)
                            text += ", " + year;
                    } else if (artistCount != 0) {
                        text += artist;
                        if (yearCount != 0)
                            text += ", " + year;
                    } else if (yearCount != 0) {
                        text += year;
                    }

                    text += ")";
                }

                // The URI is separated by a single space from any text before it.
                if (item.showsUrl()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                final String desc = item.uri;
                if (desc != null && desc.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Returns true if the audio service is on this activity's playlist.
     */
    private boolean isPlaylistPlaying() {
        // Uses Playlist.isSamePlaylist rather than reference identity. The result is false while
        // the service or the local playlist is null.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Every broadcast is dropped while the service plays a different playlist, so playback started
     * from another screen leaves this screen's controls alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold the name of a PlaybackState constant. Enum valueOf
                // throws for an unknown name and for null.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeView != null) {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // When playback pauses, the play button comes back and the elapsed time starts
                    // blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;

                    case Stopped:
                        // The seek bar is looked up again here because onStop nulls the cached
                        // reference.
                        SeekBar sBar = seekBar;
                        if (sBar == null) {
                            sBar = (SeekBar) findViewById(R.id.seekbar);
                            seekBar = sBar;
                        }
                        if (sBar != null) {
                            sBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (titleBlinker != null && timeView != null) {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }

                        final String title = statusText;
                        // The title is blanked after a stop unless it already shows the no_track
                        // text.
                        if (title != null && !title.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing:
                        // While the next track is preparing, the title comes from the service and
                        // the position resets to zero. The pause button is shown early.
                        final AudioService aService = audioService;
                        if (aService != null) {
                            final String songTitle = aService.getNowPlayingText();
                            setTrackTitle(songTitle);
                        }
                        updatePlayPauseButtons(true);
                        if (titleBlinker != null && timeView != null) {
                            titleBlinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change so the list reflects the current track
                // and state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                final SeekBar sBar = seekBar;
                if (sBar != null) {
                    // The seek position extra defaults to 0 when absent. It drives both the seek
                    // bar and the formatted time.
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    sBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                // An empty or missing text becomes the no_track string. A non-empty text is turned
                // into an empty title while the service is stopped, matching the blanking done by
                // the Stopped handler.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    final AudioService aService = audioService;
                    if (aService != null) {
                        final AudioService.PlaybackState state = aService.getPlaybackState();
                        if (state == AudioService.PlaybackState.Stopped) {
                            final String title = statusText;
                            if (title != null && !title.equals(getString(R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title. A broadcast without a message leaves the
                // title unchanged.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Acts only when the service is bound and on this playlist. The title is reloaded from the
     * service only after titleView was cleared. A position of -1 shows as 0:00, and progress
     * polling starts only while the service is playing.
     */
    private void updateNowPlayingUi() {
        final AudioService aService = audioService;
        if (aService != null && isPlaylistPlaying()) {
            if (aService.hasTrack()) {
                if (titleView == null) {
                    final String songTitle = aService.getNowPlayingText();
                    setTrackTitle(songTitle);
                }
                final int msec = aService.getPosition();
                setTimeText(msec != -1 ? TimeFormatter.format(msec) : "0:00");
                if (aService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            // Runs for both the track and no-track cases, so the buttons always match the service
            // once the playlist check passes.
            updatePlayPauseButtons(aService.isPlaying());
        }
    }

    private static String getEventKey() {
        // Lower-casing the literal "Radio" gives "radio", so the key is always "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Keeps the service's current track and state when its playlist matches the new one,
     * then hands the new playlist to the service.
     */
    private void syncWithServicePlaylist(final Playlist newPlaylist) {
        // Nothing happens without a bound service or a new playlist. If the service holds no
        // playlist, the new one is handed over without copying any index or state.
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not equal to the one this activity held, the new
                // playlist is adopted only if it is the same playlist by isSamePlaylist. Otherwise
                // the method returns and the service is left untouched.
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is kept only if it points at the service's
                    // current item. Otherwise the item is searched in the new playlist, first by
                    // indexOf and then by URI. Example: the service is at index 4, but its item
                    // moved to index 2 in the new list, so the index becomes 2. No item gives -1.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new playlist, leaves its current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state, so the rows draw the
                // same state the service is in.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio243352.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                final AudioService aService = audioService;
                // Computed before the playlist field is replaced. It is true only when a service
                // is bound and holds either no playlist or the playlist this activity had before
                // the swap.
                final boolean aServiceOnCurrentPlaylist = !(aService == null
                    || (aService.getPlaylist() != null && !aService.getPlaylist().isSamePlaylist(playlist)));
                // Repeat is forced OFF. Shuffle comes from getPlayMode, which reads the old
                // playlist first, so the user's shuffle choice carries over to the loaded
                // playlist.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayMode();
                // The manager service hands over its result through this static accessor rather
                // than through the broadcast extras.
                final Playlist pListMgr = Radio243352_PlaylistManager.getCurrentPlaylist();
                if (pListMgr != null) {
                    playlist = pListMgr;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is written straight back through the manager. The expanded
                    // path does not save here because expandPlaylist already asks the manager to
                    // save after expanding.
                    savePlaylist();

                    // The flag guarantees aService is non-null here. A service that followed the
                    // old playlist is moved onto the new object.
                    if (aServiceOnCurrentPlaylist) {
                        aService.setPlaylist(playlist);
                        aService.playerType = 3;
                    }
                    updateNowPlayingUi();

                    // If the service is paused on this playlist, the time starts blinking as it
                    // would after a Paused broadcast.
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            final BlinkTimer blinker = titleBlinker;
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev641680.app723642.Radio243352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev641680.app723642.Radio243352.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final AudioService aService = audioService;
                final boolean aServiceOnCurrentPlaylist = !(aService == null
                    || (aService.getPlaylist() != null && !aService.getPlaylist().isSamePlaylist(playlist)));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlayMode();
                final Playlist pListMgr = Radio243352_PlaylistManager.getCurrentPlaylist();
                if (pListMgr != null) {
                    playlist = pListMgr;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();

                    if (aServiceOnCurrentPlaylist) {
                        aService.setPlaylist(playlist);
                        aService.playerType = 3;
                    }
                }

                // Expanding is finished either way, so the refresh animation stops even when the
                // manager returned no playlist.
                stopRefreshAnimation();
            } else if ("com.mivorio.dev641680.app723642.Radio243352.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.Radio243352.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String errorStatusName = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (errorStatusName != null) {
                    // STATUS must name a PlaylistStatus constant or valueOf throws. Only
                    // ERROR_EXPANDING affects this screen, by ending the refresh animation.
                    final PlaylistStatus status = PlaylistStatus.valueOf(errorStatusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    private static boolean isExternalStorageMounted() {
        boolean results = false;

        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts. Read-only, removed or shared states all return false.
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            results = true;
        }

        return results;
    }

    private boolean isNonPhoneDevice() {
        boolean result = false;
        final TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        // Returns true when no TelephonyManager is available or when the phone type is anything
        // other than PHONE_TYPE_NONE. The ringtone menu entry and ringtone setting both require
        // this result.
        if (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
            result = true;

        return result;
    }

    private boolean canWriteSettings() {
        boolean result = true;
        // Before API 23 the write-settings permission is granted at install time, so the result is
        // true. From API 23 on, Settings.System.canWrite decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * The pending values are stored before the dialog opens, so onActivityResult can resume the
     * same request. OK opens the system write-settings screen with request code 50; cancel,
     * dismiss or any other button clears the pending values.
     */
    private void requestWriteSettingsThenSetAudio(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry
                        // instead of a list of apps.
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    private void expandPlaylist() {
        // The manager service reads the playlist shell from its static current playlist, so
        // setCurrentPlaylist must run before startService. The resource array ids let it fill the
        // shell.
        final Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio243352.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio243352_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // This is the same name onCreate gives the playlist it builds from resources, so both
        // paths produce a playlist with the same name.
        builder.name = "Radio243352/radio_playlist_46";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio243352_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Radio243352_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio243352_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio243352_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio243352_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio243352_playlist.json");
        // The manager is asked to save after expanding. It answers with PLAYLIST_EXPANDED or with
        // ERROR carrying ERROR_EXPANDING, and both stop the animation started below.
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private SharedPreferences getAudioPreferences() {
        // A private preference file shared by the shuffle and repeat settings. It is separate from
        // getPreferences, which holds the list scroll state.
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode is applied to both the local playlist and the service's playlist, since they may be
     * different objects. It is stored by constant name. commit writes synchronously. The toast
     * appears only for a non-empty notification.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode mode, final String notification) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        final Playlist aPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (aPlaylist != null) {
            aPlaylist.shuffleMode = mode;
        }
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() != 0)
            showToast(notification);
    }

    /**
     * The repeat mode goes to the service through its setter, to the local playlist field and to
     * preferences. The toast appears only when a notification text is given.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String notification) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        final SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (notification != null && notification.length() != 0)
            showToast(notification);
    }

    /**
     * The mode is taken from the first source that exists: this playlist, then the bound service,
     * then the PLAYLIST_MODE preference, then SEQUENTIAL. A stored name must match a ShuffleMode
     * constant or valueOf throws.
     */
    private Playlist.ShuffleMode getPlayMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                final SharedPreferences prefs = getAudioPreferences();
                final String name = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                mode = name != null ? Playlist.ShuffleMode.valueOf(name) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    private void savePlaylist() {
        final Intent saveIntent = new Intent("com.mivorio.dev641680.app723642.Radio243352.PlaylistManager.action.SAVE", null, this, Radio243352_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio243352_playlist.json");
        // The manager saves whatever its static current playlist holds, so this activity's
        // playlist is set there before the SAVE intent is sent.
        Radio243352_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            // Request code 50 is the return from the system write-settings screen. The stored
            // request resumes only if the permission is now granted and both pending values are
            // set; otherwise they are cleared.
            case 50:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setAudioWithStoragePermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The pending values are stored first so onRequestPermissionsResult can find the track. The
     * storage permission request reuses the ringtone kind, 1, 2 or 3, as its request code, and the
     * result handler maps that code back to a RingtoneManager type.
     */
    private void setAudioWithStoragePermission(final int requestCode, final int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When the system advises showing a rationale, a confirm dialog comes first. OK
            // requests the permission, and cancel or dismiss clears the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio243352.this,
                                    new String[] {
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                    }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, requestCode);
            }
        } else {
            // With the permission already granted, the kind maps directly to a type. Example:
            // request code 2 with track 5 calls setAudioAsRingtone(5, TYPE_NOTIFICATION). The
            // pending values are then cleared because no callback follows.
            switch (requestCode) {
                case 1:
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAudioAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private String getRingtoneTypeName(final int ringtoneType) {
        String typeName;
        // Only the three RingtoneManager types are accepted. Any other value throws
        // IllegalArgumentException, including while building an error toast.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return typeName;
    }

    private void setAudioAsRingtone(final int position, final int ringtoneType) {
        // Checks run in order: storage mounted, playlist present, valid index, not a live stream,
        // then the ringtone-type rule. Each failure shows a long toast and stops.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are always allowed. A ringtone
                        // additionally requires isNonPhoneDevice to return true.
                        if (isNonPhoneDevice() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The ringtone service receives the item, the playlist folder and the
                            // type. It reports back with RINGTONE_SET or ERROR broadcasts, which
                            // SetRingtoneReceiver is registered for.
                            final Intent intent = new Intent(Radio243352.this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void showToast(final String text) {
        // Null or empty text is ignored. The toast is created once and then only its text changes.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast  = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        // Each added item's id is the row position and its group id is the action: 6 track info, 1
        // ringtone, 2 notification, 3 alarm, 4 share. An invalid position adds nothing. A null
        // item still gets a generic header and the permitted actions.
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isNonPhoneDevice())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // The item id is the row position and the group id picks the action. An id of -1 has no
        // row and goes to the base class.
        final int index = item.getItemId();
        final int position;

        if ((position = index) != -1) {
            final int menuItemId = item.getGroupId();
            switch (menuItemId) {
                case 6:
                    // Track info
                    if (playlist != null) {
                        AudioItem trackInfoItem1 = playlist.getItem(position);
                        if (trackInfoItem1 != null) {
                            trackInfoItem = trackInfoItem1;
                            showDialog(3);
                        }
                    }
                    break;

                case 1:
                    // Each sound kind first needs write-settings access and then storage
                    // permission. The group number doubles as the request code.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            setAudioWithStoragePermission(1, position);
                        } else {
                            requestWriteSettingsThenSetAudio(1, position);
                        }

                    }
                    break;

                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            setAudioWithStoragePermission(2, position);
                        } else {
                            requestWriteSettingsThenSetAudio(2, position);
                        }
                    }
                    break;

                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            setAudioWithStoragePermission(3, position);
                        } else {
                            requestWriteSettingsThenSetAudio(3, position);
                        }
                    }
                    break;

                case 4:
                    if (shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            final AudioItem shareItem = playlist.getItem(position);
                            if (shareItem != null) {
                                // The share text comes from buildNowPlayingText for the row's
                                // item. Only an empty result falls back to the app name.
                                String shareText = buildNowPlayingText(shareItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitle));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                final String EXTRA_TEXT = "android.intent.extra.TEXT";
                                shareIntent.putExtra(EXTRA_TEXT, shareText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;

                // Groups 14 and 15 both start playback of the selected row.
                case 14:
                case 15:
                    playTrackAt(position);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;

                case 11:
                    // Download, then play when finished
                    if (playlist != null) {
                        final AudioItem playItem = playlist.getItem(position);
                        // Only downloadable items that are not live streams can be downloaded and
                        // then played.
                        if (playItem != null && playItem.isDownloadable() && ! playItem.type.isLiveStream()) {
                            // Two fresh request codes from IdGenerator keep these PendingIntents
                            // distinct, since PendingIntents that differ only in extras would
                            // otherwise match an existing one.
                            final int requestCode = IdGenerator.next();
                            final Playlist currentPlaylist = playlist;
                            final String title = playItem.title;
                            // The play intent carries everything needed to start this row later,
                            // without the activity: track index, player type 3, playlist id,
                            // manager action prefix, title, and a PendingIntent that reloads the
                            // playlist from its json file.
                            final Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", Radio243352_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
                            }
                            final Intent loadIntent = Radio243352_PlaylistManager.createLoadIntent(this, "Radio243352_playlist.json");
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            final PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (autoplayIntent != null) {
                                final AudioCacheService cacheService = audioCacheService;
                                // A bound cache service gets the download directly. Otherwise a
                                // DOWNLOAD intent with the autoplay PendingIntent starts the
                                // service.
                                if (cacheService != null) {
                                    cacheService.startDownload(playItem.uri, false, true, autoplayIntent);
                                } else {
                                    final Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", playItem.uri);
                                    intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                    intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", autoplayIntent);
                                    startService(intent);
                                }
                                getEventKey();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;

                case 12:
                    // Download
                    if (playlist != null) {
                        final AudioItem downloadAudioItem = playlist.getItem(position);
                        // Same downloadable and not-live rule as download-then-play. No autoplay
                        // intent is attached.
                        if (downloadAudioItem != null && downloadAudioItem.isDownloadable() && ! downloadAudioItem.type.isLiveStream()) {
                            final AudioCacheService cacheService = audioCacheService;
                            if (cacheService != null) {
                                cacheService.downloadFile(downloadAudioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", downloadAudioItem.uri);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 19:
                    // Delete the cached file
                    if (playlist != null) {
                        final AudioItem deleteAudioItem = playlist.getItem(position);
                        // Deletes the row's cached file, either through the bound service or
                        // through a DELETE intent when the service is not bound.
                        if (deleteAudioItem != null) {
                            final AudioCacheService cacheService = audioCacheService;
                            if (cacheService != null) {
                                cacheService.deleteCache(deleteAudioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", deleteAudioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                case 13:
                    // Cancel download
                    if (playlist != null) {
                        // A cancel is sent only to a bound cache service; there is no intent path
                        // for it.
                        final AudioCacheService cacheService = audioCacheService;
                        if (cacheService != null) {
                            final AudioItem cancelAudioItem = playlist.getItem(position);
                            if (cancelAudioItem != null) {
                                cacheService.cancelDownload(cancelAudioItem.uri);
                            }
                        }
                    }
                    break;

                case 18:
                    if (audioService != null && playlist != null) {
                        boolean notifyChanged = false;
                        // If the row is the service's current track on this playlist, playback
                        // stops before the cache entry size is set to 0. Otherwise only the entry
                        // size is changed, which needs a bound cache service.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.stopPlayback();
                            if (audioCacheService != null)
                                audioCacheService.setEntrySize(playlist.getUri(position), 0);
                            notifyChanged = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getUri(position), 0);
                            notifyChanged = true;
                        }

                        if (notifyChanged) {
                            final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;

                case 16:
                    // Pause
                    if (audioService != null && playlist != null) {
                        // Pause and stop act only when the row is the current track of the
                        // playlist the service is playing.
                        final boolean track = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (track) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                case 17:
                    // Stop
                    if (audioService != null && playlist != null) {
                        final boolean track = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
                        if (track) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        }
        else {
            return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability of the parent screen is delegated to the static ThemeChecker, with
        // "material" as its argument.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private void showConfirmDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        // One listener serves both buttons and tells them apart by the which argument. The cancel
        // listener covers back presses and touches outside the dialog.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Scroll offset of the description scroll view. onSaveInstanceState saves it, new texts reset
     * it, and onPrepareDialog restores it.
     */
    int trackInfoScrollY;
    /**
     * The inflated content of dialog 2. It is kept so onPrepareDialog and onSaveInstanceState can
     * reach its views.
     */
    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // The view is kept in a field because the dialog is created once and filled anew
                // in onPrepareDialog each time it is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this).
                        setTitle(R.string.track_info_dialog_title).
                        setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Both closing paths clear showingTrackInfo, so a later save does not
                        // record the dialog as open.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case 3: {
                ProgressDialog pdialog = new ProgressDialog(this);
                pdialog.setMessage(getString(R.string.getting_track_info));
                pdialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running lookup and removes the dialog,
                // so the next showDialog(3) builds a new one. The cancel has no effect when no
                // task is running.
                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pdialog;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    // Clears the finished lookup, as showTrackInfoDialog does.
    void resetTrackInfoState() {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // New texts start at the top of the dialog.
    void prepareTrackInfoView() {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void prepareTrackInfoDialog() {
        removeDialog(2);
    }

    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo shoutcastInfo) {
        // The task state is cleared at once, on the caller's thread. The dialog work is posted to
        // the handler so it runs on the main thread.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String trackTitle;
                    String trackInfo;

                    // A null info and the shared ShoutcastInfo.empty() instance, compared by
                    // reference, are both shown as plain track info with no Shoutcast section.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        trackInfo = "";
                        trackTitle = item.title;
                    } else {
                        String sep = System.getProperty("line.separator");

                        // A non-empty song title is added below the item title after two line
                        // separators.
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            trackTitle = item.title + sep + sep + shoutcastInfo.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        // The info block has one line each for online or offline status (online
                        // when status is non-zero), current and unique listeners, peak listeners,
                        // max listeners and bitrate.
                        trackInfo =
                                getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online :
                                        R.string.metadata_status_offline) + sep +
                                        getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners,
                                                shoutcastInfo.uniqueListeners) + sep +
                                        getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners) + sep +
                                        getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners) + sep +
                                        getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
                    }

                    trackInfoTitle = trackTitle;
                    trackInfoShoutcast = trackInfo;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    Radio243352.this.trackInfoScrollY = 0;
                    // The flag must be set before showDialog, because onPrepareDialog fills the
                    // views only while it is true.
                    showingTrackInfo = true;
                    showDialog(2);

                    isDifferentFromLastHtml(item.uri);
                }
            });
        }
    }

    @Override
    protected void onPrepareDialog(final int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section's heading, divider line and text are set to GONE together when its
                // text is empty. A missing title falls back to the track_has_no_title string.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView txtView;

                        if (((txtView = (TextView) trackInfoView.findViewById(R.id.title_text)) != null)) {
                            txtView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle : getString(R.string.track_has_no_title));
                        }

                        int status;
                        View heading = trackInfoView.findViewById(R.id.artist_heading);
                        View line = trackInfoView.findViewById(R.id.artist_line);
                        TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            status = View.VISIBLE;
                        } else {
                            status = View.GONE;
                        }

                        if (heading != null)
                            heading.setVisibility(status);
                        if (line != null)
                            line.setVisibility(status);
                        if (text != null) {
                            if (status == View.VISIBLE)
                                text.setText(trackInfoArtist);
                            text.setVisibility(status);
                        }

                        heading = trackInfoView.findViewById(R.id.album_heading);
                        line = trackInfoView.findViewById(R.id.album_line);
                        text = (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            status = View.VISIBLE;
                        } else {
                            status = View.GONE;
                        }

                        if (heading != null)
                            heading.setVisibility(status);
                        if (line != null)
                            line.setVisibility(status);
                        if (text != null) {
                            if (status == View.VISIBLE)
                                text.setText(trackInfoAlbum);
                            text.setVisibility(status);
                        }

                        heading = trackInfoView.findViewById(R.id.year_heading);
                        line = trackInfoView.findViewById(R.id.year_line);
                        text = (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null && trackInfoYear.length() > 0) {
                            status = View.VISIBLE;
                        } else {
                            status = View.GONE;
                        }

                        if (heading != null)
                            heading.setVisibility(status);
                        if (line != null)
                            line.setVisibility(status);
                        if (text != null) {
                            if (status == View.VISIBLE)
                                text.setText(trackInfoYear);
                            text.setVisibility(status);
                        }

                        heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                        line = trackInfoView.findViewById(R.id.shoutcast_line);
                        text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                            status = View.VISIBLE;
                        } else {
                            status = View.GONE;
                        }

                        if (heading != null)
                            heading.setVisibility(status);
                        if (line != null)
                            line.setVisibility(status);
                        if (text != null) {
                            if (status == View.VISIBLE) {
                                text.setText(trackInfoShoutcast);
                            }
                            text.setVisibility(status);
                        }

                        heading = trackInfoView.findViewById(R.id.description_heading);
                        line = trackInfoView.findViewById(R.id.description_line);
                        text = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                            status = View.VISIBLE;
                        } else {
                            status = View.GONE;
                        }

                        if (heading != null)
                            heading.setVisibility(status);
                        if (line != null)
                            line.setVisibility(status);
                        if (text != null) {
                            if (status == View.VISIBLE) {
                                text.setText(trackInfoDescription);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // The scroll is posted so it runs after layout, when the
                                    // description text has its real height. It is restored only
                                    // when the description section is visible.
                                    scrollView.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                            text.setVisibility(status);
                        }
                    }
                }
                break;

            case 3: {
                // Runs whenever dialog 3 is shown, and starts the lookup for the pending item.
                final AudioItem item = this.trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String streamUrl = item.uri;
                        // For a live stream, a URL different from lastBadHtml starts a
                        // StreamInfoTask with a Shoutcast listener. A matching URL shows the
                        // dialog at once with empty info.
                        if (isDifferentFromLastHtml(streamUrl)) {
                            this.trackInfoItem = item;
                            final StreamInfoTask task = new StreamInfoTask(new Radio243352ShoutcastDownloadListener(this, item));
                            trackInfoTask = task;
                            task.execute(streamUrl);
                        } else {
                            showTrackInfoDialog(item, ShoutcastInfo.empty());
                        }
                    } else {
                        this.trackInfoItem = item;
                        final Radio243352TrackInfoLoadedCallback listener = new Radio243352TrackInfoLoadedCallback(this, item);
                        if (item.isAsset()) {
                            final MetadataLoader task = new MetadataLoader(listener);
                            trackInfoTask = task;
                            try {
                                String filename = item.uri;
                                // An asset path is prefixed with the playlist folder when the
                                // folder is non-empty. Example: folder "radio" and uri "a.mp3"
                                // open "radio/a.mp3".
                                if (playlist != null && ! (playlist.folder == null || "".equals(playlist.folder))) {
                                    filename = playlist.folder + "/" + filename;
                                }
                                final AssetFileDescriptor afd = getAssets().openFd(filename);
                                task.execute(afd);
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                this.trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // Other items are read from their URI by a StreamTrackInfoTask with
                            // the same callback as the asset path.
                            final StreamTrackInfoTask task = new StreamTrackInfoTask(listener);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // No item is pending, for example after a cancel, so the stale progress dialog
                    // is removed, with a message.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    private boolean isDifferentFromLastHtml(final String streamUrl) {
        // A null URL returns false. Any other URL is different unless it equals lastBadHtml
        // exactly.
        return streamUrl != null && ! streamUrl.equals(lastBadHtml);
    }

    private boolean isCachedFilePresent(final String cachedFileName) {
        // Needs a bound cache service and a non-empty name. The file checked is the path the cache
        // service maps that name to.
        return audioCacheService != null && cachedFileName != null && cachedFileName.length() > 0
                && new File(audioCacheService.getEntryPath(cachedFileName)).exists();
    }

    private void startRefreshAnimation() {
        // Without a menu item yet, the request is stored and onCreateOptionsMenu replays it once
        // the refresh item exists.
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The stored request is cleared too, so a menu built later does not start the animation
        // again.
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // The request code is the ringtone kind chosen in setAudioWithStoragePermission, and the
        // track comes from pendingTrackIndex. A denial does nothing beyond clearing the pending
        // values, which happens for every code.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAudioAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With sharing on, the share item always shows as an action with its icon; otherwise it is
        // removed. The refresh item is kept and remembered only when needRefreshAction is set.
        if (showShareAction) {
            final MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Replays an animation request made before the menu existed, for example by onCreate
            // while the manager was still expanding.
            if (startProgressWhenReady)
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same layout onCreate uses.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected (final MenuItem item) {
        boolean itemHandled;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                itemHandled = true;
                break;
            // The repeat entries count as handled only when a playlist exists. Without one, the
            // base class receives them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    itemHandled = true;
                } else {
                    itemHandled = false;
                }
                break;

            // The shuffle entries apply the mode but report not handled, so
            // super.onOptionsItemSelected still receives them.
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                itemHandled = false;
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                itemHandled = false;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                itemHandled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, so the rebuilt list can return to
                // it.
                saveListState();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();

                itemHandled = true;
                break;

            case R.id.share: {
                String shareText = "";
                final AudioService shareService = audioService;
                // With a service track, the service's now-playing text is used unless it is empty
                // or the no_track string, plus the URI when the item shows URLs. Otherwise the
                // playlist's current item is used, and an empty result falls back to the app name.
                if (shareService != null && shareService.hasTrack()) {
                    final String songTitle = shareService.getNowPlayingText();
                    if (songTitle != null && songTitle.length() > 0 && ! songTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, songTitle);
                    }

                    final AudioItem trackItem = shareService.getCurrentItem();
                    if (trackItem != null) {
                        if (trackItem.showsUrl()) {
                            if (shareText.length() > 0)
                                shareText += " ";
                            shareText += trackItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(currentItem);
                    }
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitle));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                final String EXTRA_TEXT = "android.intent.extra.TEXT";
                shareIntent.putExtra(EXTRA_TEXT, shareText);

                startActivity(shareIntent);

                itemHandled = true;
                break;
            }
            default:
                itemHandled = false;
                break;
        }

        return itemHandled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The list scroll and playback state are saved on every pause, so they survive the
        // activity being killed while in the background.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Ads are refreshed on restart only for an expandable playlist.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set while the activity is being recreated for a configuration change, and reset in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private void saveListState() {
        final LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, and
            // that case is saved as 0. Playback state and current index are stored only when a
            // playlist exists.
            int saveIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (saveIndex == -1)
                saveIndex = 0;
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", saveIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreListScroll() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to the first row when nothing was saved.
            final int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void updatePlayPauseButtons(final boolean playing) {
        // The pause button shows only while playing and on this playlist. Example: the service
        // playing another screen's playlist leaves the play button visible here.
        final boolean active = playing && isPlaylistPlaying();
        ImageButton button = playButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.play);
            playButton = button;
        }
        if (button != null)
            button.setVisibility(active ? View.GONE : View.VISIBLE);
        button = pauseButton;
        if (button == null) {
            button = (ImageButton) findViewById(R.id.pause);
            pauseButton = button;
        }
        if (button != null) {
            button.setVisibility(active ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The track index sent is the playlist's current index, or 0 when there is no
                    // playlist. The service is given this playlist before the play intent is sent.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventKey();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is on this playlist, previous and next go to the service.
                // Otherwise only the local playlist's cursor moves and the rows are redrawn.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // The toggle reads the effective mode through getPlayMode, so it also works before
                // a playlist exists.
                if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again. A missing
                // playlist or a null mode counts as OFF.
                final Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerMode(this);

        // The playback service is bound with a START action and player type 3. The two flags
        // prevent a second bind while one is already active or pending.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            final Intent startIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are registered only when null. onStop unregisters and nulls them, so each
        // start registers them exactly once.
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            // Adding the default category lets broadcasts that carry it still match this filter.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.Radio243352.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio243352.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio243352.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio243352.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio243352.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Has no effect until the service has connected; the connection callback repeats it.
        updateNowPlayingUi();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which needs it to register the receivers.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio243352_activity_title);

        final ViewStub playBarStub = (ViewStub) findViewById(R.id.music_controls);
        if (playBarStub != null) {
            playBarStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID, the inflated control bar keeps the id from its own layout, which
            // onToolbarSwatchReady looks up as music_controls. The bar is hidden if inflation
            // returns null.
            playBarStub.setInflatedId(View.NO_ID);

            final View playBarView = playBarStub.inflate();
            if (playBarView == null) {
                playBarStub.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);
        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (fallbackTitle == -1) {
            fallbackTitle = AppInfo.getAppNameResId(this);
        }

        // Saved state restores the track info texts, the pending lookup item, the menu flags and
        // the title. A pending item or an open dialog marks track info as being restored.
        final Bundle extras = savedInstanceState;
        boolean restoringTrackInfo = false;
        if (extras != null) {
            restoringTrackInfo = extras.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = extras.getString("LastBad7Html");
            trackInfoItem = ((AudioItem) extras.getParcelable("GettingTrackInfo"));
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = extras.getString("TrackInfoTitle");
            trackInfoAlbum = extras.getString("TrackInfoAlbum");
            trackInfoArtist = extras.getString("TrackInfoArtist");
            trackInfoYear = extras.getString("TrackInfoYear");
            trackInfoShoutcast = extras.getString("TrackInfoShoutcast");
            trackInfoDescription = extras.getString("TrackInfoDescription");
            trackInfoScrollY = extras.getInt("TrackInfoScrollY", 0);
            statusText = extras.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = extras.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = extras.getBoolean("NeedRefreshAction");
            playlistExpandable = extras.getBoolean("PlaylistIsExpandable");
        }

        final Intent intent = getIntent();
        final boolean fromNotification;
        if (intent != null) {
            // The launching intent's AutoPlayTrack index is used only on a fresh create, so a
            // recreated activity does not start that track again.
            autoPlayTrackIndex = extras == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else {
            fromNotification = false;
        }
        shouldAutoPlay = extras == null && ! fromNotification;

        // While the manager is already loading, no second load starts. A fresh create only
        // recomputes the flags, and the refresh animation shows if the manager is expanding.
        final boolean isLoading = Radio243352_PlaylistManager.isLoading(this);
        if (! isLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio243352_track_types, R.array.Radio243352_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A day, unless track info is being restored
                final long maxCacheAge = !showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L;
                final Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Radio243352.PlaylistManager.action.LOAD", null, Radio243352.this, Radio243352_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio243352_playlist.json");
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxCacheAge);
                startService(loadIntent);
            } else {
                // A playlist that cannot be expanded is built directly from the four resource
                // arrays and shown at once.
                final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio243352/radio_playlist_46";
                final Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio243352_track_files,
                    R.array.Radio243352_track_titles,
                    R.array.Radio243352_track_descriptions,
                    R.array.Radio243352_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlayMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();

                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }

        } else {
            if (extras == null) {
                needRefreshAction =
                    playlistExpandable = Playlist.isExpandable(Radio243352.this, R.array.Radio243352_track_types, R.array.Radio243352_track_files);
            }
            if (Radio243352_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // The theme's text colour is used until a toolbar swatch arrives.
        applyToolbarColors(-1);
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created on the first call, with this activity as context and both
        // listeners. Later calls only swap in the new playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this
                    , playlist, R.layout.audio_list_row_radio243352));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (playlist != null && audioService != null) {
            // A track index from the launching intent wins over the default autoplay of track 0.
            // Playback starts only if the service is stopped, or paused on another playlist.
            // Without a bound service, this waits for the connection callback.
            if (autoPlayTrackIndex >= 0) {
                final Playlist aPlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSamePlaylist(aPlaylist);
                final boolean play = audioService.isStopped() || (audioService.isPaused() && ! samePlaylist);
                if (play) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (shouldAutoPlay) {
                final Playlist aPlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSamePlaylist(aPlaylist);
                final boolean play = audioService.isStopped() || (audioService.isPaused() && ! samePlaylist);
                if (play) {
                    playTrackAt(0);
                }
            } else {
                // When nothing was requested, the method returns; shouldAutoPlay is already false
                // in that case.
                return;
            }
            shouldAutoPlay = false;
        }
    }

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service) {
            // The binder exposes the service through a reference, and the service object is read
            // from it. The cache service is pointed at the shared cache file and merges this
            // screen's own cache file before reconciliation starts.
            final ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;
            AudioCacheService aCacheService = audioCacheService;
            aCacheService.setCurrentFile("audio_cache.dat");
            aCacheService.mergeAdditionalCache("Radio243352_cache.dat");
            // A new reconciliation task starts on every connection. Its owner must be set before
            // execute, because doInBackground reads the activity through it.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio243352.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flags and loader are cleared. audioCacheService keeps its last reference.
            cacheBound = false;
            playlistLoader = null;
        }
    };

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(final ComponentName className, final IBinder service)
        {
            final ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;

            // The UI is refreshed first, then the blink resumes if the service is paused on this
            // playlist.
            updateNowPlayingUi();
            if (audioService != null && isPlaylistPlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.start();
                    }
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist newPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that is the same playlist replaces the local
                // object, so the rows show the service's index and state. Otherwise the service
                // receives this activity's playlist.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(newPlaylist)) {
                        playlist = newPlaylist;
                        final AudioService aService = audioService;
                        aService.playerType = 3;
                        aService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    final AudioService aService = audioService;
                    aService.setPlaylist(playlist);
                    aService.playerType = 3;
                    aService.setAutoPlay(false);
                }

                // A track requested through the launching intent wins over the default autoplay of
                // track 0. Both flags are cleared so that a later reconnect does not start
                // playback again. Playback starts only if the service is idle, or paused on a
                // different playlist.
                final boolean play = audioService.isStopped()
                    || (audioService.isPaused() && ! playlist.isSamePlaylist(audioService.getPlaylist()));
                if (autoPlayTrackIndex >= 0) {
                    if (play) {
                        playTrackAt(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    shouldAutoPlay = false;
                    return;
                }
                if (shouldAutoPlay) {
                    if (play) {
                        playTrackAt(0);
                    }
                    shouldAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName className)
        {
            // Only the flag is cleared. audioService keeps its last reference.
            serviceBound = false;
        }
    };

    /**
     * -1 means no track was requested by the launching intent.
     */
    private int autoPlayTrackIndex = -1;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is saved only while a lookup is in flight. The dialog's scroll offset
        // is read from the live view only while the dialog is showing. The keys match those read
        // in onCreate.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (! Radio243352_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Each receiver is unregistered and nulled, so onStart registers a fresh one next time.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped; the next updates look them up again.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Cancels the track info task and clears references
     * before the activity is destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Runs on a background thread and reconciles each playlist item's cache entry with the files
     * on storage and the service's playback state. It returns true when any entry changed, and
     * onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Object> {
        Radio243352 owner;

        @Override
        protected final Object doInBackground(Void ... v) {
            boolean result = false;
            if (owner.playlist != null && owner.audioCacheService != null) {
                final boolean storageAvailable = DeviceStatus.isStorageAvailable();
                final boolean networkAvailable = DeviceStatus.isNetworkAvailable();

                if (owner.audioService != null) {
                    final boolean onCurrentPlaylist = owner.playlist.isSamePlaylist(owner.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is compared
                    // instead of the service's item, and audioIsCurrent is also gated by
                    // onCurrentPlaylist below.
                    final AudioItem currentItem = onCurrentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int trackCount = owner.playlist.size();
                    // Each loop iteration checks isCancelled, so cancelling in onStop ends the
                    // scan between items.
                    for (int i = 0; i < trackCount && ! isCancelled(); i += 1) {
                        final AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            final String fileName = audioItem.uri;
                            final boolean audioIsCurrent = audioItem.isSameAs(currentItem);
                            if (owner.audioCacheService.hasEntry(fileName)) {
                                final CacheItem entry = owner.audioCacheService.getCacheItem(fileName);
                                // An entry marked cached loses its flag when storage is
                                // unavailable or the file is gone. A DOWNLOADED entry without the
                                // flag gains it if the file exists; otherwise its state goes back
                                // to NONE.
                                if (entry.cached) {
                                    if (! (storageAvailable && owner.isCachedFilePresent(entry.fileName))) {
                                        owner.audioCacheService.setEntryFlag(fileName, false);
                                        result = true;
                                    }
                                } else if (entry.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && owner.isCachedFilePresent(entry.fileName)) {
                                        owner.audioCacheService.setEntryFlag(fileName, true);
                                    } else {
                                        owner.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                                CacheItem.CacheState entryStatus = entry.state;
                                // A QUEUED entry starts downloading only with network available,
                                // and only for downloadable items that are not live streams.
                                if (networkAvailable && entryStatus == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                                        owner.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((entryStatus == CacheItem.CacheState.PLAYING || entryStatus == CacheItem.CacheState.STREAMING) && (! onCurrentPlaylist || ! audioIsCurrent)) {
                                    owner.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The current item's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (onCurrentPlaylist && audioIsCurrent) {
                                if (owner.audioService.isPlaying()) {
                                    if (owner.audioService.isStreaming()) {
                                        owner.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.STREAMING);
                                        result = true;
                                    } else {
                                        owner.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.PLAYING);
                                        result = true;
                                    }
                                } else if (owner.audioService.isPaused()) {
                                    owner.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a playback service, only the cached flag and the DOWNLOADED state
                    // are reconciled with the files on storage.
                    final int trackCount = owner.playlist.size();
                    for (int i = 0; i < trackCount && ! isCancelled(); i += 1) {
                        final AudioItem audioItem = owner.playlist.getItem(i);
                        if (audioItem != null) {
                            final String fileName = audioItem.uri;
                            if (owner.audioCacheService.hasEntry(fileName)) {
                                final CacheItem entry = owner.audioCacheService.getCacheItem(fileName);
                                if (entry.cached) {
                                    if (storageAvailable && owner.isCachedFilePresent(entry.fileName)) {
                                        continue;
                                    }
                                    owner.audioCacheService.setEntryFlag(fileName, false);
                                } else {
                                    if (entry.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && owner.isCachedFilePresent(entry.fileName)) {
                                        owner.audioCacheService.setEntryFlag(fileName, true);
                                    } else {
                                        owner.audioCacheService.setEntryStatus(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (owner.playlist != null) {
                final AudioCacheService aService = owner.audioCacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(final Object result) {
            if (! isCancelled()) {
                // The result is the boxed boolean from doInBackground. Nothing is redrawn after a
                // cancel.
                if ((Boolean)result && owner.recyclerView != null) {
                    final RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }
}
