/*
 * Runs a radio playlist screen and keeps it in step with a bound audio playback service and a
 * bound audio cache service. A non-expandable playlist is built at once from four array resources;
 * an expandable one is loaded, expanded and saved through a playlist manager service, whose local
 * broadcasts arrive in PlaylistManagerReceiver and swap in the new playlist. onStart binds both
 * services and registers three local receivers, and onStop undoes all of this. On connect, the
 * audio service gets our playlist or hands back its own copy of it, and may start a track once.
 * Context menu items carry the list position as item id and the action as group id. The track info
 * dialog is filled from fields that survive recreation.
 */
package com.mivorio.dev641680.app723642;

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

public class Radio264178 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Ids for the deprecated showDialog/removeDialog mechanism: onCreateDialog builds each dialog
     * once and onPrepareDialog refills it on every show, so the two ids must stay distinct from
     * each other and from any id the base class handles in super.onCreateDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Context menu groups
    private static final int MENU_RINGTONE = 1;
    /**
     * Each group id picks the action in onContextItemSelected, while the item id of every entry is
     * the playlist position, so these values only need to be distinct among themselves.
     */
    private static final int MENU_NOTIFICATION_SOUND = 2;
    private static final int MENU_ALARM_SOUND = 3;
    private static final int MENU_SHARE_OVERFLOW_ITEM = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_DOWNLOAD = 12;
    private static final int MENU_CANCEL_DOWNLOAD = 13;
    private static final int MENU_START_STREAMING = 14;
    private static final int MENU_PLAY = 15;
    private static final int MENU_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_STOP_STREAMING = 18;
    private static final int MENU_REMOVE_LOCAL_FILE = 19;

    /**
     * Written to audioService.playerType and put into play and start intents each time this screen
     * drives the service.
     */
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * Bundle keys for onSaveInstanceState and onCreate; the key named for getting track info holds
     * the parcelable pending item, whose presence on restore sets the zero playlist expiry age.
     */
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String STATE_LAST_BAD_HTML = "LastBad7Html";
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String STATE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String STATE_PROGRESS_PENDING = "StartProgressWhenActionReady";
    private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATE_STATUS_TEXT = "StatusText";

    /**
     * File name passed to the manager for load, save, expand and the reload intent inside
     * download-and-play; all of these must use the same name so one file is read and written.
     */
    private static final String EXTRA_PLAYLIST_FILENAME = "Radio264178_playlist.json";

    // App color controls
    int accentColor = -1;

    // Theme checker
    private static MivorioActivity.ThemeChecker themeChecker = new MivorioActivity.ThemeChecker();

    // First run flag
    private static boolean firstRun = true;

    /**
     * REQUEST_WRITE_SETTINGS is a startActivityForResult code; the other three are runtime
     * permission request codes that also choose the ringtone type in saveWithPermission and
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS       = 50;
    private static final int REQUEST_WRITE_EXTERNAL_RC    = 1;
    private static final int REQUEST_WRITE_EXTERNAL_NTSC  = 2;
    private static final int REQUEST_WRITE_EXTERNAL_ALARM = 3;
    /**
     * Both pending fields use -1 for nothing pending, are set together before a dialog or
     * permission request and cleared together on refusal, cancel or completion;
     * pendingRingtoneType actually holds the playlist position from the context menu item id,
     * which setRingtoneFromItem reads as the item index.
     */
    private int pendingPermissionRequest = -1;
    private int pendingRingtoneType = -1;
    private int rotation = -1;

    /**
     * Refreshed from player preferences in each onStart.
     */
    private PlayerMode streamType = PlayerMode.STREAM;

    private Playlist playlist;
    /**
     * Taken from the AutoPlayTrack intent extra only on a fresh create; whichever of refreshList
     * or onServiceConnected first runs with both a playlist and a service plays it and resets it
     * to -1.
     */
    private int autoPlayTrack = -1;
    private Toast toast = null;
    private int toolbarColor;
    private int toolbarTint = 0xdfffffff;
    private int toolbarTintSecondary = 0xdfffffff;
    /**
     * audioBound turns true only in onServiceConnected; bindRequested stops onStart from binding
     * twice while a bind is in flight, and onStop clears both after unbinding.
     */
    private boolean audioBound = false;
    private boolean cacheBound;
    private boolean bindRequested = false;
    private CacheCallbacks cacheHandle;
    /**
     * Computed from the track resources; decides between manager loading and direct building, and
     * gates the save in onStop and the ad refresh in onRestart.
     */
    private boolean playlistExpandable;
    private boolean retainedInstance;
    /**
     * True only for a fresh launch not opened from a notification; cleared once the one-time
     * decision to start track 0 has been made.
     */
    private boolean startPlayback;

    // AudioService
    private AudioService audioService;

    // Audio cache service
    private AudioCacheService audioCacheService;

    /**
     * These flags gate the ringtone, notification, alarm and share entries both when the context
     * menu is built and when an entry is handled.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInActionBar = false;
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshItem;
    /**
     * The track info dialog is drawn only from these fields, which are saved in the Bundle so a
     * recreated activity can show the same text at the same scroll offset.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Remembers a spinner request made before the options menu existed, so onCreateOptionsMenu can
     * replay it; also saved across recreation.
     */
    private boolean progressPending;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
    AudioItem pendingItem;    // item whose track info is being fetched
    /**
     * The running lookup; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo and the reset helper clear it.
     */
    TrackInfoTask infoTask;
    /**
     * Compared by isNewHtml and carried through the Bundle under STATE_LAST_BAD_HTML.
     */
    volatile String lastBadHtml;

    private LocalBroadcastManager broadcastManager;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Created on each cache service connection and cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * Builds the share text for an item. Title with extras gives "Song (A, B, 1999)"; artist
     * missing gives "Song (B, 1999)"; only a year gives "Song (1999)"; no extras gives "Song".
     * Without a title the URI alone is used, and a null item or one with neither title nor URI
     * yields an empty description.
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if ((item != null) && (item.title != null) && (item.title.length() > 0)) {
            String title = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            boolean haveArtist = ((artist != null) && (artist.length() > 0));
            boolean haveAlbum = ((album != null) && (album.length() > 0));
            boolean haveYear = ((year != null) && (year.length() > 0));

            // The parenthesised part appears only when at least one of artist, album or year is
            // non-empty, and its parts are joined by ", ".
            if (haveArtist || haveAlbum || haveYear) {
                description = title + " (";
                if (haveArtist) {
                    description += artist;
                    if (haveAlbum) {
                        description += ", " + album;
                    }
                    if (haveYear) {
                        description += ", " + year;
                    }
                } else if (haveAlbum) {
                    description += album;
                    if (haveYear) {
                        description += ", " + year;
                    }
                } else if (haveYear) {
                    description += year;
                }
                description += ")";
            } else {
                description = title;
            }

            // For items that show their URL, the URI follows after one space.
            if (item.showsUrl()) {
                if (description.length() > 0) {
                    description += " ";
                }
                description += item.uri;
            }
        } else if ((item != null) && (item.uri != null) && (item.uri.length() > 0)) {
            description = item.uri;
        }
        // Every path is wrapped in the listening_to format string, even an empty description.
        return getString(R.string.listening_to, description);
    }

    /**
     * Stores the pending request and list position first, because the dialog listeners and
     * onRequestPermissionsResult read them back later. With storage permission already held, the
     * request code is mapped to a RingtoneManager type and the item is set at once; otherwise the
     * system prompt is shown, preceded by an explanation dialog when Android asks for a rationale.
     */
    private void saveWithPermission(int requestCode, int type) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives this one listener to both buttons, so
                                // which tells OK from Cancel.
                                switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio264178.this,
                                                             new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                             pendingPermissionRequest);
                                    break;
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingRingtoneType = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                         requestCode);
            }
        } else {
            // Granted path: RC maps to TYPE_RINGTONE, NTSC to TYPE_NOTIFICATION and ALARM to
            // TYPE_ALARM.
            switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_RC:
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_WRITE_EXTERNAL_NTSC:
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_WRITE_EXTERNAL_ALARM:
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                break;
            }
            // Cleared after use so onActivityResult cannot replay a request that already ran.
            pendingPermissionRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * True only for non-null text that differs from lastBadHtml; onPrepareDialog uses it to choose
     * between a network lookup for a live stream and showing empty stream info at once.
     */
    private boolean isNewHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * Clears the lookup state first, so a later cancel of the progress dialog finds no task. The
     * dialog work is posted to the handler, which was created on the thread that built the
     * activity, so dialog calls run there whichever thread delivers the result.
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String eol = System.getProperty("line.separator");
                    // A null info or the empty marker, compared by reference, gives only the item
                    // title and no stream status block.
                    if ((info == null) || (info == ShoutcastInfo.empty())) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        // With a song title the text becomes the item title, a blank line, then
                        // the song, for example "Station", empty line, "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + eol + eol + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // Five lines: online when status is non-zero else offline, current and
                        // unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast = getString(
                                (info.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + eol + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + eol + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + eol + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + eol + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Artist, album and year are cleared, so onPrepareDialog hides those rows for
                    // this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Resets the scroll so new text starts at the top; showDialog then reuses the
                    // cached dialog and onPrepareDialog refills it from these fields.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to our playlist and to the service's current playlist, then stores its name
     * under PLAYLIST_MODE, which getPlaylistMode reads first. Menu paths pass null and stay
     * silent; the shuffle button passes a message and shows a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Goes through the service's own setter rather than its playlist field, and stores the name
     * under REPEAT_MODE; this class reads back only PLAYLIST_MODE, and new playlists here start
     * with repeat OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener; the cancel listener runs on back press or outside touch,
     * which callers use to clear their pending state.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Lower-cases "Radio" and appends "_event", giving "radio_event".
     */
    private static String analyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * The binder exposes the service through a reference whose get() result is stored as is; the
     * null checks that follow allow for it being empty.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioBound = true;
            // Refreshes the controls before the playlist handover, so a screen reopened during
            // playback shows the current title and time right away.
            updatePlaybackUi();
            if ((audioService != null) &&
                    isCurrentPlaylistPlaying() &&
                    (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                // A paused service on our list makes the time field blink to show the pause.
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                // Compare the playlist held by the service with ours
                Playlist current = audioService.getPlaylist();
                // When the service already holds a non-empty list that is the same playlist, we
                // adopt the service's instance so both share one current index and state; a
                // different list is left alone so its playback goes on.
                if ((current != null) && (current.size() != 0)) {
                    if (playlist.isSamePlaylist(current)) {
                        playlist = current;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has no playlist yet, so give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                }
                // A requested track takes precedence over startPlayback, and both are cleared so
                // refreshList will not start playback a second time.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlayback = false;
                } else if (startPlayback) {
                    // As in refreshList, track 0 starts only if the service is stopped, or paused
                    // on a different list.
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                        playTrack(0);
                    }
                    startPlayback = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioBound = false;
        }
    };

    /**
     * Points the cache service at the shared cache file and merges this screen's own cache file
     * into it, then starts a fresh PlaylistCacheTask to reconcile entries with the files on disk
     * and the player state.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Radio264178_cache.dat");
            cacheTask = new PlaylistCacheTask();
            cacheTask.activity = Radio264178.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * statusText is stored before the view lookup, so the Bundle and the Stopped handling see the
     * title even when the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = ((TextView) findViewById(R.id.track_title));
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = ((TextView) findViewById(R.id.time_current));
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Shows pause only while audio plays and the service's list is ours; otherwise play shows, so
     * at most one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean isAudioPlaying) {
        boolean isCurrentPlaying = (isAudioPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            if (isCurrentPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            if (isCurrentPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * -1 means use the text color of the toolbar theme; when the theme attribute is missing, the
     * previous toolbarTint, at first 0xdfffffff, stays. onCreate calls it with -1 and
     * onToolbarSwatchReady later with the swatch color. The tint goes onto play, pause and stop
     * icons with SRC_IN and onto the title and time texts.
     */
    private void applyToolbarColor(int newColor) {
        int tint;
        if (newColor == -1) {
            // If no color was passed in, use the text color of the toolbar theme, if any
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                newColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                toolbarTint = newColor;
            }
        } else {
            toolbarTint = newColor;
        }
        tint = toolbarTint;
        toolbarTintSecondary = tint;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            toolbarTintSecondary = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), tint);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }

        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(tint);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(tint);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Treats a missing TelephonyManager as a phone; only PHONE_TYPE_NONE returns false, which
     * blocks setting a ringtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((tm == null) || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Below API 23 WRITE_SETTINGS is granted at install, so the check passes; from M on
     * Settings.System.canWrite decides.
     */
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException, so callers must pass one of the three types.
     */
    private String ringtoneTypeName(int type) {
        int resourceId;
        switch (type) {
        case RingtoneManager.TYPE_ALARM:
            resourceId = R.string.alarm_sound;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            resourceId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_RINGTONE:
            resourceId = R.string.ringtone;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resourceId);
    }

    /**
     * Checks in order: storage mounted, playlist present, index valid, not a live stream, and for
     * ringtones a telephony device. Each failure shows a long toast; success passes the item,
     * playlist folder and type to SetRingtoneService.
     */
    private void setRingtoneFromItem(int groupPosition, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(groupPosition)) {
                    item = playlist.getItem(groupPosition);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
                        service.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Registers an empty playlist with the same name, shuffle mode and owner as the manager's
     * current playlist before starting the service, so the manager fills that object from the four
     * resource arrays and saves it to the playlist file. The spinner stays until an EXPANDED or
     * ERROR_EXPANDING broadcast hides it.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio264178.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio264178_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio264178/radio_playlist_5";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio264178_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264178_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264178_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264178_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264178_track_types);

        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", EXTRA_PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps in the playlist, then
     * scrolls to the saved index. The one-time autoplay runs only when the service is already
     * bound; otherwise autoPlayTrack and startPlayback stay set for onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio264178));
        } else {
            PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if ((playlist != null) && (audioService != null)) {
            boolean samePlaylist;
            if (autoPlayTrack >= 0) {
                // We were asked to start a particular track
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on another list; a service
                // playing any list is not interrupted, and one paused on this list is left paused.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (startPlayback) {
                samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    playTrack(0);
                }
            } else {
                // Neither autoplay request is pending, so there is nothing to clear.
                return;
            }
            startPlayback = false;
        }
    }

    /**
     * A prefs file under a fixed name in private mode, holding the shuffle and repeat modes;
     * unlike getPreferences, it is not tied to this activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", 0);
    }

    /**
     * A saved name wins, and valueOf throws IllegalArgumentException for a name that is not a
     * ShuffleMode constant. Without one, the order is our playlist, then the service, then
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reuses one Toast, so rapid messages replace each other instead of queueing; null or empty
     * messages are dropped.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Moves our current index first, then takes the item from the adapter; with no adapter, no
     * item or no service nothing plays. The play intent carries the index. trackTitleView is
     * nulled because updatePlaybackUi sets the title only when that view is null. When not yet
     * bound, the same intent is used for binding, and the UI updates on connect.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;

        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            trackTitleView = null;
            if (!audioBound) {
                bindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when the list has none, together with the
     * playback state and current index, in this activity's own preferences; restoreScrollPosition
     * reads back only the row index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True whenever the service's list is the same playlist as ours, whatever the playback state.
     */
    private boolean isCurrentPlaylistPlaying() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Each tick sets the time field to the current flag and then flips it; the flag starts false,
     * so the first tick hides the field.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Blink the time field
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Acts only when the time view exists, and restores VISIBLE so the field is not left hidden in
     * mid-blink.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Zeroes the seek bar and shows "0:00" after playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = ((SeekBar) findViewById(R.id.seekbar));
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * The expanded refresh action view serves as the spinner; without the menu item the request is
     * kept in progressPending for onCreateOptionsMenu.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            // Show it once the menu item exists
            progressPending = true;
        }
    }

    private void hideRefreshSpinner() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }

    /**
     * Acts only when the service's list is ours. The title is reloaded only when the view was
     * dropped, as playTrack and onStop do. A position of -1 shows "0:00". While playing,
     * progressUpdater is posted to run in 1000 ms on the time view.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isCurrentPlaylistPlaying()) {
            boolean hasItem = audioService.hasTrack();
            if (hasItem) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Flipped by the blinker tick to alternate the time field.
     */
    private boolean titleVisible = false;
    private final Handler handler = new Handler();

    /**
     * Reposts itself every 1000 ms while the service is playing and stops once it is not. It uses
     * the seek bar when one is known and otherwise only the time view, and a position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The playlist must be registered with the manager before the SAVE intent starts, since the
     * intent carries only the file name.
     */
    private void savePlaylist() {
        Intent service = new Intent("com.mivorio.dev641680.app723642.Radio264178.PlaylistManager.action.SAVE", null,
                this, Radio264178_PlaylistManager.class);
        service.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", EXTRA_PLAYLIST_FILENAME);
        Radio264178_PlaylistManager.setCurrentPlaylist(playlist);
        startService(service);
    }

    // Hands a newly loaded playlist to the audio service, keeping the current track if it is the same list
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                // If the service's list is neither our playlist nor the same list as the new one,
                // we return before handover, leaving that playback alone.
                Playlist.prepare();
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at its current item;
                    // otherwise the current item is searched for in the new list, first by item
                    // and then by URI. For example, a track at index 3 in the old copy that sits
                    // at 5 after expansion becomes index 5.
                    int index = audioPlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            index = newPlaylist.indexOf(currentTrack);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows draw the right play
                // status after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The item id is the list position and the group id the action, as set in onItemContextMenu;
     * an id of -1 goes to the base class. Any matched group returns true even when its guards
     * stopped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position != -1) {
            int itemGroupId = menuItem.getGroupId();
            switch (itemGroupId) {
            // Ringtone-type actions check system settings write access first and then storage
            // permission; the list position travels in the type argument.
            case MENU_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_WRITE_EXTERNAL_RC, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_RC, position);
                    }
                }
                break;
            case MENU_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_WRITE_EXTERNAL_NTSC, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_NTSC, position);
                    }
                }
                break;
            case MENU_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        saveWithPermission(REQUEST_WRITE_EXTERNAL_ALARM, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_WRITE_EXTERNAL_ALARM, position);
                    }
                }
                break;
            // pendingItem must be set before showDialog, because onPrepareDialog for the progress
            // dialog starts the lookup for it.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        pendingItem = item;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Shares describeTrack's text as text/plain; a failed lookup shows a toast and no
            // chooser.
            case MENU_SHARE_OVERFLOW_ITEM:
                if (shareAllowed) {
                    Intent intent = null;
                    String message = "";
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            message = describeTrack(item);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                    .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_START_STREAMING:
            case MENU_PLAY:
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
                break;
            // Bound cache services take the call directly; otherwise a DOWNLOAD intent with
            // AUTOPLAY false starts the service. Live streams and non-downloadable items are
            // skipped.
            case MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Builds a play intent for this track and list, with a nested PendingIntent that
            // reloads the playlist file, and wraps it in a PendingIntent for the cache service to
            // fire after the download. Two separate IdGenerator request codes keep these two
            // PendingIntents from matching each other and being reused.
            case MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist cacheList = playlist;
                        String title = item.title;
                        Intent pendingIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY",
                                null, this, AudioService.class);
                        pendingIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
                        pendingIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (cacheList != null) {
                            pendingIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", cacheList.id);
                        }
                        pendingIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264178_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            pendingIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
                        }

                        Intent playlistIntent = Radio264178_PlaylistManager.createLoadIntent(this, EXTRA_PLAYLIST_FILENAME);
                        pendingIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), playlistIntent, 0));

                        PendingIntent pending = PendingIntent.getService(this, requestCode,
                                pendingIntent, 0);
                        // With no PendingIntent, neither the download nor the autoplay is started.
                        if (pending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(item.uri, false, true, pending);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", pending);
                                startService(intent);
                            }
                            analyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                }
                break;
            case MENU_CANCEL_DOWNLOAD:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // When the row is the service's current track on our list, playback stops and the
            // cache entry size is zeroed; on any other row only the size is zeroed, and only with
            // a bound cache service. The list is then redrawn.
            case MENU_STOP_STREAMING:
                if ((audioService != null) && (playlist != null)) {
                    boolean needUpdate = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getUri(position), 0);
                        }
                        needUpdate = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntrySize(playlist.getUri(position), 0);
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Pause and stop act only on the service's current track of our list; other rows do
            // nothing.
            case MENU_PAUSE:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_STOP:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_REMOVE_LOCAL_FILE:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(item.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
            }
            return true;
        }
        return super.onContextItemSelected(menuItem);
    }

    /**
     * Play hands our playlist to the service and starts at our current index, or 0 without a
     * playlist. Previous and next go to the service when it holds our list; otherwise only our
     * playlist's index moves and the rows are redrawn, with no playback.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);
                    analyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;
            case R.id.pause:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case R.id.prev:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.next:
                if (isCurrentPlaylistPlaying()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                break;
            // The toggle reads the persisted mode, so it flips the saved value, not the playlist's
            // field.
            case R.id.indicator_shuffle:
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
                break;
            case R.id.indicator_repeat:
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist it
                // starts from OFF.
                switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    break;
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Share becomes an always-shown action only when shareInActionBar is set, and otherwise is
     * removed. Refresh is kept only when needRefreshAction is set, and a pending spinner is
     * replayed on it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInActionBar) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Refresh saves the scroll row before expanding, so the rebuilt list returns there. The
     * shuffle cases leave handled false, so the base class also sees them, and repeat items count
     * as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            analyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;
        case R.id.share: {
            handled = true;
            String message = "";
            // The service's now-playing text is used unless it is the no_track placeholder; the
            // URI is appended for items that show URLs, and an empty result falls back to the app
            // name.
            if ((audioService != null) && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                if ((title != null) && (title.length() > 0) &&
                        !title.equals(getString(R.string.no_track))) {
                    message = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if ((audioItem != null) && audioItem.showsUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                AudioItem audioItem = playlist.getCurrentItem();
                message = describeTrack(audioItem);
            }
            if (message.length() == 0) {
                message = getString(R.string.listening_to,
                        AppInfo.getAppName(this, accentColor));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(intent);
            break;
        }
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                    null);
            break;
        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                    null);
            break;
        case R.id.repeat_mode_off:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF,
                        null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                        null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                        null);
                handled = true;
            }
            break;
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        default:
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position here so it is stored whenever the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainedInstance = false;
    }

    // Brings the cache entries of the playlist in line with the files on disk and the player state
    final class PlaylistCacheTask extends AsyncTask {
        Radio264178 activity;

        @Override
        protected final Object doInBackground(final Object[] args) {
            boolean result = false;
            // Both a playlist and a bound cache service are required; otherwise false is returned.
            if ((activity.playlist != null) && (activity.audioCacheService != null)) {
                boolean saveOffline = DeviceStatus.isStorageAvailable();
                boolean startDownloads = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean sameQueue = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Off our list the current item is an empty placeholder, so no row counts as
                    // now playing.
                    AudioItem currentItem = sameQueue ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            boolean isNowPlaying = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                // A permanent entry whose file is missing loses its flag; when
                                // storage is reported unavailable the file is treated as missing.
                                if (cacheItem.cached) {
                                    // Even though this is a permanent download, it may have been deleted
                                    boolean haveFile = false;
                                    if (saveOffline) {
                                        if ((activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            haveFile = new File(
                                                    activity.audioCacheService.getEntryPath(cacheItem.fileName))
                                                    .exists();
                                        }
                                    }
                                    if (!haveFile) {
                                        // Mark as not a permanent download
                                        activity.audioCacheService.setEntryFlag(trackUri, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = false;
                                    if (saveOffline) {
                                        if ((activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            haveFile = new File(
                                                    activity.audioCacheService.getEntryPath(cacheItem.fileName))
                                                    .exists();
                                        }
                                    }
                                    if (haveFile) {
                                        activity.audioCacheService.setEntryFlag(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }

                                // The state comes from the CacheItem fetched before the updates
                                // above. Queued downloadable, non-live items start downloading
                                // when the network is up; PLAYING or STREAMING entries that are
                                // not our current track are set to STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (startDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) {
                                    if (!sameQueue || !isNowPlaying) {
                                        activity.audioCacheService.setEntryStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }
                            // Our current track mirrors the service: STREAMING or PLAYING while
                            // playing, PAUSED while paused, and no change when stopped.
                            if (sameQueue) {
                                if (isNowPlaying) {
                                    CacheItem.CacheState newState = null;
                                    if (activity.audioService.isPlaying()) {
                                        if (activity.audioService.isStreaming()) {
                                            newState = CacheItem.CacheState.STREAMING;
                                        } else {
                                            newState = CacheItem.CacheState.PLAYING;
                                        }
                                    } else if (activity.audioService.isPaused()) {
                                        newState = CacheItem.CacheState.PAUSED;
                                    }
                                    if (newState != null) {
                                        activity.audioCacheService.setEntryStatus(trackUri, newState);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only file presence is checked; the continue
                    // statements skip permanent entries whose file exists and all other states, so
                    // only real changes set the result.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; (i < trackCount) && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String trackUri = audioItem.uri;
                            if (activity.audioCacheService.hasEntry(trackUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(trackUri);
                                if (cacheItem.cached) {
                                    // Even though this is a permanent download, it may have been deleted
                                    boolean haveFile = false;
                                    if (saveOffline) {
                                        if ((activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            haveFile = new File(
                                                    activity.audioCacheService.getEntryPath(cacheItem.fileName))
                                                    .exists();
                                        }
                                    }
                                    if (!haveFile) {
                                        // Mark as not a permanent download
                                        activity.audioCacheService.setEntryFlag(trackUri, false);
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean haveFile = false;
                                    if (saveOffline) {
                                        if ((activity.audioCacheService != null) &&
                                                (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0)) {
                                            haveFile = new File(
                                                    activity.audioCacheService.getEntryPath(cacheItem.fileName))
                                                    .exists();
                                        }
                                    }
                                    if (haveFile) {
                                        activity.audioCacheService.setEntryFlag(trackUri, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(trackUri, CacheItem.CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.audioCacheService != null) {
                }
            }
            return result;
        }

        /**
         * After a cancel, AsyncTask calls this instead of onPostExecute, so no redraw happens.
         */
        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object results) {
            // doInBackground always returns a boxed boolean, so the cast holds.
            Boolean needRefresh = (Boolean) results;
            if (!isCancelled() && needRefresh && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Loads the content ad into the same container that onCreate fills.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A currentColor of -1 leaves the controls background alone; the swatch color goes to
     * applyToolbarColor, where -1 means the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int currentColor, int swatchColor) {
        if (currentColor != -1) {
            toolbarColor = currentColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchColor);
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

    // Updates the player controls when the audio service reports changes for our playlist
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The check compares only list identity, so broadcasts about any state of our list
            // pass.
            if (!isCurrentPlaylistPlaying()) {
                // The broadcast is for another playlist, so ignore it
                return;
            }
            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                // The STATE extra must hold a PlaybackState constant name, since valueOf throws on
                // any other value.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(
                        intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                switch (state) {
                // Preparing shows the pause button and zeroes the progress before audio starts.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                // Stopped clears the title unless it already shows the no_track placeholder.
                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the rows, whose play status depends on it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the position display
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0, shown as "0:00".
                    int pos = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text shows the no_track placeholder. When the service is stopped and the
                // title is not the placeholder, the text is blanked, matching the Stopped case.
                String text = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                // Show the error message in place of the track title
                String message = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio264178.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // sameQueue is worked out against the old playlist before the swap; a service with
                // no list counts as the same queue.
                boolean sameQueue = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldPlaylistMode = getPlaylistMode();
                Playlist newPlaylist = Radio264178_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Update playlist
                    playlist = newPlaylist;
                    // The new playlist starts with repeat OFF and the persisted shuffle mode; the
                    // sync, list refresh and file save follow in that order, so the service and
                    // the saved file hold the adjusted list.
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) &&
                            isCurrentPlaylistPlaying() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev641680.app723642.Radio264178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the list is rebuilt by expansion from the
                // resources.
                expandPlaylist();
            } else if ("com.mivorio.dev641680.app723642.Radio264178.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev641680.app723642.Radio264178.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as a load, without the save or playback refresh; the spinner is
                // hidden even when no playlist came back.
                boolean sameQueue = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode oldRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode oldPlaylistMode = getPlaylistMode();
                Playlist newPlaylist = Radio264178_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Update playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldPlaylistMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (sameQueue) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.mivorio.dev641680.app723642.Radio264178.PlaylistManager.broadcast.ERROR".equals(action)) {
                String errorStr = intent.getStringExtra(
                        "com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (errorStr != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING is acted
                    // on, hiding the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(errorStr);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshSpinner();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * The track info dialog is filled from the fields: the title falls back to track_has_no_title,
     * and each of the artist, album, year, stream and description rows shows its heading, divider
     * and text only when its field is non-empty.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View line = trackInfoView.findViewById(R.id.artist_heading);
                View line2 = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                line = trackInfoView.findViewById(R.id.album_heading);
                line2 = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                line = trackInfoView.findViewById(R.id.year_heading);
                line2 = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                line = trackInfoView.findViewById(R.id.shoutcast_heading);
                line2 = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                line = trackInfoView.findViewById(R.id.description_heading);
                line2 = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);
                        // Set scroll Y position
                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // Posted so the scroll runs after the dialog has laid out the new
                            // text; scrolling earlier would not reach the saved offset.
                            sv.post(new Runnable() {
                                @Override
                                public void run() {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (line2 != null) {
                        line2.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
            break;
        // Chooses the lookup. A live stream with new text gets StreamInfoTask, and otherwise shows
        // at once with empty info. An asset is read with MetadataLoader, and anything else with
        // StreamTrackInfoTask. Each task is stored in infoTask so the cancel listener can stop it.
        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem currentItem = pendingItem;
            if (currentItem != null) {
                if (currentItem.type.isLiveStream()) {
                    if (isNewHtml(currentItem.uri)) {
                        pendingItem = currentItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new Radio264178StreamInfoListener(this, currentItem));
                        infoTask = streamTask;
                        streamTask.execute(new String[]{currentItem.uri});
                    } else {
                        showTrackInfo(currentItem, ShoutcastInfo.empty());
                    }
                } else {
                    pendingItem = currentItem;
                    Radio264178TrackInfoListener listener = new Radio264178TrackInfoListener(this, currentItem);
                    if (currentItem.isAsset()) {
                        MetadataLoader assetTask = new MetadataLoader(listener);
                        infoTask = assetTask;
                        try {
                            String fileName = currentItem.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String fullPath = ((folder != null) && !"".equals(folder)) ? folder + "/" + fileName : fileName;
                            // The asset path is the playlist folder and the file name joined by
                            // "/", or the name alone; openFd throws IOException for a missing or
                            // compressed asset.
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fullPath)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            // On failure the lookup state is cleared and a fallback is posted to
                            // run on a later message.
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio264178TrackInfoFallbackRunnable(this, currentItem));
                            }
                        }
                    } else {
                        StreamTrackInfoTask remoteTask = new StreamTrackInfoTask(listener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{currentItem.uri});
                    }
                }
            } else if (handler != null) {
                // With no pending item there is nothing to fetch. The progress dialog is removed,
                // with a message, on a later message rather than from inside its own prepare call.
                handler.post(new Radio264178TrackInfoErrorRunnable(this));
            }
            break;
        default:
            break;
        }
    }

    /**
     * The track info view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState. OK
     * and cancel clear showingTrackInfo so a recreated activity does not reopen it. Cancelling the
     * progress dialog stops the task and removes the dialog, so the next lookup builds a fresh
     * one.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
            break;
        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog pd = new ProgressDialog(this);
            dialog = pd;
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (infoTask != null) {
                        infoTask.cancel(true);
                        infoTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /**
     * Inflates the controls, wires the buttons and sets up the list. It then restores state, reads
     * the launch intent, and either asks the manager for the playlist or builds it from resources.
     * Ads, rotation and default colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264178_activity_title);
        // Inflate the radio controls into the music controls stub
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the id declared in the inflated layout rather than taking the stub's id.
            musicControls.setInflatedId(ViewStub.NO_ID);
            View inflatedView = musicControls.inflate();
            if (inflatedView == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = ((ImageButton) findViewById(R.id.play));
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = ((ImageButton) findViewById(R.id.pause));
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = ((ImageButton) findViewById(R.id.stop));
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The list view must exist, because later code uses recyclerView without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);

        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Holds the resource id passed to AppInfo.getAppName for the share fallback text.
        if (accentColor == -1) {
            accentColor = AppInfo.getAppNameResId(this);
        }

        boolean done = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD_HTML);
            pendingItem = ((AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO));
            // done is true when a track info lookup was pending at save time, and this sets the
            // zero expiry age below.
            done = (pendingItem != null);
            trackInfoTitle = savedInstanceState.getString(STATE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(STATE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(STATE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(STATE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(STATE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(STATE_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(STATE_TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(STATE_PROGRESS_PENDING);
            needRefreshAction = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
        }
        boolean fromNotification = false;
        {
            Intent intent = getIntent();
            if (intent != null) {
                // Read only on a fresh create, so a rotation does not replay the requested track.
                autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
                fromNotification = intent.getBooleanExtra("fromNotification", false);
            }
        }

        startPlayback = ((savedInstanceState == null) && !fromNotification);

        // A manager load is already under way, so we wait for its broadcast and show the spinner
        // only while it expands.
        if (Radio264178_PlaylistManager.isLoading(this)) {
            // The playlist is being loaded, so just wait
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio264178_track_types, R.array.Radio264178_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio264178_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio264178_track_types, R.array.Radio264178_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Don't let the saved playlist expire while track info is shown or pending
                long expiryAge = ((showingTrackInfo || done) ? 0 : 86400000);
                Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio264178.PlaylistManager.action.LOAD", null,
                        this, Radio264178_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", EXTRA_PLAYLIST_FILENAME);
                intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryAge);
                startService(intent);
            } else {
                // A non-expandable list is built here from the four resource arrays, with the
                // persisted shuffle mode and repeat OFF.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio264178/radio_playlist_5";
                Playlist.PlaylistBuilder plb = builder.fromResources(this,
                        R.array.Radio264178_track_files,
                        R.array.Radio264178_track_titles,
                        R.array.Radio264178_track_descriptions,
                        R.array.Radio264178_track_types);
                plb.source = Playlist.PlaylistSource.AUTOMATIC;
                plb.shuffleMode = getPlaylistMode();
                plb.repeatMode = Playlist.RepeatMode.OFF;
                plb.ownerClassName = this.getClass().getName();
                playlist = plb.build();
                refreshList();
            }
        }

        // Make sure we are using the correct stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Starts from the theme's text color until onToolbarSwatchReady supplies a swatch.
        applyToolbarColor(-1);
    }

    /**
     * Keeps the request and position, then after confirmation opens the system screen for this
     * package's write settings access; the outcome comes back through onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        this.pendingPermissionRequest = requestCode;
        this.pendingRingtoneType = type;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        default:
                            pendingPermissionRequest = -1;
                            pendingRingtoneType = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * The result code is ignored and access is checked again; if it was granted,
     * saveWithPermission continues with the storage permission step.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1) && (pendingRingtoneType != -1)) {
                    saveWithPermission(pendingPermissionRequest, pendingRingtoneType);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingRingtoneType = -1;
            }
            break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancels any lookup so its result cannot reach a destroyed activity, and drops the service
     * reference.
     */
    @Override
    public void onDestroy() {
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Ads are refreshed on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264178_activity_title);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Gives code outside this class a static way into the private showTrackInfo.
     */
    static void startTrackInfo(Radio264178 activity, AudioItem item, ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    // Clears the finished lookup, as showTrackInfo does.
    static void resetTrackInfo(Radio264178 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    // New texts start at the top of the dialog.
    static void updateTrackInfoViews(Radio264178 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    static void prepareTrackInfoDialog(Radio264178 activity) {
        activity.removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * The pending position picks the item, and the request code picks the ringtone type. Pending
     * state is cleared after every outcome, including denials and codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case REQUEST_WRITE_EXTERNAL_RC:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case REQUEST_WRITE_EXTERNAL_NTSC:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case REQUEST_WRITE_EXTERNAL_ALARM:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setRingtoneFromItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingRingtoneType = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks retention across a configuration change; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The pending item is saved only when it is non-null, and the scroll offset only while the
     * track info dialog is showing; the offset is read from the live view.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(STATE_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(STATE_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(STATE_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(STATE_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(STATE_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(STATE_PROGRESS_PENDING, progressPending);
        outState.putBoolean(STATE_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service with a START intent tagged with the radio player type; bindRequested
     * guards against a second bind. The cache service is bound too. The three receivers are
     * registered once each with LocalBroadcastManager, so only broadcasts from this process
     * arrive.
     */
    @Override
    public void onStart() {
        super.onStart();
        streamType = PodcastPreferences.getPlayerMode(this);

        if (!audioBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev641680.app723642.Radio264178.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio264178.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio264178.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio264178.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev641680.app723642.Radio264178.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless a save is running, cancels the cache task, unbinds both
     * services and unregisters the receivers. Cached views are dropped so the next start looks
     * them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio264178_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (audioBound) {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        analyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Only valid positions get entries; each entry's item id is the position and its group id is
     * the action that onContextItemSelected switches on.
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int position) {
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(MENU_TRACK_INFO,
                        position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_RINGTONE, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(MENU_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(MENU_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(MENU_SHARE_OVERFLOW_ITEM, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    // Player state
    private TextView trackTitleView;
    /**
     * Looked up on first use; onStop drops the title view and seek bar so they are found again
     * after the next start.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
}
