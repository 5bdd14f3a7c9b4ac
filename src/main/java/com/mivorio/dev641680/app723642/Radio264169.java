/*
 * Runs a station playlist screen. It builds or loads a playlist from resource arrays, shows it
 * through PlaylistAdapter, and drives AudioService with action intents while binding to it to read
 * state, position and its playlist. Loads go through Radio264169_PlaylistManager, which passes
 * Playlist objects through a static slot and replies by local broadcast; service updates arrive
 * the same way, to receivers registered in onStart and removed in onStop. A requested start track
 * is used by refreshList or by the service connection, whichever runs first with both a playlist
 * and a bound service. Row context menus lead to track info lookups, ringtone setting, sharing and
 * cache actions.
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
 * Acts as its own click, row-click and row context-menu listener, so PlaylistAdapter is built with
 * this activity passed three times and every view callback lands in onClick, onItemClick or
 * onItemContextMenu below.
 */
public class Radio264169 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ContextMenuListener,
        PlaylistAdapter.ItemClickListener {

    private static boolean sFirstLaunch = true;
    /**
     * Static, so one checker instance is shared by every instance of this activity;
     * isParentReachable asks it about the "material" parent.
     */
    private static ThemeChecker parentChecker = new ThemeChecker();

    // Toolbar selected background color
    private int toolbarColor;

    /**
     * Mirrors the last text given to setTrackTitle, so it can be saved across recreation and
     * compared with the no_track string when the service reports Stopped or a new now-playing
     * text.
     */
    private String statusText;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Set true when a configuration-change instance is retained and reset to false on each
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Records that the refresh progress action should be expanded but no menu item existed yet;
     * onCreateOptionsMenu replays it, and it is saved as StartProgressWhenActionReady so the
     * request survives recreation.
     */
    private boolean progressActive;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set whenever the playlist
     * can be expanded.
     */
    private boolean refreshNeeded;
    /**
     * True when the resource arrays describe a playlist that the manager must expand, which
     * switches creation to the LOAD path, enables saving in onStop and an ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh creation not launched with KEY_APP_LAUNCHED; it asks for track 0 to
     * start once a playlist and the service are both available, and is cleared after that first
     * attempt.
     */
    private boolean autoStartPending;

    /**
     * Despite its name it holds the value from AppInfo.getAppNameResId, filled in onCreate while
     * still -1, and is later passed to AppInfo.getAppName to build share text.
     */
    int accentColor = -1;

    /**
     * Context menu group of a ringtone request waiting on a permission step; -1 means nothing is
     * pending. The request codes sent to the system use the same values.
     */
    private int pendingPermissionType = -1;
    /**
     * Playlist row that the pending ringtone request applies to, or -1 when none is pending; it is
     * reset together with pendingPermissionType.
     */
    private int pendingTrackIndex = -1;

    /**
     * Re-read from PodcastPreferences at each onStart.
     */
    private PlayerMode streamType = PlayerMode.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one already shown
     * instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Tint for the control icons and text; applyToolbarColors replaces both colors with values
     * taken from the toolbar theme or the palette.
     */
    private int controlColor = 0xdfffffff;
    private int controlColorBlend = 0xdfffffff;
    /**
     * These flags gate both the context menu entries added in onItemContextMenu and the matching
     * branches of onContextItemSelected, so an entry that is not offered is also ignored if
     * selected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareOptionAllowed = false;

    /**
     * Phase of the blinking time display; each BlinkTimer tick uses it and then flips it.
     */
    private boolean blinkOn = false;

    private AudioService audioService;
    /**
     * serviceBound becomes true in onServiceConnected; serviceBinding marks a bindService call in
     * flight so onStart does not bind a second time. onStop clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set from the cache service binder; many menu actions fall back to starting AudioCacheService
     * with an intent while this is still null.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks progressTicker;
    /**
     * Created with the activity on the main thread, so runnables posted to it run on the UI
     * thread, which lets background lookup callbacks reach dialogs and views through
     * showTrackInfo.
     */
    private final Handler handler = new Handler();

    /**
     * The list shown on screen; it may be replaced by the service's own instance when both
     * describe the same playlist, so that index changes made by the service appear in the list.
     */
    private Playlist playlist;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView timeCurrentView;

    /**
     * Each tick toggles the time view: starting from blinkOn false, the first tick hides it, the
     * second shows it, and so on. stopBlinking forces it visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so it stops by
     * itself on pause or stop. A position of -1 means none is known and shows "0:00".
     */
    private Runnable timeUpdater = new Runnable() {

        @Override
        public void run() {
            // With a seek bar the progress and text are both updated; without one only the time
            // text is, which is the only branch reachable after onStop has dropped the seek bar
            // reference.
            if (audioService != null) {
                if (seekBar != null) {
                    // Keep updating the position at one-second intervals while playing
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        // Here position is -1, so the seek bar receives -1, which ProgressBar
                        // clamps to its minimum.
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(timeUpdater, 1000);
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                        timeCurrentView.postDelayed(timeUpdater, 1000);
                }
            }
        }
    };

    /**
     * Called from the lookup listeners and fallbacks; it clears the task and pending item on the
     * calling thread at once, then does all view and dialog work in a runnable posted to the
     * main-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {

        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {

                    // The progress dialog is removed, not dismissed, so a later showDialog builds
                    // a fresh one and onPrepareDialog starts a new lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // A reference comparison with the object ShoutcastInfo.empty() returns;
                    // anything else non-null is treated as real server data.
                    if (info != null && info != ShoutcastInfo.empty()) {

                        String newLine = System.getProperty("line.separator");
                        // With item title "Station" and song title "News", the dialog title
                        // becomes "Station", two line separators, then "News"; an empty song title
                        // leaves just "Station".
                        trackInfoTitle = info.getSongTitle().length() > 0 ?
                                            item.title + newLine + newLine + info.getSongTitle() : item.title;

                        // A non-zero status counts as online, zero as offline.
                        String currently = getString(info.status != 0 ?
                                                    R.string.metadata_status_online : R.string.metadata_status_offline);

                        // Builds the server block one line each for status, current and unique
                        // listeners, peak, maximum and bitrate, each formatted through its own
                        // string resource.
                        trackInfoShoutcast = currently
                                + newLine + getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners)
                                + newLine + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newLine + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newLine + getString(R.string.metadata_bitrate, info.bitrate);

                    } else {

                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // Artist, album and year are cleared because this path only fills the title,
                    // server and description sections; onPrepareDialog hides every section whose
                    // text is empty.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // Resets the saved scroll offset so the new dialog opens at the top instead of
                    // at the offset kept from the previous track.
                    trackScrollReset();

                    // Marks the dialog as showing before showDialog, because onPrepareDialog fills
                    // the views only while this flag is set and onSaveInstanceState saves it.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewStream(item.uri);
                }
            });
        }
    }

    /**
     * Returns false for a null url and for the url stored in lastBadHtml, so such streams are
     * shown with empty server info instead of starting a new lookup.
     */
    private boolean isNewStream(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264169_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    private static String getAnalyticsEvent() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Uses a fixed preferences name rather than this class's name; PLAYLIST_MODE and REPEAT_MODE
     * are stored here, separate from the scroll data kept by getPreferences.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences(
                "com.mivorio.dev641680.app723642.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Passed to AudioService.setAutoPlay each time a playlist is handed over in the service
     * connection.
     */
    private static boolean shouldUseCache() {
        return false;
    }

    private boolean isCachedFilePresent(String fileName) {
        // Runs from CacheSettingsTask on a background thread; it needs a bound cache service and a
        // non-empty name, and only then checks that the entry's path exists on disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getEntryPath(fileName)).exists();
    }

    /**
     * Sets the track title text.
     *
     * @param s text to set
     */
    private void setTrackTitle(String s) {

        // Kept even when the view cannot be found, so the text can still be saved and restored.
        this.statusText = s;

        // Looked up lazily because onStop and playTrack set the field to null; the next call finds
        // the view again.
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(s);
    }

    /**
     * Sets the time text.
     *
     * @param s text to set
     */
    private void setTimeText(String s) {

        // Same lazy lookup as for the title; stopBlinking also depends on this field being filled.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    private void showToast(String message) {

        if (message != null && message.length() > 0) {

            // Created once with empty text; later calls only change the text and show it again.
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    private void stopBlinking() {
        // Both the timer and the view must exist; restoring VISIBLE is needed because a tick may
        // have left the view hidden.
        if (blinkTimer != null && timeCurrentView != null) {
            blinkTimer.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {

        // Re-finds the seek bar after onStop has set the field to null.
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
            seekBar.setProgress(0);

        setTimeText("0:00");
    }

    private void updatePlayPauseButtons(boolean playing) {

        // A playing service counts only when it is playing this screen's playlist; otherwise the
        // play button stays visible even while other audio plays.
        playing = playing && isPlayingThisPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void updatePlayerUi() {

        // Nothing is updated unless the bound service is playing this screen's playlist.
        if (audioService == null || !isPlayingThisPlaylist())
            return;

        if (audioService.hasTrack()) {
            // The title is set only when the cached view reference is null, which happens after
            // onStop or playTrack; otherwise the NOW_PLAYING_TEXT_CHANGED broadcast keeps it
            // current.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // Show the position and update it at one-second intervals while playing
            int position = audioService.getPosition();
            // -1 from the service means no position and shows "0:00".
            setTimeText(position != -1 ?
                    TimeFormatter.format(position) : "0:00");

            // Starts the one-second timeUpdater chain; it reschedules itself while playing.
            if (audioService.isPlaying() && timeCurrentView != null) {
                timeCurrentView.postDelayed(timeUpdater, 1000);
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Sets up or updates the adapter, restores the saved scroll row, then tries to start a pending
     * track, but only once both playlist and bound service exist; otherwise the flags wait for
     * onServiceConnected.
     */
    private void refreshList() {

        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as its listeners; later calls only
        // swap in the new playlist so the adapter instance is kept.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio264169);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {

            // An explicit track from the launch intent wins over the first-launch start. Example:
            // autoPlayTrack 2 with the service stopped plays row 2; if the service is playing,
            // nothing starts, but the request is still cleared.
            if (autoPlayTrack >= 0) {

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Playback starts only if the service is stopped, or paused on another playlist,
                // so audio that is playing is never interrupted and a paused track of this
                // playlist is left to resume.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
            } else if (autoStartPending) {

                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither request is pending, so autoStartPending is already false and nothing is
                // left to clear.
                return;
            }

            autoStartPending = false;
        }
    }

    /**
     * Marks the row as current, hands the playlist to the service and sends a play intent carrying
     * the row index. recyclerView must already exist, and the item comes from the adapter, so
     * nothing happens if the adapter is missing.
     */
    private void playTrack(int index) {

        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        final AudioItem item = adapter != null ?
                (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            // The same player type value as the PLAYER_TYPE extra sent when binding in onStart.
            audioService.playerType = 3;

            audioService.setAutoPlay(false);

            Intent serviceIntent =
                    new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            serviceIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);

            // Started as well as bound, so playback can go on after this activity unbinds in
            // onStop.
            startService(serviceIntent);

            // The service will broadcast messages for the UI to pick up
            trackTitleView = null;

            // Binding is marked in flight so onStart will not bind again; when already bound, the
            // UI is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    /**
     * Builds share text from an item. Title "Morning", album "Live", year "1999" gives "Morning
     * (Live, 1999)"; title plus artist only gives "Morning (Ann)". A blank title falls back to the
     * uri, and the result is placed into the listening_to string.
     */
    private String describeItem(AudioItem audioItem) {

        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // The parentheses are added only when at least one of album, artist or year is
                // present; the three branches join the present ones with ", " in that order.
                if (hasAlbum || hasArtist || hasYear) {

                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                description = title;

                // Items whose showsUrl is true also get their uri appended after one space.
                if (audioItem.showsUrl()) {
                    if (description.length() > 0)
                        description += " ";
                    description += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                description = audioItem.uri;
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * Sets the mode on both this playlist and the service's playlist, which may be separate
     * objects, then saves it so getPlaylistMode returns it in later sessions.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so the next getPlaylistMode call sees the new
                // value.
                editor.commit();
            }
        }

        // The options menu passes null, so only the on-screen shuffle indicator shows a toast.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // The service gets the mode through its setter, while this playlist's field is set
        // directly.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {

        super.onPause();

        // Saves the list scroll position at every pause so refreshList can restore it after
        // recreation or a reload.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {

        super.onRestart();

        // An ad refresh happens only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The item whose lookup was in flight is saved so onCreate can restore it; onPrepareDialog
        // needs it for the progress dialog.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }

        // Read back under the same key in onCreate, keeping isNewStream's answer across
        // recreation.
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView.findViewById(R.id.scrollview);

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

        // Saved under the key onCreate reads back into progressActive.
        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }


    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Records the pending request, then either asks for WRITE_EXTERNAL_STORAGE or, when granted,
     * sets the sound at once. The request code is the menu group value (1, 2 or 3), which
     * onRequestPermissionsResult maps back to a ringtone type.
     */
    private void setRingtoneWithPermission(int which, int itemIndex) {

        pendingPermissionType = which;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Shown when the system says a rationale is due, typically after an earlier
                // denial; OK repeats the request and Cancel or back clears the pending state.
                String explainMsg = getString(R.string.file_save_permission_request);

                showPermissionDialog(
                    explainMsg,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:

                                    // Try again
                                    ActivityCompat.requestPermissions(Radio264169.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionType);
                                    break;

                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Cancel
                                    pendingPermissionType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                        }
                    }
                );

            } else {

                // Make request
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        which);
            }

        } else {

            // Values other than the three groups do nothing here, but the pending state is still
            // cleared.
            switch (which) {
                case RINGTONE:
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case NOTIFICATION_SOUND:
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALARM_SOUND:
                    setRingtoneFor(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }


    private boolean canWriteSettings() {
        // Before API 23 no separate system-settings permission exists, so writing is treated as
        // allowed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }


    /**
     * Stores the pending request and offers to open the system write-settings screen for this
     * package; the answer comes back through onActivityResult with
     * WRITE_SETTINGS_PERMISSION_REQUEST_CODE.
     */
    private void requestWriteSettingsPermission(int which, int itemIndex) {

        pendingPermissionType = which;
        pendingTrackIndex = itemIndex;

        String explainMsg = getString(R.string.write_settings_permission_request);

        showPermissionDialog(
            explainMsg,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:

                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                            startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);

                            break;

                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Cancel
                            pendingPermissionType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
            }
        );
    }


    /**
     * Both buttons share one listener, which tells them apart by the button constant passed to
     * onClick; dismissing by back goes to the cancel listener.
     */
    private void showPermissionDialog(String explainMsg, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {

        AlertDialog.Builder alert =
                new AlertDialog.Builder(this)
                        .setMessage(explainMsg)
                        .setPositiveButton(android.R.string.ok, listener)
                        .setNegativeButton(android.R.string.cancel, listener)
                        .setOnCancelListener(cancelListener);

        alert.create().show();
    }

    private boolean hasTelephony() {

        // Starts true, so a null TelephonyManager counts as a phone; only PHONE_TYPE_NONE turns it
        // off.
        boolean telephonyEnabled = true;

        TelephonyManager tm = (TelephonyManager) getSystemService(
                Context.TELEPHONY_SERVICE);

        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
            telephonyEnabled = false;

        return telephonyEnabled;
    }

    /**
     * Runs checks in order, each showing a long toast and stopping: storage mounted, playlist
     * present, index valid, not a live stream, and a telephony device for ringtones. Then
     * SetRingtoneService gets the item, playlist folder and RingtoneManager type.
     */
    private void setRingtoneFor(int itemIndex, int which) {

        if (!isExternalStorageMounted()) {
            Toast.makeText(Radio264169.this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(which)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(itemIndex) ?
                playlist.getItem(itemIndex) : null;

        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_live_stream, ringtoneTypeName(which)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && which == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this,R.string.unable_to_set_ringtone_on_wifi,Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);

        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", which);

        startService(intent);
    }

    private String ringtoneTypeName(int type) {

        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:        return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_RINGTONE:     return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION: return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * May run before the options menu exists; the request is then recorded in progressActive and
     * replayed by onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        // It may be called before the options menu is created
        if (refreshMenuItem == null) {
            progressActive = true;
        } else {
            MenuItemCompat.expandActionView(refreshMenuItem);
            // Cleared because the request has been carried out.
            progressActive = false;
        }
    }

    private void hideRefreshAction() {

        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Cleared in both cases, so a collapse also cancels any deferred expand.
        progressActive = false;
    }

    private void loadPlaylist() {

        // An explicit EXPAND request makes the manager rebuild the list from the resource arrays.
        // The result is saved to "Radio264169_playlist.json" and announced with a
        // PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio264169.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio264169_PlaylistManager.class);

        // The empty playlist carries only the name, source, modes and owner; the manager fills its
        // items from the resource arrays in the intent. Repeat always starts OFF while shuffle
        // comes from saved preferences.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Radio264169" + "/" + "radio_playlist";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Playlist newPlaylist = builder.build();

        // The playlist is put into the manager's static slot before the service is started.
        Radio264169_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264169_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264169_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264169_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264169_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                "Radio264169" + "_playlist.json");
        // Asks the manager to save the expanded result under the same file name that the LOAD and
        // SAVE intents use.
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The progress action stays expanded until PLAYLIST_EXPANDED or an ERROR_EXPANDING status
        // arrives.
        showRefreshAction();
    }

    private void applyToolbarColors(int toolbarTextColor) {

        // -1 means no color was supplied; the text color is then read from the toolbar theme, and
        // controlColor stays unchanged when the theme has no toolbar_theme attribute.
        if (toolbarTextColor == -1) {

            int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (toolbarThemeResId != 0) {

                toolbarTextColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(
                                this, toolbarThemeResId));

                controlColor = toolbarTextColor;
            }

        } else {

            controlColor = toolbarTextColor;
        }

        // Blend the toolbar theme with the control color
        controlColorBlend = controlColor;

        int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        // The blend is the theme's secondary text color computed against controlColor, and stays
        // equal to controlColor without a toolbar theme.
        if (toolbarThemeResId != 0) {

            controlColorBlend =
                    ThemeUtils.getSecondaryTextColor(
                            ThemeUtils.getThemedContext(
                                    this, toolbarThemeResId), controlColor);
        }


        ImageView btnPlay = (ImageView) findViewById(R.id.play);

        if (btnPlay != null)
            btnPlay.setColorFilter(controlColor,
                    PorterDuff.Mode.SRC_IN);


        ImageView btnPause = (ImageView) findViewById(R.id.pause);

        if (btnPause != null)
            btnPause.setColorFilter(controlColor,
                    PorterDuff.Mode.SRC_IN);


        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null)
            trackTitle.setTextColor(controlColor);


        TextView timeCurrent = (TextView) findViewById(R.id.time_current);

        if (timeCurrent != null)
            timeCurrent.setTextColor(controlColor);


        ImageView btnStop = (ImageView) findViewById(R.id.stop);

        if (btnStop != null)
            btnStop.setColorFilter(controlColor,
                    PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void onToolbarSwatchReady(int paletteSwatch, int textColor) {

        // -1 means the palette gave no swatch, so the background is left alone but the text colors
        // are still applied.
        if (paletteSwatch != -1) {

            // For indicators background color
            toolbarColor = paletteSwatch;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);

            if (controls != null) {

                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * These static helpers take the owning activity and give classes outside it access to its
     * private members; showTrackInfoOf does the full dialog update, while the others perform
     * single steps of it.
     */
    static void showTrackInfoOf(Radio264169 owner, AudioItem item, ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    // Clears the finished lookup, as showTrackInfo does.
    static void clearTrackInfoTask(Radio264169 owner) {
        owner.trackInfoTask = null;
        owner.pendingTrackInfoItem = null;
    }

    static void resetTrackInfoScroll(Radio264169 owner) {
        owner.trackScrollReset();
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    static void removeTrackInfoDialog(Radio264169 owner) {
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Overridden with an empty body, so nothing runs when the user leaves the activity through the
     * home action.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Sets up the controls and list, restores dialog and refresh state, decides the autoplay
        // requests, then either asks the manager to load an expandable playlist or builds it
        // straight from resources.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264169_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null) {
            // The stub is replaced by the radio controls layout; setInflatedId with NO_ID keeps
            // the layout root's own id instead of giving it a new one.
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(android.view.View.NO_ID);
            View inflatedView = viewStub.inflate();

            // If inflation gives no view, the stub is hidden so it takes no space.
            if (inflatedView == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        // The list is treated as fixed in size, so content changes do not trigger a relayout of
        // the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1)
            accentColor = AppInfo.getAppNameResId(this);

        boolean alreadyDisplayingList;

        if (savedInstanceState != null) {

            // Restoring a showing dialog or an unfinished lookup marks the list as already
            // displayed, which later drops the cache age limit to zero.
            alreadyDisplayingList = savedInstanceState.getBoolean("ShowingTrackInfo");

            showingTrackInfo = alreadyDisplayingList;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                alreadyDisplayingList = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");

            // Restores the title text right away, before the service has reported anything.
            if (statusText != null)
                setTrackTitle(statusText);

            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {

            alreadyDisplayingList = false;
        }

        boolean appLaunched = false;
        Intent launchIntent = getIntent();

        if (launchIntent != null) {
            // The autoplay index is taken from the intent only on a fresh creation, so a rotation
            // does not start the track again.
            autoPlayTrack = savedInstanceState == null ? launchIntent.getIntExtra(EXTRA_AUTOPLAY_TRACK_INDEX, -1) : -1;
            appLaunched = launchIntent.getBooleanExtra(KEY_APP_LAUNCHED, false);
        }

        // A launch whose intent has KEY_APP_LAUNCHED set never starts track 0 on its own.
        autoStartPending = savedInstanceState == null && !appLaunched;

        // While the manager is not loading, the playlist source is chosen anew; if it is loading,
        // only the refresh state is set and the result arrives by broadcast.
        if (!Radio264169_PlaylistManager.isLoading(this)) {

            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Radio264169_track_types, R.array.Radio264169_track_files);

            if (playlistExpandable) {

                refreshNeeded = true;

                // 86400000 ms is 24 hours; when a dialog or lookup is being restored, 0 is passed
                // instead.
                long maxAge = !showingTrackInfo && !alreadyDisplayingList ? 86400000L : 0L;

                Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio264169.PlaylistManager.action.LOAD",
                        null, this, Radio264169_PlaylistManager.class);

                intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                                        "Radio264169" + "_playlist.json");
                intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                        maxAge);

                startService(intent);

            } else {

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Radio264169" + "/" + "radio_playlist";

                // Builds the items from four parallel resource arrays, the same ones loadPlaylist
                // sends to the manager, so no service round trip is needed.
                builder = builder.fromResources(
                        this, R.array.Radio264169_track_files,
                        R.array.Radio264169_track_titles,
                        R.array.Radio264169_track_descriptions,
                        R.array.Radio264169_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                // Runs before the service is bound, so this call only fills the list; any start
                // request waits for onServiceConnected.
                refreshList();
            }

        } else {

            if (savedInstanceState == null) {

                // Recomputed only on a fresh creation; after recreation the restored value is
                // kept.
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264169_track_types,
                        R.array.Radio264169_track_files);

                refreshNeeded = playlistExpandable;
            }

            // Shows the progress action if an expansion is already running from an earlier
            // instance.
            if (Radio264169_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Use volume rocker for music volume in all cases
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        // The current rotation is stored, if a display is available.
        if (display != null)
            displayRotation = display.getRotation();

        // -1 makes the control colors come from the toolbar theme until the palette swatch
        // arrives.
        applyToolbarColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Context menu group ids, each naming an action. The row position goes into the item id, so
     * one group covers every row.
     */
    private static final int RINGTONE = 1;
    private static final int NOTIFICATION_SOUND = 2;
    private static final int ALARM_SOUND = 3;
    private static final int SEE_TRACK_INFO = 6;

    /**
     * Dialog ids are separate from menu groups, so sharing the value 3 with ALARM_SOUND does not
     * clash.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    /**
     * Permission request codes equal the menu groups, so onRequestPermissionsResult can switch on
     * the same values that setRingtoneWithPermission passes as which.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = RINGTONE;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = NOTIFICATION_SOUND;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = ALARM_SOUND;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    private static final String KEY_APP_LAUNCHED = "fromNotification";
    private static final String EXTRA_AUTOPLAY_TRACK_INDEX = "AutoPlayTrack";

    /**
     * Row to start once playlist and service are ready; -1 means none.
     */
    private int autoPlayTrack = -1;

    private int displayRotation = -1;

    /**
     * Created in onCreateDialog and read by onPrepareDialog and onSaveInstanceState; a removed
     * dialog leaves this pointing at its old view until a new one is created.
     */
    private View trackInfoView;
    /**
     * Text and scroll state of the track info dialog; all of it is saved in onSaveInstanceState
     * and restored in onCreate.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; it is set before showing the progress dialog, consumed in
     * onPrepareDialog, and cleared when a result arrives or the lookup is cancelled.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a value written on another thread is seen by isNewStream on the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Saved and restored so a recreated activity keeps showing the dialog; both its OK button and
     * cancel clear it.
     */
    boolean showingTrackInfo;

    @Override
    public void onStart() {

        super.onStart();

        // Re-read at every start, so a preference change made elsewhere is picked up on return.
        streamType = PodcastPreferences.getPlayerMode(this);

        // Binds with the START action and a player type extra; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent(
                    "com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);

            intent.putExtra(
                    "com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);

            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache connection starts the background cache sync once bound.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all three, which keeps each registered at most once.
        if (audioServiceReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            // The filter requires CATEGORY_DEFAULT as well as a listed action to match.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }

        if (setRingtoneReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }

        if (playlistManagerReceiver == null) {

            IntentFilter intentFilter =
                    new IntentFilter("com.mivorio.dev641680.app723642.Radio264169.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev641680.app723642.Radio264169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                    "com.mivorio.dev641680.app723642.Radio264169.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                    "com.mivorio.dev641680.app723642.Radio264169.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                    "com.mivorio.dev641680.app723642.Radio264169.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }

        // Refreshes the controls at once if the service is already bound; a new binding refreshes
        // again in onServiceConnected.
        updatePlayerUi();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Expandable playlists are written back by the manager unless a save is already running.
        if (playlistExpandable) {
            if (!Radio264169_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancels the cache sync so it stops between items and onPostExecute does not touch the
        // list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding mirrors onStart; the flags are reset so the next onStart binds again.
        // audioService itself is kept until onDestroy.
        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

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

        // View references are dropped so the lazy lookups find them again, and updatePlayerUi
        // rewrites the title.
        trackTitleView = null;

        seekBar = null;

        // Collapses the refresh action and cancels any deferred expand request.
        hideRefreshAction();
    }

    /**
     * Hands the current playlist to the manager through its static slot, then starts the SAVE
     * action for the same file name used by LOAD and EXPAND.
     */
    private void savePlaylist() {

        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio264169.PlaylistManager.action.SAVE",
                null, this, Radio264169_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                "Radio264169" + "_playlist.json");

        Radio264169_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    @Override
    public void onDestroy() {

        // Cancelling the lookup here means the task should not later post into the destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For the info dialog each section (artist, album, year, server, description) is shown
        // with its heading and rule only when its text is non-empty, and hidden otherwise.
        if (id == DIALOG_TRACK_INFO && showingTrackInfo && trackInfoView != null) {

            TextView descriptionText;
            View descriptionHeading;
            View descriptionLine;
            TextView shoutcastText;
            View shoutcastHeading;
            View shoutcastLine;
            TextView yearText;
            View yearHeading;
            View yearLine;
            TextView albumText;
            View albumHeading;
            View albumLine;
            TextView artistText;
            View artistHeading;
            View artistLine;

            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleText != null) {
                // An empty or null title is replaced by the track_has_no_title string.
                titleText.setText(
                        trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle
                                : getString(R.string.track_has_no_title));
            }

            artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            artistLine = trackInfoView.findViewById(R.id.artist_line);
            artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

            boolean hasArtistInfo = trackInfoArtist != null && trackInfoArtist.length() > 0;

            if (hasArtistInfo) {

                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {

                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }

            } else {

                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }


            albumHeading = trackInfoView.findViewById(R.id.album_heading);
            albumLine = trackInfoView.findViewById(R.id.album_line);
            albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

            boolean hasAlbumInfo = trackInfoAlbum != null && trackInfoAlbum.length() > 0;

            if (hasAlbumInfo) {

                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {

                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }

            } else {

                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }


            yearHeading = trackInfoView.findViewById(R.id.year_heading);
            yearLine = trackInfoView.findViewById(R.id.year_line);
            yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

            boolean hasYearInfo = trackInfoYear != null && trackInfoYear.length() > 0;

            if (hasYearInfo) {

                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {

                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }

            } else {

                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }


            shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            boolean hasShoutcastInfo = trackInfoShoutcast != null && trackInfoShoutcast.length() > 0;

            if (hasShoutcastInfo) {

                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {

                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }

            } else {

                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }


            descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            descriptionLine = trackInfoView.findViewById(R.id.description_line);
            descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

            boolean hasDescriptionInfo =
                    trackInfoDescription != null && trackInfoDescription.length() > 0;

            if (hasDescriptionInfo) {

                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {

                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // Restore the saved scroll position once the description is laid out
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }

            } else {

                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO && pendingTrackInfoItem != null) {

            final AudioItem item = pendingTrackInfoItem;

            if (item.type.isLiveStream()) {

                // A stream already known to fail, or with no uri, skips the network and shows the
                // dialog with empty server info at once.
                if (isNewStream(item.uri)) {
                    pendingTrackInfoItem = item;
                    // The task is stored so cancelling the progress dialog or onDestroy can stop
                    // it.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio264169StreamInfoListener(this, item));
                    trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(item.uri);
                } else {
                    showTrackInfo(item, ShoutcastInfo.empty());
                }
            } else {

                pendingTrackInfoItem = item;

                Radio264169TrackInfoListener listener = new Radio264169TrackInfoListener(this, item);

                if (item.isAsset()) {
                    MetadataLoader metadataLoader = new MetadataLoader(listener);
                    trackInfoTask = metadataLoader;

                    try {
                        String fileName = item.uri;
                        String playlistFolder = playlist != null ? playlist.folder : null;
                        // A playlist folder is put in front of the asset name: folder "radio" and
                        // uri "a.mp3" open "radio/a.mp3"; a null or empty folder opens the uri as
                        // is.
                        if (playlistFolder != null && !"".equals(playlistFolder)) {
                            fileName = playlistFolder + "/" + fileName;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(fileName);
                        metadataLoader.execute(afd);
                    } catch (IOException e) {
                        e.printStackTrace();

                        // When the asset cannot be opened, the lookup is abandoned and a fallback
                        // runnable is posted, presumably to show what the item itself holds.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Radio264169TrackInfoFallbackRunnable(this, item));
                        }
                    }
                } else {
                    StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(listener);
                    trackInfoTask = streamTrackInfoTask;
                    streamTrackInfoTask.execute(item.uri);
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {

            if (handler != null) {
                handler.post(new Radio264169TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Managed dialogs are created once and reused until removeDialog, so each creation inflates a
     * fresh trackInfoView that later preparations fill in.
     */
    @Override
    protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:

                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                                        .setTitle(R.string.track_info_dialog_title)
                                        .setView(trackInfoView)
                                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Clearing the flag stops onPrepareDialog and
                                                // onSaveInstanceState from treating the dialog as
                                                // showing.
                                                showingTrackInfo = false;
                                            }
                                        })
                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                                            @Override
                                            public void onCancel(DialogInterface dialog) {
                                                showingTrackInfo = false;
                                            }
                                        }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog pdialog = new ProgressDialog(Radio264169.this);
                dialog = pdialog;
                pdialog.setMessage(getString(R.string.getting_track_info));
                // Indeterminate because the lookups report no progress.
                pdialog.setIndeterminate(true);

                pdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {

                        // The dialog is removed only when a task exists, so the next request gets
                        // a new dialog and a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }


    @Override
    public void onClick(View v) {

        // Dispatches the control buttons and the shuffle and repeat indicators by view id; each
        // playback action is sent to the service as an intent, not as a direct call.
        if (v != null) {

            int id = v.getId();

            if (id == R.id.play) {

                if (audioService != null) {

                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(
                            audioService.getPlayAction(), null, this, audioService.getClass());

                    // Resumes at the playlist's current row, or at 0 when there is no playlist.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;

                    intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);

                    startService(intent);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {

                if (audioService != null) {

                    Intent intent = new Intent(
                            audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }

            } else if (id == R.id.stop) {

                if (audioService != null) {

                    Intent intent = new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

            } else if (id == R.id.prev) {

                // When the service plays this playlist it moves the track; otherwise only the
                // local current row changes and the list is redrawn to show it.
                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(
                            audioService.getPreviousAction(), null, this, audioService.getClass());

                    startService(intent);

                } else if (playlist != null) {

                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.next) {

                if (isPlayingThisPlaylist()) {

                    Intent intent = new Intent(
                            audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);

                } else if (playlist != null) {

                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();

                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }

            } else if (id == R.id.indicator_shuffle) {

                // Toggles based on the saved mode, since getPlaylistMode reads preferences first.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));

            } else if (id == R.id.indicator_repeat) {

                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again; a missing playlist
                // or mode counts as OFF.
                switch (playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                }
            }
        }
    }

    private void trackScrollReset() {
        trackInfoScrollY = 0;
    }

    @Override
    public void onItemClick(int position) {

        // Negative positions, such as a row no longer in the adapter, are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {

        // The menu is built only for a valid row; the row position is stored as each entry's item
        // id so onContextItemSelected knows which row was chosen.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem selectedItem = playlist.getItem(position);

        if (selectedItem != null) {

            menu.setHeaderTitle(selectedItem.title);

            menu.add(SEE_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);

        } else {

            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs a telephony device, the same check setRingtoneFor repeats.
        if (ringtoneAllowed && hasTelephony()) {

            menu.add(RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {

            menu.add(NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {

            menu.add(ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {

            // Group 4 is the share action, handled as case 4 in onContextItemSelected.
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is the row position put there by onItemContextMenu; the group id picks the
        // action.
        int itemIndex = item.getItemId();

        if (itemIndex != -1) {

            Intent intent;

            // Unknown groups go to super; every handled group returns true, even when its gate
            // flag stops it.
            switch (item.getGroupId()) {
                default:
                    return super.onContextItemSelected(item);

                // A ringtone needs write-settings access first, then storage permission. Example
                // for row 5 without write access: the settings screen opens, onActivityResult sees
                // code 50, then setRingtoneWithPermission(1, 5) runs.
                case RINGTONE:

                    if (!ringtoneAllowed)
                        break;

                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(RINGTONE, itemIndex);
                    } else {

                        setRingtoneWithPermission(RINGTONE, itemIndex);
                    }
                    break;

                case NOTIFICATION_SOUND:

                    if (!notificationAllowed)
                        break;

                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(NOTIFICATION_SOUND, itemIndex);
                    } else {

                        setRingtoneWithPermission(NOTIFICATION_SOUND, itemIndex);
                    }
                    break;

                case ALARM_SOUND:

                    if (!alarmAllowed)
                        break;

                    if (!canWriteSettings()) {
                        requestWriteSettingsPermission(ALARM_SOUND, itemIndex);
                    } else {

                        setRingtoneWithPermission(ALARM_SOUND, itemIndex);
                    }
                    break;

                case 4: // Share

                    if (!shareAllowed)
                        break;

                    intent = null;

                    String msgToShare;

                    AudioItem track = null;

                    if (playlist != null) {
                        track = playlist.getItem(itemIndex);
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                        break;
                    }

                    if (track == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        break;
                    }

                    // Falls back to the app name in the listening_to string if the description
                    // comes out empty.
                    msgToShare = describeItem(track);

                    if (msgToShare.length() == 0) {
                        msgToShare = getString(R.string.listening_to,
                                AppInfo.getAppName(this, accentColor));
                    }

                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, msgToShare);

                    if (intent != null)
                        startActivity(intent);

                    break;

                case SEE_TRACK_INFO:

                    if (playlist == null)
                        break;

                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null) {

                        // The item is stored before showDialog, since preparing the progress
                        // dialog reads it and starts the lookup.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                    break;

                // Download then play: the cache service gets a PendingIntent that starts
                // AudioService on this row, carrying the playlist id, the manager prefix, the
                // title and a nested PendingIntent that reloads the saved playlist.
                case 11: // Download and play

                    if (playlist == null)
                        break;

                    final AudioItem reloadItem = playlist.getItem(itemIndex);

                    if (reloadItem == null || !reloadItem.isDownloadable() || reloadItem.type.isLiveStream()) {
                        break;
                    }

                    // Each PendingIntent gets its own code from IdGenerator, so the play and
                    // reload intents stay separate entries.
                    int requestCode = IdGenerator.next();
                    Playlist reloadPlaylist = playlist;
                    String coverTitle = reloadItem.title;
                    Intent playIntent = new Intent(
                            "com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", itemIndex);
                    playIntent.putExtra(
                            "com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                    if (reloadPlaylist != null)
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID",
                                reloadPlaylist.id);
                    playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio264169_PlaylistManager.getActionPrefix());
                    if (coverTitle != null && !coverTitle.isEmpty())
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", coverTitle);
                    Intent loadIntent = Radio264169_PlaylistManager.createLoadIntent(
                            this, "Radio264169" + "_playlist.json");
                    playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(
                                    this, IdGenerator.next(), loadIntent, 0));
                    PendingIntent pending = PendingIntent.getService(
                            this, requestCode, playIntent, 0);

                    if (pending != null) {
                        // When the cache service is not bound, the same request is sent as a
                        // DOWNLOAD intent with autoplay and the play PendingIntent attached.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(reloadItem.uri,
                                    false, true, pending);
                        } else {
                            intent = new Intent(
                                    "com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI",
                                    reloadItem.uri);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", pending);
                            startService(intent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    } else {

                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }

                    break;

                // Download only: the same checks as above, but no autoplay intent is attached.
                case 12: // Download

                    if (playlist == null)
                        break;

                    final AudioItem downloadItem = playlist.getItem(itemIndex);

                    if (downloadItem == null || !downloadItem.isDownloadable() || downloadItem.type.isLiveStream()) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(downloadItem.uri);
                    } else {
                        intent = new Intent(
                                "com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", downloadItem.uri);
                        intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                        startService(intent);
                    }

                    break;

                case 13:

                    if (playlist == null)
                        break;

                    // Cancelling works only while the cache service is bound; there is no intent
                    // fallback.
                    if (audioCacheService != null) {

                        final AudioItem cancelItem = playlist.getItem(itemIndex);

                        if (cancelItem != null) {
                            audioCacheService.cancelDownload(cancelItem.uri);
                        }
                    }

                    break;

                case 19: // Delete

                    if (playlist == null)
                        break;

                    final AudioItem removeItem = playlist.getItem(itemIndex);

                    if (removeItem == null)
                        break;

                    // Deletes the cached copy directly when bound, otherwise through a DELETE
                    // intent.
                    if (audioCacheService != null)
                        audioCacheService.deleteCache(removeItem.uri);
                    else {
                        intent = new Intent(
                                "com.mivorio.dev641680.app723642.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", removeItem.uri);
                        startService(intent);
                    }

                    break;

                case 14:
                case 15:

                    playTrack(itemIndex);

                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;

                case 16: // Pause track

                    // Pausing applies only when the row is the current track of the playlist the
                    // service is playing.
                    if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemIndex))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(pauseIntent);
                    }
                    break;

                case 17: // Stop track

                    if (audioService != null && playlist != null &&
                            (playlist.isSamePlaylist(audioService.getPlaylist())
                                    && playlist.isCurrentIndex(itemIndex))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent stopIntent = new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                        startService(stopIntent);
                    }
                    break;

                case 18:

                    if (audioService == null || playlist == null)
                        break;

                    boolean updateAdapter;

                    // For the current playing row, playback stops; in every case with the cache
                    // service bound, the entry size is reset to 0 and the list is redrawn.
                    if (playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(itemIndex)) {

                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (audioCacheService != null)
                            audioCacheService.setEntrySize(playlist.getUri(itemIndex), 0);

                        updateAdapter = true;

                    } else if (audioCacheService != null) {

                        audioCacheService.setEntrySize(playlist.getUri(itemIndex), 0);

                        updateAdapter = true;
                    } else {
                        updateAdapter = false;
                    }

                    if (updateAdapter) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    break;
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Keeps the share item only when allowed, and keeps the refresh item only while
        // refreshNeeded; removed items cannot be selected later.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionAllowed) {

            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {

                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            // Remove any we don't need
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded) {

            refreshMenuItem = menu.findItem(R.id.refresh);

            // Replays an expand request made before the menu existed.
            if (progressActive)
                showRefreshAction();
        } else {
            // Remove any we don't need
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls an overload of the superclass that takes the inflater and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            case R.id.share:

                String musicInfo = "";

                // Share text comes first from the service's now-playing text, skipping the
                // no_track placeholder, with the current item's uri appended when it shows URLs;
                // otherwise it describes the playlist's current row.
                if (audioService != null && audioService.hasTrack()) {

                    String trackTitle = audioService.getNowPlayingText();

                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {

                        musicInfo = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null && currentItem.showsUrl()) {
                        if (musicInfo.length() > 0)
                            musicInfo += " ";
                        musicInfo += currentItem.uri;
                    }

                } else if (playlist != null && playlist.getCurrentIndex() != -1) {

                    musicInfo = describeItem(playlist.getCurrentItem());
                }

                String msgToShare = musicInfo;

                // Falls back to the app name when nothing describes the playing track.
                if (musicInfo.length() == 0) {
                    msgToShare = getString(R.string.listening_to, AppInfo.getAppName(this, accentColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, msgToShare);

                startActivity(intent);
                handled = true;
                break;

            // Always reports that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(Radio264169.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_on:
                // handled stays false for the shuffle items, so the item is also passed to super
                // after the mode is saved.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(
                            audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            case R.id.refresh:

                // The scroll position is saved before the reload so refreshList can put the list
                // back at the same row.
                saveScrollPosition();

                loadPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                handled = true;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private boolean isPlayingThisPlaylist() {

        // True only when the bound service holds a playlist that isSamePlaylist matches with this
        // one; every UI update from the service is filtered through this.
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Hands the loaded playlist to the audio service, keeping the current track
     * when the service is already playing an equivalent playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {

        // Both callers have already assigned newPlaylist to the playlist field, so the equals test
        // below compares the service's playlist with the new one.
        if (audioService != null && newPlaylist != null) {

            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null) {

                Playlist.prepare();

                if (!currentPlaylist.equals(playlist)) {

                    // A service busy with a different playlist is left untouched, and this method
                    // then hands nothing over.
                    if (!currentPlaylist.isSamePlaylist(newPlaylist))
                        return;

                    int currentTrack = currentPlaylist.getCurrentIndex();

                    // The service's index is kept if its item matches the playing item; otherwise
                    // the new list is searched by item, then by uri. Example: service at row 3
                    // playing X, which sits at row 5 in the new list, gives row 5.
                    if (currentTrack == -1 || !AudioItem.areSame(
                            currentPlaylist.getItem(currentTrack), audioService.getCurrentItem())) {

                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null) {
                            currentTrack = newPlaylist.indexOf(playingItem);
                            if (currentTrack == -1)
                                currentTrack = newPlaylist.indexOfUri(playingItem.uri);
                        } else {
                            currentTrack = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentTrack))
                        newPlaylist.setCurrentIndex(currentTrack);
                }

                // The playback state is copied so the new list shows the same playing or paused
                // marks.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent resultData) {

        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                // Returning from the settings screen resumes the pending ringtone request only if
                // access is now granted and a request is stored; otherwise the pending state is
                // cleared.
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1)
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                } else {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, resultData);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // A grant sets the sound for the stored row; a denial does nothing. The pending state is
        // cleared after any result, including unrelated codes passed to super.
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {

                    setRingtoneFor(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Keys in the activity's own preferences file, separate from the file getPrefs opens.
     */
    private static final String SCROLL_POSITION_KEY = "listIndex";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String CURRENT_TRACK_KEY = "currentTrack";

    private Playlist.ShuffleMode getPlaylistMode() {

        SharedPreferences prefs = getPrefs();
        // A saved name must match a ShuffleMode constant exactly; valueOf throws for any other
        // text. Without a saved value the mode comes from this playlist, then from the service,
        // and finally SEQUENTIAL.
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ?
                Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {

            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void restoreScrollPosition() {

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Defaults to row 0 when nothing has been saved.
            int scrollIndex = prefs.getInt(SCROLL_POSITION_KEY, 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(scrollIndex);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {

            // Saves the first fully visible row; -1, meaning no row is fully visible or the list
            // is empty, becomes 0.
            int scrollIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (scrollIndex == -1)
                scrollIndex = 0;

            // Save app state in shared preferences
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(SCROLL_POSITION_KEY, scrollIndex);

                    // Playback state and current row are stored only when a playlist exists.
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    private CacheSettingsTask cacheSyncTask;

    /**
     * Reconciles cache entries with the files on disk and the service's playback state on a
     * background thread, then redraws the list if anything changed; radio must be set before
     * execute.
     */
    final class CacheSettingsTask extends AsyncTask<Void, Void, Boolean> {

        Radio264169 radio;

        @Override
        protected Boolean doInBackground(Void... notUsed) {

            final Playlist playlist = this.radio.playlist;

            boolean updateAdapterNeeded = false;

            // Nothing is checked without both a playlist and a bound cache service.
            if (playlist != null && this.radio.audioCacheService != null) {

                boolean enabled = CacheSettings.isEnabled();
                boolean networkAvailable = DeviceStatus.isNetworkAvailable();

                AudioService audioService = this.radio.audioService;

                if (audioService != null) {

                    // When the service plays another playlist, the current item is
                    // AudioItem.empty(), so no row is treated as the current track.
                    boolean isCurrent = this.radio.playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                    final int count = this.radio.playlist.size();

                    // The loop checks isCancelled on each pass so onStop can end it between items.
                    for (int index = 0; index < count && !isCancelled(); ++index) {

                        AudioItem audioItem = this.radio.playlist.getItem(index);

                        if (audioItem == null)
                            continue;

                        String id = audioItem.uri;

                        boolean isCurrentTrack = audioItem.isSameAs(currentItem);

                        if (this.radio.audioCacheService.hasEntry(id)) {

                            CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(id);

                            // An entry marked cached loses the mark if caching is off or its file
                            // is gone; a DOWNLOADED entry gains the mark if its file exists, or
                            // drops to NONE.
                            if (cacheItem.cached) {
                                if (!(enabled && this.radio.isCachedFilePresent(cacheItem.fileName))) {
                                    this.radio.audioCacheService.setEntryFlag(id, false);
                                    updateAdapterNeeded = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (enabled && this.radio.isCachedFilePresent(cacheItem.fileName)) {
                                    this.radio.audioCacheService.setEntryFlag(id, true);
                                } else {
                                    this.radio.audioCacheService.setEntryStatus(id, CacheItem.CacheState.NONE);
                                }
                                updateAdapterNeeded = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // Queued downloads restart only while the network is available;
                            // PLAYING or STREAMING marks left on rows that are not the current
                            // track become STOPPED.
                            if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    this.radio.audioCacheService.downloadFile(audioItem.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                    && (!isCurrent || !isCurrentTrack)) {

                                this.radio.audioCacheService.setEntryStatus(
                                        id, CacheItem.CacheState.STOPPED);
                                updateAdapterNeeded = true;
                            }
                        }

                        // The current track takes its mark from the service: STREAMING or PLAYING
                        // while playing, PAUSED when paused, and no change when stopped.
                        if (isCurrent && isCurrentTrack) {

                            if (audioService.isPlaying()) {
                                this.radio.audioCacheService.setEntryStatus(id,
                                                    audioService.isStreaming() ?
                                                        CacheItem.CacheState.STREAMING
                                                            : CacheItem.CacheState.PLAYING);
                                updateAdapterNeeded = true;

                            } else if (audioService.isPaused()) {
                                this.radio.audioCacheService.setEntryStatus(
                                        id, CacheItem.CacheState.PAUSED);
                                updateAdapterNeeded = true;
                            }
                        }
                    }
                } else {

                    // Without a bound audio service only the file check runs; entries needing no
                    // change skip setting the redraw flag.
                    final int count = this.radio.playlist.size();

                    for (int index = 0; index < count && !isCancelled(); ++index) {

                        AudioItem audioItem = this.radio.playlist.getItem(index);

                        if (audioItem == null)
                            continue;

                        String id = audioItem.uri;

                        if (this.radio.audioCacheService.hasEntry(id)) {

                            CacheItem cacheItem = this.radio.audioCacheService.getCacheItem(id);

                            if (cacheItem.cached) {
                                if (enabled && this.radio.isCachedFilePresent(cacheItem.fileName))
                                    continue;
                                this.radio.audioCacheService.setEntryFlag(id, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (enabled && this.radio.isCachedFilePresent(cacheItem.fileName)) {
                                    this.radio.audioCacheService.setEntryFlag(id, true);
                                } else {
                                    this.radio.audioCacheService.setEntryStatus(id, CacheItem.CacheState.NONE);
                                }
                            }
                            updateAdapterNeeded = true;
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService audioCacheService = this.radio.audioCacheService;
            }

            return updateAdapterNeeded;
        }

        @Override
        protected void onPostExecute(Boolean shouldUpdateAdapter) {

            // The list is redrawn only if the task was not cancelled and some entry changed.
            if (!isCancelled() && shouldUpdateAdapter && this.radio.recyclerView != null) {

                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * On connect the service is read from the binder and the controls updated; the service's
     * playlist replaces ours when it is the same one, or ours is given to the service when it has
     * none. Then any pending start request runs.
     */
    private ServiceConnection audioServiceConnection = new
            ServiceConnection() {

                @Override
                public void onServiceConnected(
                        ComponentName className,
                        IBinder service) {
                    ServiceBinder binder = (ServiceBinder) service;
                    audioService = (AudioService) binder.serviceReference.get();
                    serviceBound = true;

                    updatePlayerUi();

                    // A paused service playing this playlist starts the blinking time display.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        startBlinking();
                    }

                    if (playlist != null && audioService != null) {

                        final Playlist currentPlaylist = audioService.getPlaylist();

                        if (currentPlaylist != null && currentPlaylist.size() != 0) {

                            if (playlist.isSamePlaylist(currentPlaylist)) {

                                // Adopting the service's instance lets the list follow the track
                                // changes the service makes.
                                playlist = currentPlaylist;
                                audioService.playerType = 3;

                                audioService.setAutoPlay(shouldUseCache());

                                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                                if (adapter != null)
                                    adapter.setPlaylist(currentPlaylist);
                            }

                        } else {

                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;

                            audioService.setAutoPlay(shouldUseCache());
                        }

                        // An explicit row wins and also cancels the first-launch start. Unlike
                        // refreshList, it plays even if the service is busy.
                        if (autoPlayTrack >= 0) {

                            playTrack(autoPlayTrack);

                            autoPlayTrack = -1;

                            autoStartPending = false;

                            return;
                        }

                        // This is reached only when no explicit index was requested.
                        // autoStartPending is cleared after the first attempt, so a later
                        // reconnect does not start track 0 again. As in refreshList, track 0
                        // starts only if the service is stopped, or paused on another playlist.
                        if (autoStartPending) {

                            if (audioService.isStopped() || (audioService.isPaused()
                                    && !playlist.isSamePlaylist(audioService.getPlaylist())))
                                playTrack(0);

                            autoStartPending = false;
                        }
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    // Only the bound flag is cleared; audioService keeps its last reference.
                    serviceBound = false;
                }
            };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheBound = true;

            // Selects the shared cache index file and merges this screen's own entries into it
            // before the sync task reads them.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Radio264169_cache.dat");
            cacheSyncTask = new CacheSettingsTask();
            cacheSyncTask.radio = Radio264169.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName emcName) {
            cacheBound = false;
            // The progress ticker is dropped with the connection.
            progressTicker = null;
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this screen's playlist.
            if (!isPlayingThisPlaylist())
                return;

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {

                String stateName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");

                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold an exact PlaybackState name; valueOf throws for
                // anything else, including null.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);

                switch (state) {

                    case Stopped:

                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // On stop the title is cleared unless it already shows the no_track text.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {

                            setTrackTitle("");
                        }
                        break;

                    case Paused:

                        updatePlayPauseButtons(false);

                        // Start blinking time view if there is one
                        startBlinking();

                        break;

                    case Playing:

                        // updatePlayerUi restarts the one-second position updates.
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Preparing:

                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        // Preparing already shows the pause button and resets the time to "0:00".
                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setTimeText("0:00");

                        break;

                    default:
                        break;
                }

                // The list is redrawn after every state change so row indicators follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {

                    // Missing positions read as 0, which shows "0:00".
                    int position = intent.getIntExtra(
                            "com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(position);

                    setTimeText(TimeFormatter.format(position));

                } else {
                    // Show only the timer
                    int position = intent.getIntExtra(
                            "com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(position));
                }

            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String nowPlayingText =
                        intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText != null && nowPlayingText.length() != 0) {

                    // A text arriving while stopped is blanked unless the title already shows
                    // no_track; an empty or missing text is replaced by no_track.
                    if (audioService != null &&
                            audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {

                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);

            } else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {

                String errorMessage =
                        intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");

                // Errors are shown in the title line, replacing the track text.
                if (errorMessage != null) {

                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();

            // LOADED replaces the list with the manager's playlist, resetting repeat to OFF and
            // shuffle to the saved mode, syncs it with the service, redraws, saves it and updates
            // the controls.
            if ("com.mivorio.dev641680.app723642.Radio264169.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Computed before the playlist field is replaced, so it compares the service with
                // the previous playlist; a service without a playlist counts as playing it.
                boolean playlistAlreadyPlaying =
                        audioService != null &&
                            (audioService.getPlaylist() == null ||
                             audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode =
                        getPlaylistMode();

                Playlist newPlaylist = Radio264169_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    // Writes the loaded playlist back through the manager's SAVE action.
                    savePlaylist();

                    if (playlistAlreadyPlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {

                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev641680.app723642.Radio264169.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // A playlist that could not be loaded is rebuilt from the resource arrays by
                // expansion.
                loadPlaylist();

            } else if ("com.mivorio.dev641680.app723642.Radio264169.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // EXPANDED follows the LOADED steps without saving here, since loadPlaylist asked
                // the manager to save after expanding, and then collapses the refresh action.
                boolean playlistAlreadyPlaying =
                        audioService != null &&
                            (audioService.getPlaylist() == null ||
                             audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                Playlist.ShuffleMode shuffleMode =
                        getPlaylistMode();

                Playlist newPlaylist = Radio264169_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {

                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshList();

                    if (playlistAlreadyPlaying) {

                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();

            } else if ("com.mivorio.dev641680.app723642.Radio264169.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.mivorio.dev641680.app723642.Radio264169.PlaylistManager.broadcast.ERROR".equals(action)) {

                String status = intent.getStringExtra(
                        "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");

                if (status != null) {

                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // collapses the refresh action, and other statuses are ignored.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {

                        case ERROR_EXPANDING:

                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
}
