/*
 * Shows a radio playlist in a RecyclerView and drives its playback through a bound AudioService,
 * keeping the play and pause buttons, title text and elapsed-time text in step with the service's
 * local broadcasts. The playlist is either built at once from resource arrays in onCreate or, when
 * it is expandable, loaded, expanded and saved by Radio264182_PlaylistManager, which answers
 * through PlaylistManagerReceiver; syncServicePlaylist then hands the result to the service. A
 * bound AudioCacheService is checked against the files on storage by CacheSyncTask each time it
 * connects. The context menu can share a track, fetch track info into managed dialogs 3 and 2, or
 * set a track as ringtone, notification or alarm sound after the write-settings and
 * storage-permission steps. Service bindings and receivers are set up in onStart and released in
 * onStop, so each visible period starts fresh.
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

import com.mivorio.dev641680.app723642.AudioService.PlaybackState;
import com.mivorio.dev641680.app723642.CacheItem.CacheState;

import java.io.File;
import java.io.IOException;

public class Radio264182 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    /**
     * Keys for the saved-instance bundle: onSaveInstanceState writes each of these and onCreate
     * reads them back. LIST_INDEX_KEY is the exception; it goes into the activity's own
     * preferences through saveListPosition and restoreListPosition, so the scroll position also
     * outlives the process.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String STATUS_TEXT = "StatusText";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Storage-permission request codes. setRingtoneWithPermission and onRequestPermissionsResult
     * each map them to a RingtoneManager type: 1 to ringtone, 2 to notification sound, 3 to alarm
     * sound.
     */
    private static final int ALLOCATE_STORAGE_PERMISSION_REQUEST_CODE = 1;
    private static final int ALLOCATE_STORAGE_FOR_NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALLOCATE_STORAGE_FOR_ALARM_REQUEST_CODE = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult. It travels
     * through startActivityForResult rather than requestPermissions, so it must not clash with
     * codes 1 to 3.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;

    protected LinearLayoutManager layoutManager;
    private String statusText;

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; playTrack uses it
     * to choose between binding and updating the UI directly.
     */
    private boolean serviceBound = false;
    /**
     * Set before each bindService call so onStart does not bind a second time while a bind is
     * still waiting for its callback; onStop clears it together with serviceBound after unbinding.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;
    /**
     * When true, track 0 is played once both the playlist and the service exist; refreshList and
     * onServiceConnected each clear it after one check.
     */
    private boolean autoPlayPending;
    /**
     * Set by showRefreshing when the refresh menu item does not exist yet; onCreateOptionsMenu
     * reads it to start the progress view once the menu is built. Saved in the bundle so a
     * recreated activity resumes the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes the item when this
     * is false.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * True when the track resources describe a playlist that Radio264182_PlaylistManager must
     * expand; it decides whether onStop saves the playlist and whether onRestart refreshes the ad.
     */
    private boolean playlistExpandable;

    private AudioService audioService;

    private SetRingtoneReceiver setRingtoneReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioCacheService audioCacheService;

    protected RecyclerView recyclerView;
    private TextView titleView;
    private TextView currentTimeView;
    private SeekBar seekBar;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Gate the context menu: onItemContextMenu adds an entry, and onContextItemSelected acts on
     * it, only while the matching flag is true.
     */
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuAllowed = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;

    /**
     * Toggled on each blinker tick to alternate the elapsed-time text between visible and
     * invisible.
     */
    private boolean titleVisible = false;

    /**
     * Created with the constructing thread's looper, so Runnables posted to it run on that thread,
     * where they can touch views.
     */
    private final Handler handler = new Handler();

    private static final String PACKAGE_NAME = "com.mivorio.dev641680.app723642";
    /**
     * Name of the preferences file that getPrefs opens for the repeat and shuffle modes; it is
     * separate from getPreferences, which holds the list position and player state.
     */
    private static final String PACKAGE_NAME_PREF = "com.mivorio.dev641680.app723642.AudioActivity";

    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    /**
     * Extra naming the player kind; every value this activity sends with it is 3, the same number
     * it writes to audioService.playerType.
     */
    private static final String PLAYER_TYPE = "com.mivorio.dev641680.app723642.extra.PLAYER_TYPE";

    private Playlist playlist;

    private Radio264182.CacheSyncTask cacheSyncTask;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks pendingBinding;
    private PlayerMode streamMode = PlayerMode.STREAM;
    /**
     * The ringtone request waiting on a dialog, the permission prompt or the write-settings
     * screen; -1 in both fields means nothing is pending. pendingRingtoneType holds the playlist
     * index of the chosen track, as passed from onContextItemSelected.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;

    /**
     * View inflated for dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position from it.
     */
    private View trackInfoView;
    /**
     * Text for the sections of the track-info dialog, set by showTrackInfo and restored from the
     * bundle, so a rotated dialog shows the same content without a new lookup.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    private Toast toast = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * ARGB colours; alpha 0xdf is 223 of 255, about 87% opaque. applyThemeColors replaces
     * primaryColor once a theme or palette colour is known.
     */
    private int primaryColor = 0xdfffffff;  // translucent white
    private int secondaryColor = 0xdfffffff;
    /**
     * Item whose info dialog 3 is fetching; saved under "GettingTrackInfo" so a recreated activity
     * restarts the lookup.
     */
    AudioItem pendingItem;
    TrackInfoTask metadataTask;
    /**
     * Uri that isNewHtml compares against; volatile, so a write from another thread is seen by the
     * UI thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * -1 until onCreate fills it from AppInfo.getAppNameResId; passed to AppInfo.getAppName for
     * the fallback share text.
     */
    int themeColor = -1;
    /**
     * Track index from the start intent's "AutoPlayTrack" extra, read only on a fresh start; -1
     * means none, and each consumer resets it after a single use.
     */
    private int autoPlayTrack = -1;
    private static boolean sFirstRun = true;
    private MenuItem refreshMenuItem;
    private int toolbarColor;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation = -1;
    /**
     * Static, so every instance of this activity shares one checker.
     */
    private static MivorioActivity.ThemeChecker sParentChecker = new MivorioActivity.ThemeChecker();

    /**
     * Builds the share text: the title followed by whichever of album, artist and year are
     * non-empty, in parentheses and comma-separated, then the uri if item.showsUrl() is true, all
     * passed to R.string.listening_to. Example: title "T", no album, artist "R", year "1999" gives
     * "T (R, 1999)". With no title the uri alone is used; a null item or one with no title and no
     * uri passes "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String now = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one extra is present, so a
                // title with none stays bare instead of ending in "()".
                if (haveAlbum || haveArtist || haveYear) {
                    title += " (";
                    if (haveAlbum) {
                        title += album;
                        if (haveArtist) {
                            title += ", " + artist;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveArtist) {
                        title += artist;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                now = title;

                // Within this branch the title is never empty, so a space always separates it from
                // the uri.
                if (item.showsUrl()) {
                    String uri = item.uri;
                    if (title.length() > 0) {
                        now += " ";
                    }
                    now += uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    now = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, now);
    }

    /**
     * Stores the request in the pending fields first, because the dialog callbacks and
     * onRequestPermissionsResult read it from there rather than from parameters. Without
     * WRITE_EXTERNAL_STORAGE it explains and then asks, or asks at once; with it, the request code
     * picks the RingtoneManager type and setRingtoneOrSound runs straight away with the type
     * argument used as the playlist index. Both paths that finish or give up reset the pending
     * fields to -1.
     */
    private void setRingtoneWithPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog appears only when the platform reports that the user has
            // already declined once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // showPermissionDialog gives one listener to both buttons, so the
                                // button id separates "ask" from "give up".
                                switch (i) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored code, not the parameter, so the code
                                        // comes back unchanged in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio264182.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: request code 1, 2 or 3 selects ringtone, notification or
            // alarm; any other code does nothing.
            switch (requestCode) {
                case ALLOCATE_STORAGE_PERMISSION_REQUEST_CODE:
                    setRingtoneOrSound(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case ALLOCATE_STORAGE_FOR_NOTIFICATION_REQUEST_CODE:
                    setRingtoneOrSound(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case ALLOCATE_STORAGE_FOR_ALARM_REQUEST_CODE:
                    setRingtoneOrSound(type, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Fills the track-info fields from the item and an optional ShoutcastInfo, then shows dialog
     * 2. The work is posted to handler, so it runs on the handler's thread whichever thread calls
     * this. metadataTask is cleared before removeDialog(3), so the progress dialog's cancel
     * listener finds no task to cancel while the dialog is removed.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // 3 is the progress dialog, 2 the track info dialog
                    removeDialog(3);
                    String shoutcast = "";
                    // No station data, or the shared empty() instance compared by identity: only
                    // the item title is shown, and the empty station text lets onPrepareDialog
                    // hide that section.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String newline = System.getProperty("line.separator");
                        // A known song title follows the item title after a blank line; for
                        // example, item "Station" and song "Song" give "Station", an empty line,
                        // then "Song". An empty song title keeps the item title alone.
                        trackInfoTitle = (info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title);
                        // A non-zero status reads as online, zero as offline; the listener, peak,
                        // maximum and bitrate lines follow, one per line.
                        shoutcast += getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcast += newline +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) +
                                newline + getString(R.string.metadata_peak_listeners, info.peakListeners) +
                                newline + getString(R.string.metadata_max_listeners, info.maxListeners) +
                                newline + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are cleared so values from an earlier track do not
                    // linger; onPrepareDialog hides each empty row.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // New content starts at the top of the dialog's scroll view.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }


    /**
     * Applies the mode to the service and the local playlist, persists its enum name under
     * REPEAT_MODE_KEY with commit, which writes synchronously, and shows the toast only for
     * non-empty text; onOptionsItemSelected passes null to stay silent.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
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
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Sets the mode on the local playlist and on the service's playlist, which may be the same
     * object, and persists the enum name that getPlaybackMode later reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Both buttons take the same listener and tell themselves apart by button id; the cancel
     * listener covers dismissal by back press or by touching outside the dialog.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener doIt,
                                      DialogInterface.OnCancelListener cancel) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, doIt)
                .setNegativeButton(android.R.string.cancel, doIt)
                .setOnCancelListener(cancel)
                .create();
        dialog.show();
    }

    /**
     * The playing state is forced to false unless the service plays this activity's playlist, so
     * playback of another playlist leaves the play button showing here. Views are looked up
     * lazily, because onStop and playTrack may have dropped them.
     */
    private void updatePlayButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, and true otherwise; onPrepareDialog uses
     * false to skip a stream-info lookup and show the item with empty station data.
     */
    private boolean isNewHtml(String html) {
        if (html == null || html.equals(lastBadHtml)) {
            return false;
        }
        return true;
    }

    /**
     * Stores the pending request, then explains why the write-settings permission is needed. OK
     * opens the system screen for this package through startActivityForResult with code 50, and
     * onActivityResult resumes the request from the stored fields; Cancel, back or touching
     * outside clears them.
     */
    private void requestWriteSettingsPermission(int requestCode, int type) {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The "package:" uri makes the settings screen open on this app's
                                // own entry instead of a list of apps.
                                intent.setData(Uri.parse("package:" + PACKAGE_NAME));
                                startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Reuses one Toast, so quickly repeated messages, such as toggling shuffle, replace the shown
     * text instead of queueing several toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A colour of -1 means no palette colour: the toolbar theme's text colour is used, and if the
     * theme attribute resolves to 0, primaryColor keeps its previous value. secondaryColor is then
     * derived from the theme's secondary text colour. Play, pause and stop are tinted with SRC_IN,
     * which keeps each icon's shape and replaces its colour.
     */
    private void applyThemeColors(int paletteColor) {
        if (paletteColor == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                paletteColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = paletteColor;
            }
        } else {
            primaryColor = paletteColor;
        }
        secondaryColor = primaryColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackNameWidget = (TextView) findViewById(R.id.track_title);
        if (trackNameWidget != null) {
            trackNameWidget.setTextColor(primaryColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order that external storage is mounted, that a playlist exists, that the index is
     * valid, that the track is not a live stream and, for a ringtone only, that the device has a
     * phone radio; the first failed check shows a long toast. When all pass, SetRingtoneService
     * receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtoneOrSound(int which, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(which) ? playlist.getItem(which) : null);
                if (item != null) {
                    boolean isLive = item.type.isLiveStream();
                    if (!isLive) {
                        // Only the ringtone needs a phone; notification and alarm sounds proceed
                        // without one.
                        if (!isPhoneAvailable() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * The view is looked up lazily and the text is dropped when the layout has no such view.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps in the current playlist, then restores the
     * saved scroll position. Auto-play follows: an explicit autoPlayTrack wins over
     * autoPlayPending, and a track plays only when the service is stopped, or paused on a
     * different playlist, so playback of this list is neither restarted nor resumed. Either flag
     * is consumed after one check, whether or not anything played.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio264182));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;    // Only use it once
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Always returns "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio264182_activity_title);
    }

    /**
     * Asks Radio264182_PlaylistManager to expand the playlist from the track resource arrays and
     * save it to the JSON file afterwards; the answer arrives as PLAYLIST_EXPANDED or ERROR in
     * PlaylistManagerReceiver. The manager's shared slot first receives a playlist built with the
     * same name, the saved shuffle mode and repeat OFF, but without the track arrays, which travel
     * as extras. Progress is shown until hideRefreshing runs.
     */
    private void loadPlaylist() {
        Intent intent;
        intent = new Intent("com.mivorio.dev641680.app723642.Radio264182.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio264182_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio264182/radio_playlist_11";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio264182_PlaylistManager.setSharedPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Radio264182_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio264182_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio264182_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio264182_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio264182_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshing();
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PACKAGE_NAME_PREF, MODE_PRIVATE);
    }

    /**
     * The persisted mode wins; without one, it falls back to the local playlist's mode, then the
     * service's, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is
     * not a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        SharedPreferences prefs = getPrefs();
        String savedMode = (prefs != null ? prefs.getString(PLAYLIST_MODE_KEY, null) : null);
        Playlist.ShuffleMode mode = (savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null);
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
     * Scrolls to the stored index, which defaults to 0 when nothing has been saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int savedIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(savedIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row; -1, meaning no row is fully visible (an empty list, or a
     * row taller than the view), is stored as 0. The playback state name and current track index
     * are saved alongside when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Marks the index current in the playlist, hands the playlist to the service with player type
     * 3 and auto-play off, and sends the play action with the track index. recyclerView must
     * already be set, which onCreate does. Nothing happens when the adapter yields no item or the
     * service is not bound yet.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null ? (AudioItem) adapter.getItem(index) : null);
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;

            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
            startService(playIntent);

            // Dropping the cached title view makes updatePlaybackUi fetch the now-playing text
            // again, because it sets the title only while titleView is null.
            titleView = null;
            // bindService was skipped if already bound so we aren't going to get a callback to updatePlaybackUi()
            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText keeps the text for the saved-instance bundle and for the Stopped checks in
     * AudioServiceReceiver, even when the view is missing.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(id);
    }

    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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


    /**
     * Returning from the write-settings screen: with the permission now held and a request
     * pending, the request moves on to the storage-permission step; otherwise it is dropped. Other
     * request codes only reach super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_PERMISSION_REQUEST_CODE:
                if (canWriteSettings()) {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                        setRingtoneWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play sends the playlist's current index, or 0 without a playlist, to the service. Pause and
     * stop are forwarded only while the service is bound. Previous and next move the service's
     * track only when it plays this playlist; otherwise just the local cursor moves and the list
     * is redrawn, with nothing played. Shuffle toggles against the persisted mode, and repeat
     * cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = (playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
                    intent.putExtra(PLAYER_TYPE, 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingThisPlaylist is true only with audioService non-null, so the service
                // can be used here.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF, so the first tap turns on
                // single-track repeat.
                Playlist.RepeatMode currentMode = (playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF);
                switch (currentMode) {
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
    public void onItemClick(int index) {
        if (index >= 0) {
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // group ids: 6 track info, 1 ringtone, 2 notification sound, 3 alarm sound, 4 share
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            case 1: // set as ringtone
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALLOCATE_STORAGE_PERMISSION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(ALLOCATE_STORAGE_PERMISSION_REQUEST_CODE, index);
                    }
                }
                break;
            case 2: // set as notification sound
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALLOCATE_STORAGE_FOR_NOTIFICATION_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(ALLOCATE_STORAGE_FOR_NOTIFICATION_REQUEST_CODE, index);
                    }
                }
                break;
            case 3: // set as alarm sound
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(ALLOCATE_STORAGE_FOR_ALARM_REQUEST_CODE, index);
                    } else {
                        requestWriteSettingsPermission(ALLOCATE_STORAGE_FOR_ALARM_REQUEST_CODE, index);
                    }
                }
                break;
            case 4: // share
                if (shareAllowed) {
                    // Only one of intent and messageId ends up set: a found item yields a share
                    // intent with messageId -1, a missing item or playlist yields a toast.
                    Intent intent = null;
                    int messageId;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlaying = buildNowPlayingText(audioItem);
                            if (nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            messageId = -1;
                        } else {
                            messageId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        messageId = R.string.error_no_playlist;
                    }
                    if (messageId != -1) {
                        Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6: // track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // The lookup itself starts in onPrepareDialog for id 3, which showDialog
                        // triggers, reading pendingItem.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only when the index is the service's current track in this same
            // playlist, so another row's menu cannot stop unrelated playback.
            case 16: // pause
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            case 17: // stop
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                }
                break;
            // For the current track, playback stops before the cache entry's size is set to 0, so
            // the entry is not reset while in use; for any other track the size is reset straight
            // away. Both redraw the list.
            case 18: // remove from cache
                if (audioService != null && playlist != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (isCurrent) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setEntrySize(playlist.getUri(index), 0);
                        }
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setEntrySize(playlist.getUri(index), 0);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Only cacheable, non-live items are downloaded: directly when the cache service is
            // bound, otherwise by a DOWNLOAD intent that starts the service with AUTOPLAY false.
            case 12: // download to cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Builds a PendingIntent that will later play this track, carrying the playlist id,
            // the manager's action prefix, the title and a nested PendingIntent that reloads the
            // playlist file, and hands it to the cache service to fire once the download ends.
            // Each PendingIntent gets its own code from IdGenerator, because the platform treats
            // intents that differ only in extras as the same PendingIntent.
            case 11: // download to cache and play
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.next();
                        Playlist playlistToLoad = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", index);
                        playIntent.putExtra(PLAYER_TYPE, 3);
                        if (playlistToLoad != null) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", playlistToLoad.id);
                        }
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", Radio264182_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio264182_PlaylistManager.createLoadIntent(this, "Radio264182_playlist.json");
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(intent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; without it this does nothing.
            case 13: // reset cache item
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Deletes directly when bound, otherwise through a DELETE intent that starts the cache
            // service.
            case 19: // delete from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCache(audioItem.uri);
                        } else {
                            Intent intent = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio264182_activity_title);

        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);   // Use a layout-specific id
            // If inflation yields nothing, the stub is hidden so it takes no space.
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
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

        // Later methods use recyclerView without null checks, so the layout must provide this
        // view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        Intent startIntent = getIntent();

        if (themeColor == -1) {
            themeColor = AppInfo.getAppNameResId(this);
        }
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            // A saved pending item means a lookup was running; onCreate then loads the playlist
            // with a maximum age of 0 and dialog 3 can restart the lookup.
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = pendingItem != null;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Puts the saved title text back at once instead of waiting for the service to
            // connect.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        if (startIntent != null) {
            // The auto-play track is read only on a fresh start, so recreating the activity, for
            // example on rotation, does not start the track again.
            autoPlayTrack = savedInstanceState == null ? startIntent.getIntExtra("AutoPlayTrack", -1) : -1;
            startIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // Only when the manager is not loading or expanding is the list built or loaded here. Otherwise the
        // existing one arrives through the receivers and service binding.
        if (!Radio264182_PlaylistManager.isLoading(this)) {
            // A non-expandable playlist is built from the four resource arrays and shown at once.
            // An expandable one is loaded from the JSON file by the manager with a maximum age of
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, or 0 while a track-info dialog is open or being
            // fetched; the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264182_track_types, R.array.Radio264182_track_files);
            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio264182/radio_playlist_11";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this, R.array.Radio264182_track_files, R.array.Radio264182_track_titles,
                                R.array.Radio264182_track_descriptions, R.array.Radio264182_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
            else {
                needRefreshAction = true;
                long maxAgeMillis = (!showingTrackInfo && !gettingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);   // 24 hours
                Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio264182.PlaylistManager.action.LOAD", null, this, Radio264182_PlaylistManager.class);
                intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio264182_playlist.json");
                intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(intent);
            }
        } else {
            // The manager is busy: on a fresh start the expandable flag is worked out again and
            // the refresh item follows it, while a restored state keeps the saved values; progress
            // is shown only while expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264182_track_types, R.array.Radio264182_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio264182_PlaylistManager.isExpanding(this)) {
                showRefreshing();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 gives theme-based colours until onToolbarSwatchReady supplies a palette colour.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 3: { // getting track info
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            case 2: // track info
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView;

                textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text = (trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    textView.setText(text);
                }
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }

                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted because the scroll view has no laid-out content yet;
                            // scrolling runs after layout and restores the saved offset.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                // Live streams are looked up through StreamInfoTask unless isNewHtml rejects the
                // uri, in which case the item is shown at once with empty station data.
                if (pendingItem.type.isLiveStream()) {
                    if (isNewHtml(pendingItem.uri)) {
                        final AudioItem item = pendingItem;
                        pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio264182StreamInfoListener(this, item));
                        metadataTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(pendingItem, ShoutcastInfo.empty());
                    }
                } else {
                    final AudioItem item = pendingItem;
                    pendingItem = item;
                    Radio264182TrackInfoListener onComplete = new Radio264182TrackInfoListener(this, item);
                    // Bundled assets are read for tags through an AssetFileDescriptor; other items
                    // go through StreamTrackInfoTask by uri.
                    if (item.isAsset()) {
                        MetadataLoader loader = new MetadataLoader(onComplete);
                        metadataTask = loader;
                        try {
                            String uri = item.uri;
                            String folder = (playlist != null ? playlist.folder : null);
                            // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3"; a null
                            // or empty folder opens the uri as given.
                            String fullName = (folder != null && !"".equals(folder) ?
                                    folder + "/" + uri : uri);
                            loader.execute(new AssetFileDescriptor[]{getAssets().openFd(fullName)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Radio264182TrackInfoFallbackRunnable(this, item));
                            }
                        }
                    } else {
                        StreamTrackInfoTask streamLoader = new StreamTrackInfoTask(onComplete);
                        metadataTask = streamLoader;
                        streamLoader.execute(new String[]{item.uri});
                    }
                }
            } else {
                // No pending item, as after a restore without one: an error runnable is posted
                // instead of a lookup.
                if (handler != null) {
                    handler.post(new Radio264182TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshing();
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
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            }
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveListPosition();
                loadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.share:
                String shareText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.showsUrl()) {
                            if (shareText.length() > 0) {
                                shareText += " ";
                            }
                            shareText += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareText = buildNowPlayingText(audioItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);

                handled = true;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ALLOCATE_STORAGE_PERMISSION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case ALLOCATE_STORAGE_FOR_NOTIFICATION_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case ALLOCATE_STORAGE_FOR_ALARM_REQUEST_CODE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOrSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // The ad is refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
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
    public void onPause() {
        // Saving here keeps the list position across a pause and across the process being killed.
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString(LAST_BAD_7_HTML, lastBadHtml);
        savedInstanceState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        savedInstanceState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        savedInstanceState.putString(TRACK_INFO_YEAR, trackInfoYear);
        savedInstanceState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        savedInstanceState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        savedInstanceState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString(STATUS_TEXT, statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
            intent.putExtra(PLAYER_TYPE, 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.Radio264182.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio264182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio264182.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio264182.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio264182.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    }


    @Override
    public void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is saving or expanding, so a running save
        // or expansion is not overwritten.
        if (playlistExpandable && !Radio264182_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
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

        titleView = null;
        seekBar = null;

        hideRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    // Clears the finished lookup, as showTrackInfo does.
    void restoreInfoFields() {
        metadataTask = null;
        pendingItem = null;
    }

    // New texts start at the top of the dialog.
    void setTextSizeInLayout() {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void closeAllOptionsPanels() {
        removeDialog(2);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Stores the service and refreshes the UI, blinking the time while this playlist is
        // paused. The code below checks audioService for null before use. An empty or missing
        // service playlist gets the activity's; one with the same identity is adopted, so
        // activity, adapter and service share one object; a different playlist is left playing.
        // Pending auto-play then runs without the stopped-or-paused test used in refreshList.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;

            updatePlaybackUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Points the cache at the shared file, merges this screen's own cache file into it, then
        // starts CacheSyncTask. The task reads activity fields from its background thread and is
        // cancelled in onStop.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Radio264182_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio264182.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingBinding = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private boolean isPlayingThisPlaylist() {
        // True only when both the service and the playlist exist and the service holds a playlist
        // with the same identity.
        return (audioService != null && playlist != null && playlist.isSamePlaylist(
                audioService.getPlaylist()));
    }

    private boolean canWriteSettings() {
        // Below Android M writing system settings needs no runtime grant, so the check passes.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this);
    }

    private boolean isPhoneAvailable() {
        // A missing telephony service counts as having a phone; only PHONE_TYPE_NONE reports none.
        TelephonyManager telephonyManager = (TelephonyManager)
                getSystemService(TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() !=
                TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    final class CacheSyncTask extends AsyncTask {

        Radio264182 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean storageAvailable = DeviceStatus.isStorageAvailable();
                boolean networkAvailable = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null) {
                    boolean isPlayingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When another playlist is playing, isCurrent is used only together with
                    // isPlayingPlaylist, which is then false, so no track here counts as current.
                    AudioItem item = (isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        // Checked for each track so that cancel(true) from onStop ends the loop
                        // early.
                        if (isCancelled()) break;

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameAs(item);
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                // A downloaded flag is kept only with storage available and an
                                // existing cache file. Otherwise the flag is cleared.
                                if (cacheItem.cached) {
                                    if (!storageAvailable || activity.audioCacheService == null
                                            || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getEntryPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getEntryPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheState cacheState = cacheItem.state;
                                // Queued entries are retried only with network, and only for
                                // cacheable, non-live tracks.
                                if (networkAvailable && cacheState == CacheState.QUEUED) {
                                    if (track.isCacheable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING)
                                        && (!isPlayingPlaylist || !isCurrent)) {
                                    activity.audioCacheService.setEntryStatus(uri, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's status follows the service: streaming gives
                            // STREAMING, local playback PLAYING, a pause PAUSED; a stopped service
                            // leaves it unchanged.
                            if (isPlayingPlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    CacheState cacheState;
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheState.PLAYING;
                                    }
                                    activity.audioCacheService.setEntryStatus(uri, cacheState);
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setEntryStatus(uri, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only stored flags and DOWNLOADED states are reconciled;
                    // continue skips entries that already match.
                    int trackCount = activity.playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) break;

                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.hasEntry(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.cached) {
                                    if (!storageAvailable || activity.audioCacheService == null ||
                                            cacheItem.fileName == null || cacheItem.fileName.length() <= 0 ||
                                            !new File(activity.audioCacheService.getEntryPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state != CacheState.DOWNLOADED) {
                                    continue;
                                } else {
                                    if (storageAvailable && activity.audioCacheService != null &&
                                            cacheItem.fileName != null && cacheItem.fileName.length() > 0 &&
                                            new File(activity.audioCacheService.getEntryPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setEntryStatus(uri, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Places the current playlist in the manager's shared slot before starting SAVE, because the
     * manager reads it from there rather than from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio264182.PlaylistManager.action.SAVE", null, this,
                Radio264182_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio264182_playlist.json");
        Radio264182_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise it sets
     * startProgressWhenReady so onCreateOptionsMenu shows progress later.
     */
    private void showRefreshing() {
        boolean needPost = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needPost = false;
        }
        startProgressWhenReady = needPost;
    }

    /**
     * Collapses the refresh item if present and clears any progress request waiting for the menu.
     */
    private void hideRefreshing() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Shows the service position on the seek bar, if any, and as time text, using "0:00" when the
     * position is -1. While playing it re-posts progressRunnable after 1000 ms, so the display
     * updates each second until playback ends.
     */
    private void updateSeekBar() {
        if (audioService != null) {
            if (seekBar != null) {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            } else {
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    }

    /**
     * Acts only while the service plays this playlist. The title is taken from the service only
     * when titleView is null, which happens after playTrack or onStop dropped it; the time shows
     * the position or "0:00", and playback starts the one-second update loop.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setCurrentTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    // Points the service at the newly loaded playlist, keeping the current track where possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // When the service's playlist is the activity's current object, only the playback state is
        // copied. Otherwise a playlist of another identity returns without any change. If the
        // service's current index no longer points at its current item, the item is searched for
        // in the new list by value and then by uri; for example, an item that moved from index 2
        // to 5 is found at 5. A valid index becomes current, and the service then takes the new
        // list.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            currentIndex = newPlaylist.indexOf(audioItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Drives the once-a-second update loop that updateSeekBar and updatePlaybackUi post.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            updateSeekBar();
        }
    };

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service plays this playlist. STATE_CHANGED updates
         * the buttons, blinking, time and title for the new state and redraws the rows;
         * PlaybackState.valueOf throws for a missing or unknown state name. POSITION_CHANGED moves
         * the bar and time, defaulting to 0. Empty now-playing text shows the no-track text, and a
         * non-empty text received while stopped is blanked unless the title already shows no
         * track. ERROR shows its message in the title.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingThisPlaylist()) {
                if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                    String stateName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                    intent.getIntExtra(PLAYER_TYPE, 0);
                    switch (PlaybackState.valueOf(stateName)) {
                        case Paused: {
                            updatePlayButtons(false);
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        }
                        case Stopped:
                            if (seekBar == null) {
                                seekBar = (SeekBar) findViewById(R.id.seekbar);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");

                            updatePlayButtons(false);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // Stopped clears the title, but keeps the no-track text when it is
                            // already shown.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                            break;
                        case Preparing: {
                            if (audioService != null) {
                                setTrackTitle(audioService.getNowPlayingText());
                            }
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (seekBar != null) {
                                seekBar.setProgress(0);
                            }
                            setCurrentTimeText("0:00");
                            break;
                        }
                        case Playing: {
                            updatePlaybackUi();
                            updatePlayButtons(true);
                            if (blinker != null && currentTimeView != null) {
                                blinker.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        int seekPosition = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    }
                } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String nowPlayingText = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                    if (nowPlayingText == null || nowPlayingText.length() == 0) {
                        nowPlayingText = getString(R.string.no_track);
                    } else {
                        if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                nowPlayingText = "";
                            }
                        }
                    }
                    setTrackTitle(nowPlayingText);
                } else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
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
        /**
         * PLAYLIST_LOADED and PLAYLIST_EXPANDED replace the playlist with the manager's shared
         * one, reset repeat to OFF, reapply the saved shuffle mode, sync the service and refresh
         * the list; only a load also saves the playlist. PLAYLIST_NOT_LOADED starts an expansion.
         * ERROR hides progress for ERROR_EXPANDING, and PlaylistStatus.valueOf throws for unknown
         * status names.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio264182.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed against the old playlist before it is replaced; a service with no
                // playlist also counts as the same.
                boolean isSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio264182_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Repeat always restarts at OFF after a load, whatever REPEAT_MODE_KEY holds.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // The service receives the new playlist directly as well, covering cases that
                    // syncServicePlaylist leaves alone, such as a service with no playlist.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.mivorio.dev641680.app723642.Radio264182.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                loadPlaylist();
            } else if ("com.mivorio.dev641680.app723642.Radio264182.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSamePlaylist = (audioService != null) && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist newPlaylist = Radio264182_PlaylistManager.getSharedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Progress is hidden even when the manager's shared slot yields no playlist.
                hideRefreshing();
            } else if ("com.mivorio.dev641680.app723642.Radio264182.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.mivorio.dev641680.app723642.Radio264182.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }


}
