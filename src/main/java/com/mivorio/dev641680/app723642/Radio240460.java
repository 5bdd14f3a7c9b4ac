/*
 * Drives a radio screen that lists a playlist in a RecyclerView and controls playback through a
 * bound AudioService, with an AudioCacheService bound beside it for cache bookkeeping. onCreate
 * either builds the playlist straight from resource arrays or asks Radio240460_PlaylistManager to
 * load or expand it, and the manager's local broadcasts later hand the result back through
 * PlaylistManagerReceiver. onStart binds both services and registers three local receivers, and
 * onStop undoes each of these, so the two must stay paired. Buttons, row clicks and row context
 * menus all lead into playTrack or into intents sent to the services, while playlist, audioService
 * and the pending permission fields are state shared by many methods. Track info runs through two
 * dialogs: a progress dialog whose prepare step starts a lookup task, and a result dialog filled
 * from the saved trackInfo fields.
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
 * Receives its own button clicks plus row clicks and row context-menu calls from PlaylistAdapter;
 * refreshAdapter passes this activity into the adapter's constructor, and both adapter callbacks
 * carry the row's playlist index.
 */
public class Radio240460
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean sEnabled = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable returns its
     * answer for this activity and the "material" key.
     */
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();
    protected LinearLayoutManager layoutManager;
    protected RecyclerView playlistView;
    /**
     * Stays -1 unless onCreate finds a default Display, in which case it holds that display's
     * rotation constant.
     */
    private int displayRotation = -1;
    /**
     * Starts at -1 as a not-yet-set marker; onCreate replaces it with the result of
     * AppInfo.getAppNameResId, and both share paths pass it to AppInfo.getAppName when they build
     * the fallback message.
     */
    int themeColor = -1;
    /**
     * Vertical offset of the track-info dialog's ScrollView: captured from the live view in
     * onSaveInstanceState, read back in onCreate, reapplied by onPrepareDialog, and set to 0
     * whenever showTrackInfo fills in new texts.
     */
    int trackInfoScrollY;
    /**
     * True while the result dialog should be on screen; showTrackInfo sets it, the dialog's OK
     * button and cancel listener clear it, and it is saved so that onPrepareDialog refills the
     * rebuilt dialog after recreation.
     */
    boolean showingTrackInfo;
    /**
     * The trackInfo strings are the texts of the result dialog; they are saved and restored
     * together so the dialog can be rebuilt without a new lookup, and onPrepareDialog hides every
     * section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The lookup that onPrepareDialog starts for pendingItem; cancelling the progress dialog or
     * destroying the activity cancels it, and showTrackInfo or clearTrackInfoTask drop the
     * reference once a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with a live stream's uri by isNewBadHtml: only a uri different from this value
     * starts a StreamInfoTask, otherwise the dialog opens at once with empty stream info. Volatile
     * gives any write to it visibility across threads, and it is carried across recreation in the
     * saved state.
     */
    volatile String lastBadHtml;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * True from onServiceConnected until onStop or onServiceDisconnected; onStop unbinds only
     * while it is true, and playTrack binds again when it is false.
     */
    private boolean serviceConnected = false;
    /**
     * Set whenever a bind is requested and cleared in onStop only when the connection came up;
     * with serviceConnected it keeps onStart from issuing a second bind while the first is still
     * waiting for its callback.
     */
    private boolean serviceBinding = false;
    /**
     * Read from PodcastPreferences on every onStart; the STREAM default holds until the first
     * onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * The list this screen shows. It can become the very object the service holds, because
     * onServiceConnected adopts the service's instance when isSamePlaylist matches; from then on
     * index and state changes made on either side show on both.
     */
    private Playlist playlist;
    /**
     * pendingType holds a context-menu target from 1 to 3 and pendingTrack a playlist index while
     * a permission is being sought; -1 in either means nothing is pending, and permission results,
     * declined dialogs and cancels reset both.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    private CacheCallbacks cacheListener;
    /**
     * Null until cacheConnection binds; while null, the cache actions in onContextItemSelected
     * send intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Each of these flags gates one context-menu entry in onItemContextMenu and its handling in
     * onContextItemSelected; the ringtone entry additionally needs hasPhone().
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    private boolean allowShare = false;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true the item is forced into
     * the action bar with a share icon.
     */
    private boolean showShareOption = false;
    private SeekBar seekBar;
    private TextView timeCurrent;
    private TextView trackTitle;
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Flipped on each blinkTimer tick, so it always names the visibility the next tick will apply.
     */
    private boolean labelVisible = false;
    /**
     * True only for a fresh start that did not come from a notification; the first playback
     * attempt in onServiceConnected or refreshAdapter consumes it by setting it back to false.
     */
    private boolean autoPlay;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started by cacheConnection once the cache service is bound and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Receives the AudioService binding that onStart and playTrack request, hands this playlist to
     * the service if it is free, and applies any pending auto play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder; the service comes out of its serviceReference,
            // and the null checks that follow cover a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceConnected = true;
            showsElapsedTime();
            updateFromService();
            // A service that holds this playlist and is paused gets the blinking time label that
            // marks the paused state, the same as a Paused broadcast would give.
            if (audioService != null && isServicePlaying()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            // Playlist hand-off: a service with no playlist or an empty one takes this activity's
            // list, stamped with playerType 3 and auto play from isCachingEnabled, which returns
            // false.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();

                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(isCachingEnabled());
                } else {
                    // A service already on an equal playlist keeps its own instance; the activity
                    // switches to that instance and points the adapter at it, so both show the
                    // same current index and state. A service on another playlist is left
                    // untouched.
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;

                        audioService.playerType = 3;
                        audioService.setAutoPlay(isCachingEnabled());
                        isCachingEnabled();

                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                }

                isCachingEnabled();

                // Auto-play starts only on an empty service, or on this playlist while stopped.
                boolean mayPlay = audioPlaylist == null || audioPlaylist.size() == 0
                        || playlist.isSamePlaylist(audioPlaylist) && audioService.isStopped();

                // An explicit AutoPlayTrack index takes precedence over plain autoPlay. Both are
                // consumed even when mayPlay is false, so a later reconnect cannot start playback.
                // Example: launched with AutoPlayTrack 2 while the service is stopped on this
                // playlist, playTrack(2) runs and autoPlayTrack returns to -1.
                if (autoPlayTrack >= 0) {
                    if (mayPlay) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlay = false;
                } else if (autoPlay) {
                    if (mayPlay) {
                        playTrack(0);
                    }
                    autoPlay = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceConnected = false;
        }
    };
    /**
     * On connect, the cache service is pointed at audio_cache.dat and then merges this screen's
     * own cache file before CacheSyncTask starts, so the task reconciles the merged entries; the
     * task reaches the activity through its radio field, which must be set before execute.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Radio240460_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio240460.this;
            cacheSyncTask.execute();
            isCachingEnabled();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clearing the flag lets the next onStart bind the cache service again.
            cacheBound = false;
            cacheListener = null;
            isCachingEnabled();
        }
    };
    /**
     * Each tick applies the current labelVisible and then flips it, so successive ticks alternate
     * visible and invisible; the tick rate lives inside BlinkTimer, and stopBlinking forces the
     * label visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrent != null) {
                if (labelVisible) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }

                labelVisible = !labelVisible;
            }
        }
    });
    /**
     * Background colour from onToolbarSwatchReady, also applied to the music_controls layout.
     */
    private int toolbarColor;
    /**
     * One Toast reused by showToast, which replaces its text on each call instead of creating a
     * new toast.
     */
    private Toast toast = null;
    /**
     * Tint for the play, pause and stop icons and text colour of the title and time labels;
     * applyThemeColor overwrites it, and onCreate calls that method.
     */
    private int primaryColor = -536870913;
    /**
     * Derived by applyThemeColor from the toolbar theme, starting from primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * A Handler built without a Looper binds to the constructing thread's Looper, here the main
     * thread, so runnables posted to it run on the UI thread after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * Held only while the options menu keeps its refresh item; while it is null, showRefreshAction
     * leaves progressRequested set so the menu can apply it later.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show refresh progress made before the menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation.
     */
    private boolean progressRequested;
    /**
     * True when the playlist is expandable; decides whether the refresh item stays in the options
     * menu.
     */
    private boolean refreshNeeded;
    /**
     * Whether the resource arrays describe a playlist that the manager must load or expand; it
     * selects loading over a direct build in onCreate, the save in onStop and the ad refresh in
     * onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Polls the service position and writes it to the seek bar and time label. A position of -1
     * shows "0:00"; in the seek-bar branch -1 is also passed to setProgress, and SeekBar clamps
     * progress to its range. Without a seek bar only the time label is updated.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int cur = audioService.getPosition();

                    if (cur != -1) {
                        seekBar.setProgress(cur);

                        setTimeText(TimeFormatter.format(cur));
                    } else {
                        seekBar.setProgress(cur);

                        setTimeText("0:00");
                    }

                    // The runnable posts itself again only while the service is playing, so a
                    // pause or stop ends the 1000 ms polling loop; updateFromService starts it
                    // again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    showsElapsedTime();

                    int cur = audioService.getPosition();

                    if (cur != -1) {
                        setTimeText(TimeFormatter.format(cur));
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrent.postDelayed(this, 1000);
                    }
                }
            }
        }
    };
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    private View trackInfoView;
    /**
     * Index taken from the launching intent's AutoPlayTrack extra, read only when there is no
     * saved state; -1 means no track was requested.
     */
    private int autoPlayTrack = -1;
    /**
     * The item whose info the progress dialog is fetching; saved as a Parcelable so that, after
     * recreation, onPrepareDialog for the restored progress dialog can start the lookup again.
     */
    AudioItem pendingItem;

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored, and any other index goes to playTrack.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist == null || !playlist.isValidIndex(index)) {
            return;
        }

        AudioItem item = playlist.getItem(index);

        if (item != null) {
            menu.setHeaderTitle(item.title);

            // Only rows with an item get the track-info entry; group MENU_SHOW_TRACK_INFO is
            // handled in the inner switch of onContextItemSelected.
            menu.add(MENU_SHOW_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and a telephony radio; setTrackAs checks the
        // radio again before setting a ringtone.
        if (this.allowRingtone && this.hasPhone()) {
            menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
        }

        if (this.allowNotification) {
            menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
        }

        if (this.allowAlarm) {
            menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (this.allowShare) {
            menu.add(4, index, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio240460_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingTrack != -1) {
                    this.setRingtone(this.pendingType, this.pendingTrack);
                }
            } else {
                this.pendingType = -1;
                this.pendingTrack = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        if (id == R.id.play) {
            if (audioService != null) {
                // The service is given this playlist before the play intent, so the TRACK_INDEX
                // extra refers to it; with no playlist the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }

            return;
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // isServicePlaying is true whenever the service holds this playlist, paused or stopped
            // included, so skipping then goes through the service.
            if (isServicePlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (this.isServicePlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                this.startService(intent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL, with a toast naming the
            // new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist
            // getRepeatMode always answers OFF, so each press then selects ONE_TRACK.
            switch (playlist != null ? playlist.repeatMode : getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist index set in onItemContextMenu; -1 means the item did not
        // come from those menus and goes to the superclass.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        Intent intent = null;
        int groupId = item.getGroupId();

        // Groups 1 to 3 are ringtone, notification and alarm targets; they need system
        // write-settings permission, so the request goes straight to setRingtone when it is held
        // and otherwise to requestWriteSettings, which remembers target and index.
        switch (groupId) {
            case 1:
                if (this.allowRingtone) {
                    if (this.canWriteSettings()) {
                        this.setRingtone(1, index);
                    } else {
                        this.requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:
                if (this.allowNotification) {
                    if (this.canWriteSettings()) {
                        this.setRingtone(2, index);
                    } else {
                        this.requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:
                if (this.allowAlarm) {
                    if (this.canWriteSettings()) {
                        this.setRingtone(3, index);
                    } else {
                        this.requestWriteSettings(3, index);
                    }
                }
                break;

            // Sharing builds the text from the row's item, falls back to the app name when the
            // text is empty, and returns directly, so the startService at the end of the method
            // never sees this intent.
            case 4:
                if (this.allowShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem != null) {
                            String message = getNowPlayingText(audioItem);

                            if (message.length() == 0) {
                                message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;

            default:
                switch (groupId) {
                    // The progress dialog's onPrepareDialog reads pendingItem, so the item must be
                    // stored before showDialog.
                    case MENU_SHOW_TRACK_INFO:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                pendingItem = audioItem;

                                showDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        }
                        break;

                    // With the cache service bound, the download is requested directly and the
                    // method returns; otherwise a DOWNLOAD intent without auto play is built and
                    // started at the end. Live streams and items not downloadable are skipped.
                    case MENU_START_CACHE:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                if (audioItem.isDownloadable()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        if (audioCacheService == null) {
                                            intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(),
                                                    AudioCacheService.class);
                                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                                        } else {
                                            audioCacheService.downloadFile(audioItem.uri);

                                            return true;
                                        }
                                    }
                                }
                            }
                        }
                        break;

                    // Cancelling needs the bound cache service; there is no intent fallback for
                    // it.
                    case MENU_CANCEL_DOWNLOAD:
                        if (playlist != null && audioCacheService != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                audioCacheService.cancelDownload(audioItem.uri);
                            }
                        }
                        break;

                    // Like downloading, deletion is a direct call when the cache service is bound
                    // and otherwise a DELETE intent started at the end.
                    case MENU_DELETE_CACHE:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                if (audioCacheService == null) {
                                    intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null, this.getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                } else {
                                    audioCacheService.deleteCache(audioItem.uri);

                                    return true;
                                }
                            }
                        }
                        break;

                    // Download with later play: a PLAY intent for AudioService carrying the track
                    // index, player type, playlist id, the manager's action prefix, the title and
                    // a pending load of the playlist file is wrapped in a PendingIntent and handed
                    // to the cache service with auto play on.
                    case MENU_START_CACHE_AND_PLAY:
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);

                            if (audioItem != null) {
                                if (audioItem.isDownloadable()) {
                                    if (!audioItem.type.isLiveStream()) {
                                        // A PendingIntent is matched by its request code as well
                                        // as its intent, so a new code from IdGenerator.next() for
                                        // each keeps one request from being mapped onto an earlier
                                        // one.
                                        int requestCode = IdGenerator.next();

                                        Playlist audioPlaylist = playlist;
                                        String track = audioItem.title;
                                        Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this,
                                                AudioService.class);

                                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
                                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                                        if (audioPlaylist != null) {
                                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", audioPlaylist.id);
                                        }
                                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                                                Radio240460_PlaylistManager.getActionPrefix());

                                        if (track != null && !track.isEmpty()) {
                                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", track);
                                        }

                                        // The nested PendingIntent lets whoever fires the play
                                        // intent also reload this screen's playlist from
                                        // PLAYLIST_FILENAME.
                                        Intent loadIntent = Radio240460_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);

                                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));

                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                                        if (autoplayIntent != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.startDownload(audioItem.uri, false, true, autoplayIntent);
                                            } else {
                                                Intent downloadIntent = new Intent(
                                                        "com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                                                        null,
                                                        this.getApplicationContext(),
                                                        AudioCacheService.class);

                                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", autoplayIntent);

                                                this.startService(downloadIntent);
                                            }

                                            getEventName();
                                            getActivityTitleForAnalytics();

                                            return true;
                                        }

                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        }
                        break;

                    // Both play actions go through playTrack, which selects the index and starts
                    // the service.
                    case MENU_PLAY_TRACK:
                    case MENU_PLAY_FROM_CACHE:
                        playTrack(index);

                        getEventName();
                        getActivityTitleForAnalytics();
                        break;

                    // Pause and stop act only when the service holds this playlist and the row is
                    // its current track; the intent is started at the end of the method.
                    case MENU_PAUSE_TRACK:
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);

                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                }
                            }
                        }
                        break;

                    case MENU_STOP_TRACK:
                        if (audioService != null && playlist != null) {
                            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                                if (playlist.isCurrentIndex(index)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoPlay(false);

                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                }
                            }
                        }
                        break;

                    // Reset stops playback when the row is the service's current track, and in
                    // either case zeroes the cache entry size if the cache service is bound; rows
                    // are redrawn only when something changed.
                    case MENU_RESET_TRACK:
                        if (audioService != null && playlist != null) {
                            boolean changed = false;

                            if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                audioService.stopPlayback();

                                if (audioCacheService != null) {
                                    audioCacheService.setEntrySize(playlist.getUri(index), 0);
                                }

                                changed = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setEntrySize(playlist.getUri(index), 0);

                                changed = true;
                            }

                            if (changed) {
                                RecyclerView.Adapter adapter = playlistView.getAdapter();

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;

                    // Unknown groups go to the superclass without reaching the intent start below.
                    default:
                        return super.onContextItemSelected(item);
                }
        }

        // Download, delete, pause and stop cases leave their intent here; cases that acted
        // directly returned earlier.
        if (intent != null) {
            this.startService(intent);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // super.onCreate comes first because the views looked up below must already be in the
        // content view.
        super.onCreate(savedInstanceState);

        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio240460_activity_title);

        // The stub is inflated with the radio controls layout, and setInflatedId(View.NO_ID)
        // leaves the inflated root's own id in place.
        ViewStub playerStub = (ViewStub) this.findViewById(R.id.music_controls);

        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.radio_controls);
            playerStub.setInflatedId(View.NO_ID);
            View playerControls = playerStub.inflate();

            if (playerControls == null) {
                playerStub.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not already held, the same lazy pattern used by
        // updatePlayPauseButtons.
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

        playlistView = (RecyclerView) this.findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        // -1 marks the field as not yet set, so a value already present is kept.
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getAppNameResId(this);
        }

        // Restores dialog texts, the pending lookup item, the last bad stream uri, the status line
        // and the menu flags; a restored status text is written to the title label at once.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean(Radio240460.SHOWING_TRACK_INFO);
            this.lastBadHtml = savedInstanceState.getString(Radio240460.LAST_BAD_7_HTML);
            this.pendingItem = savedInstanceState.getParcelable(Radio240460.GETTING_TRACK_INFO);
            this.trackInfoTitle = savedInstanceState.getString(Radio240460.TRACK_INFO_TITLE);
            this.trackInfoAlbum = savedInstanceState.getString(Radio240460.TRACK_INFO_ALBUM);
            this.trackInfoArtist = savedInstanceState.getString(Radio240460.TRACK_INFO_ARTIST);
            this.trackInfoYear = savedInstanceState.getString(Radio240460.TRACK_INFO_YEAR);
            this.trackInfoShoutcast = savedInstanceState.getString(Radio240460.TRACK_INFO_SHOUTCAST);
            this.trackInfoDescription = savedInstanceState.getString(Radio240460.TRACK_INFO_DESCRIPTION);
            this.trackInfoScrollY = savedInstanceState.getInt(Radio240460.TRACK_INFO_SCROLL_Y, 0);
            this.statusText = savedInstanceState.getString(Radio240460.CURRENT_STATUS_TEXT);

            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressRequested = savedInstanceState.getBoolean(Radio240460.PROGRESS_REQUESTED);
            this.refreshNeeded = savedInstanceState.getBoolean(Radio240460.REFRESH_NEEDED);
            this.playlistExpandable = savedInstanceState.getBoolean(Radio240460.PLAYLIST_EXPANDABLE);
        }

        boolean notificationClicked = false;
        Intent intent = this.getIntent();

        if (intent != null) {
            // The AutoPlayTrack extra is read only on a fresh start, so recreation from saved
            // state never restarts the requested track.
            this.autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            notificationClicked = intent.getBooleanExtra("fromNotification", false);
        }

        // Auto play needs both a fresh start and a launch that did not come from a notification.
        this.autoPlay = savedInstanceState == null && !notificationClicked;

        // When the manager is idle: an expandable playlist is requested from the manager with a
        // maximum age, and any other playlist is built from the resource arrays on the spot.
        if (!Radio240460_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio240460_track_types, R.array.Radio240460_track_files);

            if (this.playlistExpandable) {
                this.refreshNeeded = true;

                // 60 * 60 * 24 * 1000 = 86,400,000 ms, one day.
                long maxAge = 60 * 60 * 24 * 1000;

                // The maximum age drops to 0 while a track-info dialog is showing or its lookup is
                // pending.
                if (showingTrackInfo || this.pendingItem != null) {
                    maxAge = 0;
                }

                Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.action.LOAD", null, this, Radio240460_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

                this.startService(loadIntent);
            } else {
                // The direct build uses the files, titles, descriptions and types arrays, the
                // current shuffle mode and repeat OFF, and records this class as owner;
                // refreshAdapter then shows it and applies auto play.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio240460/radio_playlist_16";

                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio240460_track_files,
                        R.array.Radio240460_track_titles, R.array.Radio240460_track_descriptions,
                        R.array.Radio240460_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = this.getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = this.getClass().getName();

                playlist = trackBuilder.build();

                this.refreshAdapter();
            }
        } else {
            // With the manager already busy, only a fresh start recomputes expandability;
            // recreation keeps the restored flags. An expansion in progress shows the refresh
            // progress again.
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio240460_track_types, R.array.Radio240460_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Radio240460_PlaylistManager.isExpanding(this)) {
                this.showRefreshAction();
            }
        }

        // Volume keys on this screen change the music stream.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        WindowManager wm = (WindowManager) this.getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 makes applyThemeColor read the text colour from the toolbar theme.
        this.applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);

                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog cancels the lookup, forgets the item and
                        // removes the dialog, so the next showDialog builds a new one; with no
                        // task, cancel does nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });

                dialog = progDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (this.showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressRequested) {
                this.showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    public void onDestroy() {
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.pendingItem = null;

        this.audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so restoreScroll in refreshAdapter
                // can return to it when the expanded playlist arrives.
                this.saveListPosition();

                this.expandPlaylist();

                getEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.share:
                // With the service on a track, the message is the listening_to text around the
                // service's now-playing text, unless that text is the no_track string, then a
                // space and the uri when the item shows it. Otherwise the local current item is
                // used, and the app name is the last fallback.
                String message = "";

                if (audioService != null && audioService.hasTrack()) {
                    String track = audioService.getNowPlayingText();

                    if (track != null && track.length() > 0) {
                        if (!track.equals(this.getString(R.string.no_track))) {
                            message = this.getString(R.string.listening_to, track);
                        }
                    }

                    AudioItem currentItem = audioService.getCurrentItem();

                    if (currentItem != null) {
                        if (currentItem.showsUrl()) {
                            if (message.length() > 0) {
                                message += " ";
                            }

                            message += currentItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = this.getNowPlayingText(playlist.getCurrentItem());
                    }
                }

                if (message.length() == 0) {
                    message = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);

                this.startActivity(shareIntent);
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    this.startService(intent);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Unhandled items fall through to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        // Saving the scroll position here means it is stored each time the activity leaves the
        // foreground.
        super.onPause();

        saveListPosition();

        this.retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if (this.showingTrackInfo) {
                if (trackInfoView != null) {
                    final TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleTextView != null) {
                        // A null or empty title shows the track_has_no_title string instead.
                        titleTextView.setText((this.trackInfoTitle != null
                                && this.trackInfoTitle.length() > 0) ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Artist, album, year, stream and description sections follow the same rule:
                    // all three views visible with text set, or all three GONE.
                    if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setText(this.trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setText(this.trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setText(this.trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(this.trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }

                    final View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descTextView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.VISIBLE);
                        }

                        if (descLine != null) {
                            descLine.setVisibility(View.VISIBLE);
                        }

                        if (descTextView != null) {
                            descTextView.setText(this.trackInfoDescription);
                            descTextView.setVisibility(View.VISIBLE);

                            // The saved scroll offset is applied in a posted runnable, after the
                            // ScrollView has laid out the new description.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descHeading != null) {
                            descHeading.setVisibility(View.GONE);
                        }

                        if (descLine != null) {
                            descLine.setVisibility(View.GONE);
                        }

                        if (descTextView != null) {
                            descTextView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // Lookup choice: a live stream whose uri differs from lastBadHtml starts a
            // StreamInfoTask, a live stream equal to it opens the dialog with empty stream info,
            // an asset starts MetadataLoader, and any other item starts StreamTrackInfoTask.
            final AudioItem item = this.pendingItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        this.pendingItem = item;

                        StreamInfoTask task = new StreamInfoTask(new Radio240460StreamInfoListener(this, item));

                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        this.showTrackInfo(item, ShoutcastInfo.empty());
                    }
                } else {
                    this.pendingItem = item;

                    Radio240460TrackInfoListener callback = new Radio240460TrackInfoListener(this, item);

                    if (item.isAsset()) {
                        MetadataLoader task = new MetadataLoader(callback);

                        this.trackInfoTask = task;

                        try {
                            String uri = item.uri;
                            // The asset path joins the playlist folder and the item uri. Example:
                            // folder "stations" and uri "x.mp3" give "stations/x.mp3"; a null or
                            // empty folder uses "x.mp3" alone.
                            String path = playlist != null ? playlist.folder : null;

                            if (path != null && !"".equals(path)) {
                                path += "/" + uri;
                            } else {
                                path = uri;
                            }

                            // openFd throws an IOException when the asset is missing or stored
                            // compressed; the catch clears the lookup state and posts the
                            // fallback.
                            task.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            this.trackInfoTask = null;
                            this.pendingItem = null;

                            // On failure, dialog removal and the item's own title and description are
                            // posted rather than run here, because this code is inside the dialog's
                            // own prepare callback.
                            if (handler != null) {
                                handler.post(new Radio240460TrackInfoFallbackRunnable(this, item));
                            }

                            return;
                        }
                    } else {
                        StreamTrackInfoTask task = new StreamTrackInfoTask(callback);

                        this.trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // A restored progress dialog with no pending item has nothing to fetch, so it is
                // removed once the prepare callback returns, with a message.
                if (handler != null) {
                    handler.post(new Radio240460TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);

        return result;
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode,
            String[] permissions,
            int[] grantResults
    ) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrack, 1);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrack, 2);
                }
                break;

            case PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    this.setTrackAs(this.pendingTrack, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Pending fields are cleared after every result, granted, denied or unrelated.
        this.pendingType = -1;
        this.pendingTrack = -1;
    }

    @Override
    protected void onRestart() {
        // Ads are refreshed on restart only for an expandable playlist.
        super.onRestart();

        if (this.playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change retention; onPause clears the mark.
        this.retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // pendingItem is saved only when a lookup is pending, so a missing key restores as null.
        if (this.pendingItem != null) {
            savedInstanceState.putParcelable(Radio240460.GETTING_TRACK_INFO, this.pendingItem);
        }

        savedInstanceState.putString(Radio240460.LAST_BAD_7_HTML, this.lastBadHtml);

        savedInstanceState.putBoolean(Radio240460.SHOWING_TRACK_INFO, this.showingTrackInfo);

        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is written and onCreate falls back to 0.
        if (this.showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();

                savedInstanceState.putInt(Radio240460.TRACK_INFO_SCROLL_Y, this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString(Radio240460.TRACK_INFO_TITLE, this.trackInfoTitle);
        savedInstanceState.putString(Radio240460.TRACK_INFO_ALBUM, this.trackInfoAlbum);
        savedInstanceState.putString(Radio240460.TRACK_INFO_ARTIST, this.trackInfoArtist);
        savedInstanceState.putString(Radio240460.TRACK_INFO_YEAR, this.trackInfoYear);
        savedInstanceState.putString(Radio240460.TRACK_INFO_SHOUTCAST, this.trackInfoShoutcast);
        savedInstanceState.putString(Radio240460.TRACK_INFO_DESCRIPTION, this.trackInfoDescription);

        savedInstanceState.putBoolean(PROGRESS_REQUESTED, this.progressRequested);
        savedInstanceState.putBoolean(REFRESH_NEEDED, this.refreshNeeded);
        savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE, this.playlistExpandable);

        savedInstanceState.putString(Radio240460.CURRENT_STATUS_TEXT, this.statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerMode(this);

        // Connect the service to the activity
        if (!serviceConnected && !serviceBinding) {
            // serviceBinding blocks a second bind until onStop clears it; the START intent carries
            // the same player type 3 used for every hand-off in this class.
            this.serviceBinding = true;
            Intent serviceIntent = new Intent(
                    "com.mivorio.dev641680.app723642.audio.action.START",
                    null,
                    this,
                    AudioService.class);

            serviceIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            this.bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }
        // The cache service is bound whenever it is not, and cacheConnection starts the cache sync
        // once it connects.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters and nulls it, so each onStart and onStop pair registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");

            filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");

            filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.broadcast.PLAYLIST_LOADED");

            filter.addAction("com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Before the connection arrives audioService is null and this returns at once;
        // onServiceConnected calls it again.
        updateFromService();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable && !Radio240460_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding happens only for a connected binding, and the bind guards are reset so the
        // next onStart binds again.
        if (serviceConnected) {
            unbindService(playerConnection);
            serviceConnected = false;
            this.serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Dropping the view references makes setTrackTitle and updateFromService look them up
        // again after restart.
        trackTitle = null;
        seekBar = null;
        this.hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means no background colour; the foreground colour is applied either way, and -1 there
        // makes applyThemeColor fall back to the toolbar theme.
        if (bgColor != -1) {
            this.toolbarColor = bgColor;

            LinearLayout player = (LinearLayout) this.findViewById(R.id.music_controls);

            if (player != null) {
                player.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyThemeColor(fgColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    /**
     * Builds "title (album, artist, year)" from the non-empty parts, then appends a space and the
     * uri when the item shows its url. Example: title "T", no album, artist "A", year "1999" give
     * "T (A, 1999)". An item without title falls back to its uri, and the result is always wrapped
     * in the listening_to string, even when empty.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String message = "";

        if (audioItem != null) {
            String name = audioItem.title;

            if (name != null && name.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                if (hasAlbum || hasArtist || hasYear) {
                    String details = name + " (";

                    if (hasAlbum) {
                        details += album;

                        if (hasArtist) {
                            details += ", " + artist;
                        }

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasArtist) {
                        details += artist;

                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }

                    details += ")";

                    name = details;
                }

                if (audioItem.showsUrl()) {
                    if (name.length() > 0) {
                        name += " ";
                    }

                    name += audioItem.uri;
                }

                message = name;
            } else {
                String podcast = audioItem.uri;

                if (podcast != null && podcast.length() > 0) {
                    message = audioItem.uri;
                }
            }
        }

        message = this.getString(R.string.listening_to, message);

        return message;
    }

    private boolean isNewBadHtml(String html) {
        // A null uri is never new; any other uri is new unless it equals lastBadHtml.
        return html != null && !html.equals(this.lastBadHtml);
    }

    private void showToast(String text) {
        // Null or empty text shows nothing; otherwise the single cached Toast gets the new text
        // and is shown again.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                int length = Toast.LENGTH_SHORT;
                toast = Toast.makeText(this, "", length);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A toolbarText of -1 reads the text colour from the toolbar theme, if one is set; any other
     * value is used as given. The secondary colour starts as the primary and is replaced by the
     * theme's secondary text colour when a theme is set.
     */
    private void applyThemeColor(int toolbarText) {
        if (toolbarText == -1) {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (attr != 0) {
                Context theme = ThemeUtils.getThemedContext(this, attr);

                toolbarText = ThemeUtils.getTextColor(theme);

                this.primaryColor = toolbarText;
            }
        } else {
            this.primaryColor = toolbarText;
        }

        this.secondaryColor = this.primaryColor;

        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (attr != 0) {
            Context theme = ThemeUtils.getThemedContext(this, attr);

            this.secondaryColor = ThemeUtils.getSecondaryTextColor(theme, this.primaryColor);
        }

        // Style the player controls
        ImageView play = (ImageView) this.findViewById(R.id.play);

        if (play != null) {
            play.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView) this.findViewById(R.id.pause);

        if (pause != null) {
            pause.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView title = (TextView) this.findViewById(R.id.track_title);

        if (title != null) {
            title.setTextColor(this.primaryColor);
        }

        TextView time = (TextView) this.findViewById(R.id.time_current);

        if (time != null) {
            time.setTextColor(this.primaryColor);
        }

        ImageView stop = (ImageView) this.findViewById(R.id.stop);

        if (stop != null) {
            stop.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * On API 23 and later, writing system settings is a special permission checked through
     * Settings.System.canWrite; earlier levels grant it with the install, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean result;

        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Reports a phone unless the TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager also counts as a phone.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);

        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                return false;
            }
        }

        return true;
    }

    /**
     * True only when external storage is in the MEDIA_MOUNTED state, which setTrackAs requires.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Both buttons share one click listener that switches on the button id; dismissal by back or
     * outside touch reaches the cancel listener.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);

        Dialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Accepts the setTrackAs types 1, 2 and 4 and throws for any other; setRingtone maps menu
     * target 3 to type 4 before any call reaches here.
     */
    private String getTypeLabel(int type) {
        int resId;

        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }

        return this.getString(resId);
    }

    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Fixed answers used where this screen differs from other players: repeat starts OFF, and
     * there are no seek-bar controls, elapsed time and now-playing text are shown, and caching is
     * off.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static boolean hasSeekBarControls() {
        return false;
    }

    private static boolean showsElapsedTime() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean isCachingEnabled() {
        return false;
    }

    /**
     * Hands the manager an empty playlist carrying this screen's name, modes and owner, then asks
     * it to fill the playlist from the four resource arrays and save it to PLAYLIST_FILENAME. The
     * refresh progress stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio240460_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        builder.name = "Radio240460/radio_playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = this.getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();

        Radio240460_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Radio240460_track_files);
        i.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio240460_track_titles);
        i.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio240460_track_descriptions);
        i.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio240460_track_types);
        i.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        i.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(i);

        this.showRefreshAction();
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
     * the saved scroll position before trying auto play.
     */
    private void refreshAdapter() {
        if (playlistView == null) {
            return;
        }

        if (playlistView.getAdapter() == null) {
            PlaylistAdapter adapter =
                    new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio240460);

            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        this.restoreScroll();

        // Auto play starts when the service is stopped, or paused on another playlist; a service
        // paused on this playlist or playing is left alone. Example: paused on this playlist,
        // autoPlay is consumed without playing. The flags are cleared either way.
        if (playlist != null && audioService != null) {
            if (this.autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(this.autoPlayTrack);
                }

                this.autoPlayTrack = -1;
                this.autoPlay = false;
            } else if (this.autoPlay) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                    this.playTrack(0);
                }

                this.autoPlay = false;
            }
        }
    }

    /**
     * One preference file holds the saved shuffle and repeat mode names.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the local playlist, then the service, then the saved PLAYLIST_MODE name, then
     * SEQUENTIAL. valueOf throws on a saved name that matches no mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                SharedPreferences prefs = this.getPrefs();
                String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
                shuffleMode = saved != null ? Playlist.ShuffleMode.valueOf(saved) : Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private void restoreScroll() {
        // Activity-private preferences keep the list index; with no saved value the list scrolls
        // to row 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

        if (preferences != null) {
            int listIndex = preferences.getInt(Radio240460.LIST_INDEX_TAG, 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), and with a
     * playlist also its playback state name and current index; commit writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) {
                index = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt(Radio240460.LIST_INDEX_TAG, index);

                    if (playlist != null) {
                        AudioService.PlaybackState state = playlist.playbackState;

                        editor.putString(PLAYER_STATE_TAG, state.name());
                        editor.putInt(CURRENT_TRACK_TAG, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service holds this playlist, whether it is playing, paused or stopped; the
     * name does not mean audio is playing.
     */
    private boolean isServicePlaying() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Stops the timer only once the time label exists, then forces the label visible so it does
     * not stay hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null && timeCurrent != null) {
            blinkTimer.stop();
            timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up lazily; the time label is reset even without one.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setTimeText("0:00");
    }

    private void showRefreshAction() {
        // The request is remembered first and cleared only once the menu item exists and its
        // action view is expanded.
        this.progressRequested = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);

            this.progressRequested = false;
        }
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        // Clears any request not yet applied, so a later onCreateOptionsMenu does not show
        // progress.
        this.progressRequested = false;
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid index, not a live stream, and a phone
     * for type 1; the first failure shows its toast. Otherwise SetRingtoneService gets the item,
     * the playlist folder and the type, and reports through the RINGTONE_SET or ERROR broadcasts.
     */
    private void setTrackAs(int position, final int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
        } else {
            AudioItem item = null;

            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                return;
            }

            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else if (item.type.isLiveStream()) {
                // for live streams, which have unknown running times
                Toast.makeText(this, getString(R.string.unable_to_set_live_stream, this.getTypeLabel(type)), Toast.LENGTH_LONG).show();
            } else if (!this.hasPhone() && type == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            } else {
                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", type);
                this.startService(intent);
            }
        }
    }

    private void updateFromService() {
        // Does nothing unless the service holds this playlist, so another screen's playback never
        // writes into these views.
        if (audioService == null || !this.isServicePlaying()) {
            return;
        }

        if (audioService.hasTrack()) {
            // The title is fetched only while the label reference is null, as after onStop or
            // playTrack; otherwise the now-playing broadcasts keep it current.
            if (trackTitle == null) {
                this.setTrackTitle(audioService.getNowPlayingText());
            }

            int currentPosition = audioService.getPosition();

            if (currentPosition != -1) {
                this.setTimeText(TimeFormatter.format(currentPosition));
            } else {
                this.setTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                if (timeCurrent != null) {
                    // Starts polling one second later; progressRunnable keeps reposting while
                    // playing.
                    timeCurrent.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            this.setTimeText("0:00");
        }

        this.updatePlayPauseButtons(audioService.isPlaying());
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // The pause button shows only while playing on this playlist; in every other case the play
        // button shows.
        int _isPlaying = isPlaying && this.isServicePlaying() ? 1 : 0;

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }

        if (playButton != null) {
            if (_isPlaying == 1) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            if (_isPlaying == 1) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The mode goes to the local and the service playlists, which may be one object, and is saved
     * as PLAYLIST_MODE; a null or empty text skips the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String showToast) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = null;

        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (showToast != null && showToast.length() > 0) {
            this.showToast(showToast);
        }
    }

    /**
     * The mode goes to the service and the local playlist and is saved as REPEAT_MODE;
     * getRepeatMode does not read the saved value.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String showToast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = this.getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (showToast != null && showToast.length() > 0) {
            this.showToast(showToast);
        }
    }

    /**
     * Targets 1 to 3 are remembered first so a permission callback can resume them. With storage
     * permission the track is set at once (target 3 becomes type 4) and the pending fields are
     * cleared.
     */
    private void setRingtone(int target, int position) {
        this.pendingType = target;
        this.pendingTrack = position;

        String permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        int permissionCheck = ContextCompat.checkSelfPermission(this, permission);

        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            switch (target) {
                case 1:
                    this.setTrackAs(position, 1);
                    break;

                case 2:
                    this.setTrackAs(position, 2);
                    break;

                case 3:
                    this.setTrackAs(position, 4);
                    break;

                default:
                    break;
            }

            this.pendingType = -1;
            this.pendingTrack = -1;
        } else {
            // When a rationale is due, a dialog explains first and OK requests the permission with
            // pendingType as code, which equals the target; otherwise the request goes out with
            // the target as code. Either way onRequestPermissionsResult matches codes 1 to 3.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                String message = getString(R.string.file_save_permission_request);

                DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio240460
                                        .this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;

                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                };

                this.showPermissionDialog(message, clickHandler, cancelListener);
            } else {
                String[] permissions = new String[] {permission};

                ActivityCompat.requestPermissions(this, permissions, target);
            }
        }
    }

    /**
     * Remembers target and index, then offers the system write-settings screen for this package;
     * the answer returns to onActivityResult under REQUEST_WRITE_SETTINGS, and declining clears
     * the pending fields.
     */
    private void requestWriteSettings(int target, int position) {
        this.pendingType = target;
        this.pendingTrack = position;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickHandler = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;

                    default:
                        pendingType = -1;
                        pendingTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingTrack = -1;
            }
        };

        this.showPermissionDialog(message, clickHandler, cancelListener);
    }

    /**
     * Moves the service onto a freshly loaded copy of its playlist without losing its place. A
     * service on another logical playlist is left untouched; with no service playlist the new one
     * is set directly.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();

            if (audioPlaylist != null) {
                Playlist.prepare();

                // For a different instance of the same playlist, the current index carries over
                // when it still points at the playing item; otherwise the playing item is searched
                // in the new list by item, then by uri. Example: service at index 3 playing an
                // item now at index 5 gives 5; an item not found leaves the new index unchanged.
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    int current = audioPlaylist.getCurrentIndex();

                    if (current == -1 || !AudioItem.areSame(audioPlaylist.getItem(current), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();

                        if (playingItem != null) {
                            current = newPlaylist.indexOf(playingItem);

                            if (current == -1) {
                                current = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            current = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(current)) {
                        newPlaylist.setCurrentIndex(current);
                    }
                }

                // The service's playback state is copied so adapter rows show the right state on
                // the new instance.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * The adapter must return an item for the index and the service must be present; otherwise
     * only the local cursor moves. The service gets this playlist before the PLAY intent so
     * TRACK_INDEX refers to it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(index);
        }

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);

            this.startService(intent);

            // Clearing the label reference makes updateFromService fetch the new track's title.
            this.trackTitle = null;

            // Without a live connection the play intent itself is used to bind, and
            // onServiceConnected later refreshes the screen; otherwise the screen refreshes now.
            if (!serviceConnected) {
                this.serviceBinding = true;
                this.bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateFromService();
            }
        }
    }

    /**
     * Package-level bridges let the track-info listener classes reach this activity's private
     * state and methods.
     */
    static void showTrackInfoOf(Radio240460 owner, AudioItem item, ShoutcastInfo info) {
        owner.showTrackInfo(item, info);
    }

    // Clears the finished lookup, as showTrackInfo does.
    static void clearTrackInfoTask(Radio240460 owner) {
        owner.trackInfoTask = null;
        owner.pendingItem = null;
    }

    // New texts start at the top of the dialog.
    static void resetTrackInfoScroll(Radio240460 owner) {
        owner.trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    static void removeTrackInfoDialog(Radio240460 owner) {
        owner.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The task state is cleared at once, while the dialog swap is posted to the handler so it runs
     * after the current callback: the progress dialog is removed and the result dialog opened with
     * fresh texts.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo scInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String scText = "";

                    // Stream info counts only when it is not the object ShoutcastInfo.empty()
                    // returns; then a song title adds a blank line and the song below the item
                    // title. Example: title "T" and song "S" give "T", an empty line, "S".
                    if (scInfo != null && scInfo != ShoutcastInfo.empty()) {
                        String newline = System.getProperty("line.separator");
                        String musicInfo = scInfo.getSongTitle();

                        if (musicInfo.length() > 0) {
                            String name = item.title;

                            name = name + newline + newline + musicInfo;

                            trackInfoTitle = name;
                        } else {
                            trackInfoTitle = item.title;
                        }

                        // A non-zero status shows the online string, zero the offline one;
                        // listeners, peak, maximum and bitrate follow, one per line.
                        String status = getString(scInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);

                        scText = status;
                        scText += newline + getString(R.string.metadata_current_listeners, scInfo.currentListeners, scInfo.uniqueListeners);
                        scText += newline + getString(R.string.metadata_peak_listeners, scInfo.peakListeners);
                        scText += newline + getString(R.string.metadata_max_listeners, scInfo.maxListeners);
                        scText += newline + getString(R.string.metadata_bitrate, scInfo.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = scText;
                    // Artist, album and year are cleared so a previous track's values never show;
                    // the description comes from the item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    private void setTimeText(String text) {
        // The label is looked up lazily and the call is dropped when the layout has none.
        if (timeCurrent == null) {
            timeCurrent = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrent != null) {
            timeCurrent.setText(text);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is set even when no label exists, so the saved state and the stop and
        // now-playing checks still see the latest text.
        this.statusText = title;
        if (trackTitle == null) {
            trackTitle = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitle != null) {
            trackTitle.setText(title);
        }
    }

    /**
     * The playlist is handed to the manager before the SAVE intent is started, so the service
     * finds it when the intent arrives.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.action.SAVE",
                null,
                this,
                Radio240460_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio240460_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED adopts the manager's playlist, reapplies the modes, syncs the service,
            // refreshes and saves; NOT_LOADED falls back to expanding; EXPANDED adopts like LOADED
            // without saving and hides progress; ERROR hides progress only for ERROR_EXPANDING.
            String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaying;

                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    // Computed before the playlist is replaced: the service counts as following
                    // this screen when it has no playlist or holds this one.
                    isPlaying = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                } else {
                    isPlaying = false;
                }

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio240460_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // The loaded playlist takes the screen's current repeat and shuffle modes
                    // rather than any stored in the file.
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);

                    refreshAdapter();

                    savePlaylist();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    hasSeekBarControls();
                    showsElapsedTime();
                    updateFromService();

                    if (audioService != null && isServicePlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }

                    isCachingEnabled();
                }
            } else if ("com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlaying;

                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();

                    isPlaying = audioPlaylist == null || audioPlaylist.isSamePlaylist(playlist);
                } else {
                    isPlaying = false;
                }

                Playlist.RepeatMode mode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio240460_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);

                    refreshAdapter();

                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    isCachingEnabled();
                }

                hideRefreshAction();
            } else if ("com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.Radio240460.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");

                if (statusName != null) {
                    // valueOf throws when the STATUS extra names no PlaylistStatus value.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);

                    switch (status) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            isCachingEnabled();
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback never changes these views.
            if (!isServicePlaying()) {
                return;
            }

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);

                // Preparing shows the title and the pause button and resets progress; Stopped
                // resets progress and clears the title unless it shows no_track; Playing refreshes
                // from the service; Paused starts the blinking label. Rows are redrawn after any
                // state.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;

                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);

                        stopBlinking();

                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    case Playing:
                        hasSeekBarControls();
                        showsElapsedTime();
                        updateFromService();

                        updatePlayPauseButtons(true);

                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing SEEK_POSITION extra counts as 0; without a seek bar only the time
                // label changes.
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);

                    setTimeText(TimeFormatter.format(pos));
                } else {
                    showsElapsedTime();

                    int pos = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);

                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();

                String text = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");

                // An empty text shows the no_track string. A non-empty text is blanked when the
                // service is stopped and the current status is not no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null) {
                                if (!statusText.equals(getString(R.string.no_track))) {
                                    text = "";
                                }
                            }
                        }
                    }
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");

                // A service error message replaces the title line; a missing message changes
                // nothing.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles each cache entry of the playlist with the files on disk and with the service's
     * current track, off the main thread, and returns true when any entry changed so onPostExecute
     * redraws the rows.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio240460 radio;

        @Override
        protected final Object doInBackground(Object[] data) {
            boolean result = false;
            Playlist audioPlaylist = radio.playlist;

            if (audioPlaylist != null && radio.audioCacheService != null) {
                // Without available storage, files count as missing, so cached entries lose their
                // flag and downloaded ones reset to NONE.
                boolean keepCache = DeviceStatus.isStorageAvailable();
                boolean autoDownload = DeviceStatus.isNetworkAvailable();

                if (radio.audioService != null) {
                    boolean samePlaylist = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // Without the same playlist, playingItem is AudioItem.empty(), so the
                    // current-track rules below match no row.
                    AudioItem playingItem = samePlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int cnt = radio.playlist.size();

                    for (int i = 0; i < cnt && !this.isCancelled(); ++i) {
                        AudioItem audioItem = radio.playlist.getItem(i);

                        if (audioItem != null) {
                            String fileUri = audioItem.uri;
                            boolean isPlayingTrack = audioItem.isSameAs(playingItem);

                            if (radio.audioCacheService.hasEntry(fileUri)) {
                                boolean fileExists = false;
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(fileUri);

                                // A cached entry whose file is missing loses its cached flag; a
                                // DOWNLOADED entry is flagged cached when its file exists and
                                // reset to NONE otherwise.
                                if (cacheItem.cached) {
                                    fileExists = false;

                                    if (keepCache) {
                                        fileExists = radio.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(radio.audioCacheService.getEntryPath(cacheItem.fileName)).exists();
                                    }

                                    if (!fileExists) {
                                        radio.audioCacheService.setEntryFlag(fileUri, false);

                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;

                                    if (keepCache) {
                                        fileExists = radio.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(radio.audioCacheService.getEntryPath(cacheItem.fileName)).exists();
                                    }

                                    if (fileExists) {
                                        radio.audioCacheService.setEntryFlag(fileUri, true);

                                        result = true;
                                    } else {
                                        radio.audioCacheService.setEntryStatus(fileUri, CacheItem.CacheState.NONE);

                                        result = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // With a network, QUEUED entries for downloadable non-stream items
                                // are downloaded. PLAYING or STREAMING entries that are not the
                                // service's current track are set to STOPPED.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable()) {
                                        if (!audioItem.type.isLiveStream()) {
                                            radio.audioCacheService.downloadFile(audioItem.uri);
                                        }
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isPlayingTrack) {
                                        radio.audioCacheService.setEntryStatus(fileUri, CacheItem.CacheState.STOPPED);

                                        result = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; continue skips the paused check once playing was
                            // recorded.
                            if (samePlaylist && isPlayingTrack) {
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setEntryStatus(fileUri, CacheItem.CacheState.STREAMING);

                                        result = true;
                                    } else {
                                        radio.audioCacheService.setEntryStatus(fileUri, CacheItem.CacheState.PLAYING);

                                        result = true;
                                    }

                                    continue;
                                }

                                if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setEntryStatus(fileUri, CacheItem.CacheState.PAUSED);

                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // With no audio service only the file checks run; play states stay as they
                    // are.
                    int cnt = radio.playlist.size();

                    for (int i = 0; i < cnt && !this.isCancelled(); ++i) {
                        AudioItem audioItem = radio.playlist.getItem(i);

                        if (audioItem != null) {
                            String fileUri = audioItem.uri;

                            if (radio.audioCacheService.hasEntry(fileUri)) {
                                boolean fileExists = false;
                                CacheItem cacheItem = radio.audioCacheService.getCacheItem(fileUri);

                                if (cacheItem.cached) {
                                    fileExists = false;

                                    if (keepCache) {
                                        fileExists = radio.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(radio.audioCacheService.getEntryPath(cacheItem.fileName)).exists();
                                    }

                                    if (!fileExists) {
                                        radio.audioCacheService.setEntryFlag(fileUri, false);

                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    fileExists = false;

                                    if (keepCache) {
                                        fileExists = radio.audioCacheService != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(radio.audioCacheService.getEntryPath(cacheItem.fileName)).exists();
                                    }

                                    if (fileExists) {
                                        radio.audioCacheService.setEntryFlag(fileUri, true);

                                        result = true;
                                    } else {
                                        radio.audioCacheService.setEntryStatus(fileUri, CacheItem.CacheState.NONE);

                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCache = radio.audioCacheService;
            }

            return Boolean.valueOf(result);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Rows are redrawn only for an uncancelled run that changed something.
         */
        @Override
        protected final void onPostExecute(Object object) {
            boolean result = ((Boolean) object).booleanValue();

            if (!this.isCancelled() && result) {
                if (radio.playlistView != null) {
                    RecyclerView.Adapter adapter = radio.playlistView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Context-menu group ids for the inner switch; groups 1 to 4 are used as literals for
     * ringtone, notification, alarm and share.
     */
    private static final int MENU_SHOW_TRACK_INFO = 6;
    private static final int MENU_START_CACHE_AND_PLAY = 11;
    private static final int MENU_START_CACHE = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_PLAY_TRACK = 14;
    private static final int MENU_PLAY_FROM_CACHE = 15;
    private static final int MENU_PAUSE_TRACK = 16;
    private static final int MENU_STOP_TRACK = 17;
    private static final int MENU_RESET_TRACK = 18;
    private static final int MENU_DELETE_CACHE = 19;
    /**
     * Request code for the write-settings screen, checked in onActivityResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Keys in activity preferences written by saveListPosition; only LIST_INDEX_TAG is read back,
     * by restoreScroll.
     */
    private static final String CURRENT_TRACK_TAG = "currentTrack";
    private static final String PLAYER_STATE_TAG = "playerState";
    private static final String LIST_INDEX_TAG = "listIndex";
    /**
     * Dialog ids for showDialog and removeDialog: the result dialog and the progress dialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Saved-state keys for the track-info fields, the pending item and the last bad stream uri.
     */
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    /**
     * Permission request codes equal to the context-menu targets that setRingtone passes as
     * request codes.
     */
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Saved-state keys for the refresh flags and the status line.
     */
    private static final String PROGRESS_REQUESTED = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String CURRENT_STATUS_TEXT = "StatusText";
    /**
     * Playlist file used by the manager for load, save and expand, and by the reload intent in the
     * cache-and-play action.
     */
    private static final String PLAYLIST_FILENAME = "Radio240460_playlist.json";
}
