/*
 * Shows a radio playlist in a RecyclerView and drives playback through a bound AudioService, with
 * downloads and cache bookkeeping through a bound AudioCacheService. onStart binds both services
 * and registers three local broadcast receivers; onStop saves an expandable playlist, unbinds and
 * unregisters them, so service references and UI updates are only live between those calls. The
 * playlist is either built at once from resource arrays or requested from
 * Radio264171_PlaylistManager, which answers with a broadcast; the result is handed to the audio
 * service and the list adapter, and auto-play may then start a track. Context and options menus
 * set ringtones through a chain of permission dialogs, share a now-playing text, fetch track info
 * through background tasks shown in two managed dialogs, and switch shuffle and repeat modes saved
 * in shared preferences. Playback changes come back as broadcasts that update the play and pause
 * buttons, the title, the time text and the seek bar.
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
 * The activity is its own button click listener and is passed as both the item-click and
 * context-menu listener when refreshPlaylistView creates the PlaylistAdapter.
 */
public class Radio264171 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener
{
    private static boolean sKeepAlive = true;
    /**
     * Static, so one helper is shared by every instance of this activity; it is only consulted by
     * isParentReachable.
     */
    private static ThemeChecker sSharedHelper = new ThemeChecker();
    /**
     * -1 means not yet set; onCreate fills it from AppInfo.getAppNameResId, and the share handlers
     * use it for the app-name fallback text.
     */
    int sourceId = -1;
    /**
     * Last text passed to setTrackTitle. It is saved in instance state to restore the title, and
     * compared with the no_track string to decide whether the title should be blanked when
     * playback stops.
     */
    private String statusText;
    /**
     * pendingRequestCode holds one of the REQUEST_SET_* codes and pendingRequestType holds the
     * playlist index of a ringtone request that is waiting on a dialog, the system settings screen
     * or a permission prompt. Both are -1 when nothing is pending and every outcome resets them
     * together.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    private int toolbarColor;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;
    /**
     * Created on the first non-empty message and then reused by showToast, which only swaps its
     * text before showing it again.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * primaryColor and accentColor are overwritten by applyThemeColor from the toolbar theme or
     * the palette swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until onStop or onServiceDisconnected.
     * bindRequested marks a bind that has been issued, so that onStart and playTrackAt do not call
     * bindService a second time while the first one is outstanding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate the ringtone, notification sound, alarm sound and share entries both when
     * onItemContextMenu builds the menu and again when onContextItemSelected handles a choice.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Decides in onCreateOptionsMenu whether the share item is pinned to the toolbar or removed.
     */
    private boolean shareVisible = false;
    /**
     * Blink phase for blinkRunnable; each tick shows the time text when true, hides it when false,
     * then flips it.
     */
    private boolean titleVisible = false;
    private TextView currentTimeView;
    private TextView titleView;
    /**
     * Set by cacheConnection when the cache service connects; the menu handlers fall back to
     * sending intents to AudioCacheService when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private SeekBar seekBar;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheCallbacks progressTimer;
    /**
     * Created with the activity, so posted runnables run on the main thread; track-info results
     * and fallbacks go through it before touching dialogs.
     */
    private final Handler mainHandler = new Handler();
    /**
     * Started by cacheConnection on each cache connect and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Display rotation recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Content view of the track info dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, captured in onSaveInstanceState and replayed by
     * onPrepareDialog after recreation; reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog. They are filled by startTrackInfo and the lookup listeners,
     * saved and restored with instance state, and an empty or null value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. Context menu group 6 sets it before showing the progress
     * dialog, onPrepareDialog reads it to start the task, and a non-null value is saved so a
     * recreated activity restarts the lookup.
     */
    AudioItem pendingTrack;
    /**
     * The running lookup task; the progress dialog's cancel listener and onDestroy cancel it, and
     * it is set to null once a result or failure has been handled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * A URI compared against by isDifferentTitle; a live stream whose URI equals it gets its info
     * dialog without a stream stats query. Declared volatile so a write made on another thread is
     * visible to the main thread; it is kept across recreation under the key "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Builds the share text for an item. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)", and an item whose showsUrl is true adds a space and its URI.
     * An item with no title uses its URI alone, and a null item formats an empty string. The
     * result is always formatted through the listening_to string.
     */
    private String describeNowPlaying(AudioItem item)
    {
        String description = "";

        if (item != null)
        {
            String title = item.title;

            if ((title != null) && (title.length() > 0))
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                description = title;

                // The parenthesis is only opened when at least one of artist, album or year is
                // present, so a bare title gets no empty "()".
                if (haveArtist || haveAlbum || haveYear)
                {
                    description = title + " (";

                    // Present parts are joined in the order artist, album, year with ", ", and
                    // missing ones are skipped without leaving stray separators: album and year
                    // alone give "(Album, 1999)".
                    if (haveArtist)
                    {
                        description += artist;

                        if (haveAlbum)
                        {
                            description += ", " + album;
                        }

                        if (haveYear)
                        {
                            description += ", " + year;
                        }
                    }
                    else
                    {
                        if (haveAlbum)
                        {
                            description += album;

                            if (haveYear)
                            {
                                description += ", " + year;
                            }
                        }
                        else
                        {
                            if (haveYear)
                            {
                                description += year;
                            }
                        }
                    }

                    description += ")";
                }

                // The URI is appended only for titled items that ask for it; the separating space
                // is only added when there is text before it.
                if (item.showsUrl())
                {
                    if (description.length() > 0)
                    {
                        description += " ";
                    }

                    description += item.uri;
                }
            }
            else
            {
                // Without a title the URI becomes the whole description and showsUrl is not
                // consulted, so the URI is never written twice.
                String path = item.uri;

                if ((path != null) && (path.length() > 0))
                {
                    description = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, description);
    }

    /**
     * First step of setting a sound, run once the system write-settings permission is known to be
     * granted. It records the request, then either shows a rationale dialog whose OK asks for
     * WRITE_EXTERNAL_STORAGE, or asks directly; the answer arrives in onRequestPermissionsResult
     * under the same request code. When storage access is already granted it sets the sound at
     * once and clears the pending request.
     */
    private void requestRingtonePermission(final int type, int index)
    {
        pendingRequestCode = type;
        pendingRequestType = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the stored pendingRequestCode, so the code that comes back
                                // to onRequestPermissionsResult matches what setRingtoneFromItem
                                // will be called for.
                                ActivityCompat.requestPermissions(Radio264171.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Cancel, or any other button, clears the pending request so that a
                            // later permission result cannot act on a stale index.
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                };

                showPermissionDialog(message, clickListener, cancelListener);
            }
            else
            {
                // The request code is the REQUEST_SET_* type, which is how
                // onRequestPermissionsResult tells ringtone, notification and alarm apart.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else
        {
            // Maps the request code to the RingtoneManager type; any other code does nothing but
            // still clears the pending request.
            switch (type)
            {
                case REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_SET_ALARM_SOUND:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
    }

    /**
     * Builds the info-dialog texts from an item and its stream stats and shows the dialog. The
     * work is posted to mainHandler, so the dialogs are touched on the main thread. The task and
     * pending item are cleared first, so the progress dialog's cancel listener finds no task to
     * cancel.
     */
    void startTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrack = null;

        if (mainHandler != null)
        {
            Runnable r = new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed rather than dismissed, so the next lookup
                    // gets a freshly created one from onCreateDialog.
                    removeDialog(DIALOG_PROGRESS_METADATA);

                    // ShoutcastInfo.empty() is compared by reference; it is what onPrepareDialog
                    // passes when the stream URI equals lastBadHtml, and it produces no stats
                    // section.
                    if ((info != null) && (info != ShoutcastInfo.empty()))
                    {
                        String lineSeparator = System.getProperty("line.separator");

                        // A non-empty song title from the stream is put below the item title after
                        // a blank line, e.g. "My Radio", blank line, "Artist - Song".
                        if (info.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline (any non-zero status counts as online),
                        // current and unique listeners, peak listeners, maximum listeners and
                        // bitrate, joined with the platform line separator.
                        trackInfoShoutcast = getString((info.status != 0) ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners,
                                        info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }

                    // This path has no tag data, so artist, album and year are emptied and
                    // onPrepareDialog hides those sections; the item's own description is shown
                    // instead.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    // Set before showDialog because onPrepareDialog only fills the views while
                    // showingTrackInfo is true.
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isDifferentTitle(item.uri);
                }
            };

            mainHandler.post(r);
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's current playlist, which
     * may be a different object or playlist, then persists the mode name under PREF_PLAYLISTMODE.
     * commit writes synchronously. A null or empty msg, as passed by the options menu, shows no
     * toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String msg)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }

        Playlist currentPlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (currentPlaylist != null)
        {
            currentPlaylist.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_PLAYLISTMODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service receives the mode through its setRepeatMode
     * method and the name is stored under PREF_REPEATMODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null)
            {
                editor.putString(PREF_REPEATMODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((msg != null) && (msg.length() > 0))
        {
            showToast(msg);
        }
    }

    /**
     * One click listener handles both buttons by switching on the button id, while back or
     * outside-touch dismissal reaches the cancel listener; callers use both to clear their pending
     * request.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Pause is shown only when playing and the service is on this activity's playlist; otherwise
     * play is shown, so when both views exist exactly one is visible. The views are looked up
     * lazily because they come from the inflated controls stub and are cached afterwards.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean isPlayingCurrent = (isPlaying && isPlayingCurrentPlaylist());

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlayingCurrent)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlayingCurrent)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null title that differs from lastBadHtml. With lastBadHtml null any non-null
     * title counts as different, and a null title is never different.
     */
    private boolean isDifferentTitle(String title)
    {
        return ((title != null) && (title.equals(lastBadHtml) == false));
    }

    /**
     * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
     * this package, and onActivityResult then continues with the storage step using the stored
     * pending values if access was granted. Cancel or dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(final int type, int index)
    {
        pendingRequestCode = type;
        pendingRequestType = index;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this application so the settings screen opens
                        // on its own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                        startActivityForResult(intent, REQUEST_PERMISSION_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        };

        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Empty or null messages are dropped; otherwise the single cached Toast is given the new text
     * and shown.
     */
    private void showToast(String msg)
    {
        if ((msg != null) && (msg.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * A color of -1 means no palette color: the toolbar theme's text color is used, and
     * primaryColor keeps its previous value if the theme attribute does not resolve. The accent
     * becomes the theme's secondary text color derived from the primary, or equals the primary
     * without a theme. The primary then tints the play, pause and stop icons and colors the title
     * and time text.
     */
    private void applyThemeColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeId != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        }
        else
        {
            primaryColor = color;
        }

        int controlsColor = primaryColor;

        accentColor = controlsColor;

        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeId != 0)
        {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null)
        {
            // SRC_IN keeps the icon's shape and replaces its color with the tint.
            imageView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null)
        {
            imageView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null)
        {
            textView.setTextColor(controlsColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null)
        {
            textView.setTextColor(controlsColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null)
        {
            imageView.setColorFilter(controlsColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index with an item, a
     * non-live item, and, for the ringtone type only, a phone radio. Each failure shows its own
     * long toast. On success SetRingtoneService is started with the item, the playlist folder and
     * the RingtoneManager type, and it reports back through the broadcasts SetRingtoneReceiver
     * listens for.
     */
    private void setRingtoneFromItem(int index, int ringtoneType)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;

                if (playlist.isValidIndex(index))
                {
                    item = playlist.getItem(index);
                }

                if (item != null)
                {
                    // Live streams have no file to copy, so they are refused for every sound type.
                    if (item.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // Only TYPE_RINGTONE is refused on devices without a phone radio;
                        // notification and alarm sounds are still allowed there.
                        if ((hasPhoneRadio() == false) && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.folder);
                            intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE",
                                    ringtoneType);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view lazily and caches it; onStop leaves this cache alone but clears
     * titleView and seekBar.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts playback of a row. The index is set on the playlist and the item is read from the
     * adapter, so i is an adapter position. Nothing is started while audioService is null, though
     * the index has already moved. Relies on recyclerView being set in onCreate.
     */
    private void playTrackAt(int i)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(i);
        }

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        AudioItem item = null;

        if (adapter != null)
        {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(i);
        }

        if (item != null)
        {
            if (audioService != null)
            {
                // The service is given this playlist before the play intent, so TRACK_INDEX is
                // interpreted against it; setAutoPlay(false) stops the service from choosing a
                // track on its own.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                final Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                service.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", i);

                startService(service);

                // Clearing titleView makes updateNowPlayingUi call setTrackTitle again, since it
                // only sets the title when titleView is null.
                titleView = null;

                // If the service was never bound, bind now and mark the request so onStart does
                // not bind again; onServiceConnected will refresh the UI. Otherwise refresh it at
                // once.
                if (serviceBound == false)
                {
                    bindRequested = true;
                    bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    updateNowPlayingUi();
                }
            }
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so the title survives
     * recreation and the stop handling can compare against it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types used by this activity have names; any other value
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
    }

    @Override
    protected void setContentView()
    {
        // Called by the base activity to set the layout that holds the list, the controls stub and
        // the ad container.
        setContentView(R.layout.audio_main);
    }

    // Clears the finished lookup, as startTrackInfo does.
    static void clearTrackInfo(Radio264171 radio)
    {
        radio.trackInfoTask = null;
        radio.pendingTrack = null;
    }

    // New texts start at the top of the dialog.
    static void refreshTrackInfoViews(Radio264171 radio)
    {
        radio.trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    static void prepareTrackInfoDialog(Radio264171 radio)
    {
        radio.removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // Title string reported to the base class's analytics.
        return getString(R.string.Radio264171_activity_title);
    }

    /**
     * Lowercases "Radio" and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        String name = "Radio";

        return name.toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays. An empty
     * playlist with this activity's name, source, shuffle mode, repeat OFF and owner class is
     * registered first as the manager's loaded playlist; the EXPAND intent then carries the four
     * array ids, the save file name and a request to save after expanding. Refresh progress is
     * shown until PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void loadPlaylistFromManager()
    {
        final Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio264171.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio264171_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

        // Same name, source and owner as the list built in onCreate's non-expandable path.
        builder.name = "Radio264171/" + "radio_playlist_2";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Playlist oldPlaylist = builder.build();

        Radio264171_PlaylistManager.setLoadedPlaylist(oldPlaylist);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio264171_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio264171_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio264171_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio264171_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio264171_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Shuffle and repeat modes go into the shared PREF_GENERAL file, while saveListPosition and
     * restoreListPosition use this activity's own getPreferences file.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences(PREF_GENERAL, MODE_PRIVATE);
    }

    /**
     * The mode of this playlist, else of the service's playlist, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode shuffleMode = null;

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Compares playlists only and does not look at playback state. Broadcast handling and the
     * now-playing UI use it to ignore a service that is busy with another playlist.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (audioService != null) && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Stores the first completely visible row, or 0 when none is, and with a playlist also its
     * playback state name and current index. Runs from onPause and before a manual refresh, so
     * restoreListPosition can scroll back afterwards.
     */
    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (pos == RecyclerView.NO_POSITION)
            {
                pos = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt(PREF_LISTINDEX, pos);

                    if (playlist != null)
                    {
                        editor.putString(PREF_PLAYERSTATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENTTRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or to row 0 when none was saved; the layout manager clamps nothing
     * here, so the saved row is used as it stands.
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int pos = prefs.getInt(PREF_LISTINDEX, 0);

            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(pos);
            }
        }
    }

    /**
     * Before API 23 (M) there is no runtime write-settings check, so this reports true there.
     */
    private boolean canWriteSettings()
    {
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) ? Settings.System.canWrite(this) : true;
    }


    /**
     * Defaults to true when no TelephonyManager is available; otherwise a phone type of
     * PHONE_TYPE_NONE, as on Wi-Fi-only devices, means no radio.
     */
    private boolean hasPhoneRadio()
    {
        boolean hasPhoneRadio = true;
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        if (telephonyManager != null)
        {
            hasPhoneRadio = telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return hasPhoneRadio;
    }

    /**
     * External storage counts as usable only in the MEDIA_MOUNTED state; read-only mounts and
     * other states fail.
     */
    private static boolean isStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expands the refresh item's action view when the menu exists; before the menu is created it
     * only records startProgressWhenReady so onCreateOptionsMenu can expand it later. That flag is
     * saved across recreation.
     */
    private void showRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the action view if present and always clears the deferred request, so a later menu
     * creation does not restart the progress.
     */
    private void hideRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Refreshes the controls only while the service is bound and on this playlist. The title is
     * set only when titleView is null, i.e. on first show or after playTrackAt or onStop cleared
     * it. A position of -1 shows "0:00"; while playing, progressRunnable is scheduled one second
     * later on the time view and reschedules itself.
     */
    private void updateNowPlayingUi()
    {
        if ((audioService != null) && isPlayingCurrentPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();

                setCurrentTimeText((pos != -1) ? TimeFormatter.format(pos) : "0:00");

                if (audioService.isPlaying() && (currentTimeView != null))
                {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Registers the current playlist as the manager's loaded playlist and asks it to save that to
     * the JSON file used by LOAD and EXPAND.
     */
    private void savePlaylistToManager()
    {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio264171.PlaylistManager.action.SAVE", null,
                this, Radio264171_PlaylistManager.class);

        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio264171_playlist.json");
        Radio264171_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    // Hands a freshly loaded playlist to the audio service, keeping the service's current track selected.
    private void attachPlaylistToService(Playlist newPlaylist)
    {
        // The early return leaves the service alone when it holds a different playlist. When the
        // service's object is not the activity's but is the same playlist, its current index is
        // carried over: kept if the item there is still the service's current item, otherwise
        // found again in the new list by item and then by URI.
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();

            if (currentPlaylist != null)
            {
                Playlist.prepare();

                if (currentPlaylist.equals(playlist) == false)
                {
                    if (currentPlaylist.isSamePlaylist(newPlaylist) == false)
                    {
                        return;
                    }

                    int trackIndex = currentPlaylist.getCurrentIndex();

                    // For example, the service is at index 2 but its item 2 is no longer its
                    // current item after a reorder: the current item is searched in the new list,
                    // and an index of -1 from both searches leaves the new list's index unchanged.
                    if ((trackIndex == -1) ||
                            AudioItem.areSame(currentPlaylist.getItem(trackIndex),
                                    audioService.getCurrentItem()) == false)
                    {
                        AudioItem currentTrack = audioService.getCurrentItem();

                        if (currentTrack != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentTrack);

                            if (trackIndex == -1)
                            {
                                trackIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        }
                        else
                        {
                            trackIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(trackIndex))
                    {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes the service's playback state, so the adapter shows the right
                // state before the service plays from it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0)
        {
            return;
        }

        playTrackAt(position);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist == null) return;
        if (playlist.isValidIndex(position) == false) return;

        AudioItem item = playlist.getItem(position);

        if (item != null)
        {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneRadio())
        {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled)
        {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled)
        {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled)
        {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the return from the write-settings screen is handled. If access was granted and a
        // request is still pending, it continues to the storage permission step; otherwise the
        // pending request is cleared. The base class sees every result.
        switch (requestCode)
        {
            case REQUEST_PERMISSION_WRITE_SETTINGS:
                if (canWriteSettings())
                {
                    if ((pendingRequestCode != -1) && (pendingRequestType != -1))
                    {
                        requestRingtonePermission(pendingRequestCode, pendingRequestType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                    if (audioService != null)
                    {
                        // Play gives the service this playlist and the current index (0 without a
                        // playlist), so it may switch the service away from another playlist.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        final Intent service = new Intent(audioService.getPlayAction(), null, this,
                                audioService.getClass());

                        service.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX",
                                (playlist != null) ? playlist.getCurrentIndex() : 0);
                        service.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                        startService(service);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    return;

                case R.id.pause:
                    if (audioService != null)
                    {
                        final Intent service = new Intent(audioService.getPauseAction(), null, this,
                                audioService.getClass());

                        startService(service);
                    }
                    return;

                case R.id.stop:
                    if (audioService != null)
                    {
                        final Intent service = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());

                        startService(service);
                    }
                    return;

                case R.id.prev:
                {
                    // Previous and next go through the service only when it plays this playlist;
                    // otherwise they just move this list's cursor and redraw it, without starting
                    // playback.
                    if (isPlayingCurrentPlaylist())
                    {
                        final Intent service = new Intent(audioService.getPreviousAction(), null, this,
                                audioService.getClass());

                        startService(service);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;

                case R.id.next:
                {
                    if (isPlayingCurrentPlaylist())
                    {
                        final Intent service = new Intent(audioService.getNextAction(), null, this,
                                audioService.getClass());

                        startService(service);
                    }
                    else if (playlist != null)
                    {
                        playlist.next(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
                return;

                case R.id.indicator_shuffle:
                {
                    Playlist.ShuffleMode newMode;

                    // Toggles: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL,
                    // each with a confirmation toast.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        setShuffleMode(newMode, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        setShuffleMode(newMode, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat:
                {
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, starting from OFF
                    // when there is no playlist.
                    Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

                    switch (repeatMode)
                    {
                        case OFF:
                            repeatMode = Playlist.RepeatMode.ONE_TRACK;
                            setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                            setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            repeatMode = Playlist.RepeatMode.OFF;
                            setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                            break;
                        default:
                            break;
                    }
                }
                break;

            }
        }
    }

    /**
     * The item id carries the playlist position and the group id the action; an id of -1 means the
     * entry is not from the playlist menu and goes to the base class. Groups 1 to 4 and 6 match
     * what onItemContextMenu adds; groups 11 to 19 act on downloads, the cache and playback of a
     * row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        boolean retVal = true;
        int groupId = menuItem.getGroupId();
        int position = menuItem.getItemId();
        if (position == -1)
        {
            return super.onContextItemSelected(menuItem);
        }

        switch (groupId)
        {
            case 1:
                // Setting a sound is a two-step chain: without system write-settings access the
                // settings dialog comes first and onActivityResult resumes, otherwise the storage
                // permission step runs directly.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_SET_RINGTONE, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_RINGTONE, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestRingtonePermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_SET_ALARM_SOUND, position);
                    }
                }
                break;

            case 4:
                if (shareEnabled)
                {
                    Intent intent = null;

                    if (playlist != null)
                    {
                        AudioItem item = playlist.getItem(position);

                        if (item != null)
                        {
                            // Shares the selected row's description rather than what the service
                            // is playing.
                            String description = describeNowPlaying(item);

                            if (description.length() == 0)
                            {
                                description = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, sourceId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, description);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }
                break;

            case 6:
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        // pendingTrack must be set before showDialog, because onPrepareDialog for
                        // the progress dialog reads it to start the lookup.
                        pendingTrack = item;
                        showDialog(DIALOG_PROGRESS_METADATA);
                    }
                }
                break;

            case 11:  // Download and play
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    // Only downloadable, non-live items can be downloaded.
                    if ((item != null) && item.isDownloadable() && (item.type.isLiveStream() == false))
                    {
                        // A fresh IdGenerator value is used as the request code of each
                        // PendingIntent, so separate downloads do not share one PendingIntent,
                        // since PendingIntent matching ignores extras.
                        int delayedAction = IdGenerator.next();
                        Playlist oldPlaylist = playlist;
                        String searchTitle = item.title;
                        // The PLAY intent fired after the download carries the row index, player
                        // type, playlist id, manager prefix, the title when non-empty, and a
                        // PendingIntent that reloads this activity's playlist file.
                        Intent broadcast = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this,
                                AudioService.class);

                        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
                        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);

                        if (oldPlaylist != null)
                        {
                            broadcast.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", oldPlaylist.id);
                        }

                        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio264171_PlaylistManager.getActionPrefix());

                        if ((searchTitle != null) && (searchTitle.isEmpty() == false))
                        {
                            broadcast.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", searchTitle);
                        }

                        Intent loadIntent = Radio264171_PlaylistManager.createLoadIntent(this,
                                "Radio264171_playlist.json");
                        PendingIntent pendingLoadIntent = PendingIntent.getService(this, IdGenerator.next(),
                                loadIntent, 0);

                        broadcast.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                pendingLoadIntent);

                        PendingIntent completeIntent = PendingIntent.getService(this, delayedAction, broadcast, 0);

                        if (completeIntent != null)
                        {
                            // With the cache service bound the download starts directly; otherwise
                            // a DOWNLOAD intent asks AudioCacheService to fetch the URI and fire
                            // completeIntent when done.
                            if (cacheService != null)
                            {
                                cacheService.startDownload(item.uri, false, true, completeIntent);
                            }
                            else
                            {
                                final Intent msg = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                msg.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                                msg.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                msg.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", completeIntent);
                                startService(msg);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case 12:  // Download for offline use
            {
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(position);

                    if ((item != null) && item.isDownloadable() && (item.type.isLiveStream() == false))
                    {
                        // Same download without auto-play; bound service first, otherwise an
                        // intent with AUTOPLAY false.
                        if (cacheService != null)
                        {
                            cacheService.downloadFile(item.uri);
                        }
                        else
                        {
                            final Intent msg = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            msg.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                            msg.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                            startService(msg);
                        }
                    }
                }
            }
            break;
            case 13:  // Cancel download
            {
                // Cancelling needs the bound cache service; there is no intent fallback here.
                if ((playlist != null) && (cacheService != null))
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }
            }
            break;
            case 14:  // Play
            case 15:
            {
                playTrackAt(position);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            case 16:  // Pause
            {
                if ((audioService != null) && (playlist != null))
                {
                    // Pause and stop act only when the row is the current track of the service's
                    // playlist, so a menu opened on another row does nothing.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent service = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());

                        startService(service);
                    }
                }
            }
            break;
            case 17:  // Stop
            {
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        final Intent service = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());

                        startService(service);
                    }
                }
            }
            break;
            case 18:
            {
                boolean isCurrentTrack = false;

                // Stops playback when the row is the service's current track, and resets the cache
                // entry size to 0 whenever the cache service is bound. isCurrentTrack ends true
                // when either happened, and the list is then redrawn.
                if ((audioService != null) && (playlist != null))
                {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();

                        if (cacheService != null)
                        {
                            cacheService.setEntrySize(playlist.getUri(position), 0);
                        }

                        isCurrentTrack = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setEntrySize(playlist.getUri(position), 0);
                        isCurrentTrack = true;
                    }

                    if (isCurrentTrack)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            case 19:  // Delete cached audio file
            {
                if ((playlist != null))
                {
                    AudioItem item = playlist.getItem(position);

                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            // Deletes through the bound cache service, or with a DELETE intent
                            // when it is not bound.
                            cacheService.deleteCache(item.uri);
                        }
                        else
                        {
                            final Intent msg = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            msg.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", item.uri);
                            startService(msg);
                        }
                    }
                }
            }
            break;

            default:
                retVal = super.onContextItemSelected(menuItem);
                break;
        }

        return retVal;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Setup order: controls stub, buttons, list, restored state, intent extras, playlist
        // loading, then volume stream, ad, rotation and theme colors. Services and receivers are
        // connected later in onStart.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio264171_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            // NO_ID lets the inflated controls layout keep its own id instead of taking the
            // stub's.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();

            if (view == null)
            {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null)
        {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }

        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // The layout is assumed to contain the recycler; later code calls it without a null check.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceId == -1)
        {
            sourceId = AppInfo.getAppNameResId(this);
        }

        boolean resumedFromRestart = false;

        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            // A restored pendingTrack means a lookup was running when the activity was recreated;
            // onPrepareDialog restarts it when the progress dialog is restored.
            if (pendingTrack != null)
            {
                resumedFromRestart = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean mFromNotification = false;

        Intent intent = getIntent();

        if (intent != null)
        {
            // The auto-play track is honored only on fresh creation, so recreation does not
            // restart it; autoPlayPending asks for track 0 on a fresh start that did not come from
            // the notification.
            autoPlayTrack = (savedInstanceState == null) ? intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1) : -1;
            mFromNotification = intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayPending = (savedInstanceState == null) && (mFromNotification == false);

        // If the manager is not already loading: an expandable playlist is requested with LOAD,
        // and the answer arrives at PlaylistManagerReceiver; otherwise the playlist is built from
        // the resource arrays and shown at once.
        if (Radio264171_PlaylistManager.isLoading(this) == false)
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio264171_track_types,
                    R.array.Radio264171_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;

                // 86400000 ms is 24 hours; 0 is passed instead while the info dialog is showing or
                // a lookup was restored.
                long maxAgeMillis = (showingTrackInfo || resumedFromRestart) ? 0L : 86400000L;
                Intent playlistIntent = new Intent("com.mivorio.dev641680.app723642.Radio264171.PlaylistManager.action.LOAD",
                        null, this, Radio264171_PlaylistManager.class);

                playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME",
                        "Radio264171_playlist.json");
                playlistIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        maxAgeMillis);
                startService(playlistIntent);
            }
            else
            {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

                builder.name = "Radio264171/" + "radio_playlist_2";
                builder = builder.fromResources(this, R.array.Radio264171_track_files, R.array.Radio264171_track_titles,
                        R.array.Radio264171_track_descriptions,
                        R.array.Radio264171_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();

                refreshPlaylistView();
            }
        }
        else
        {
            // While the manager is still loading, the flags are only recomputed on a fresh start,
            // so restored values are kept; progress is shown if the manager is expanding.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio264171_track_types,
                        R.array.Radio264171_track_files);
                needRefreshAction = playlistExpandable;
            }

            if (Radio264171_PlaylistManager.isExpanding(this))
            {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        if (display != null)
        {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme colors until onToolbarSwatchReady supplies palette colors.
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                // Inflated without a parent because the AlertDialog supplies the container.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }

            case DIALOG_PROGRESS_METADATA:
            {
                ProgressDialog dlg = new ProgressDialog(this);

                dlg.setMessage(getString(R.string.getting_track_info));
                dlg.setIndeterminate(true);

                dlg.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;

                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS_METADATA);
                        }
                    }
                });

                return dlg;
            }

            default:
                return super.onCreateDialog(dialogId);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible)
        {
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the content ad after the base class's delayed ad handling.
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem)
    {
        boolean handled = false;

        switch (menuItem.getItemId())
        {
            case R.id.share:
            {
                String description = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    boolean showDefaultText = false;

                    if ((title == null) || (title.length() == 0))
                    {
                        showDefaultText = true;
                    }
                    else if (title.equals(getString(R.string.no_track)))
                    {
                        showDefaultText = true;
                    }

                    if (showDefaultText == false)
                    {
                        description = getString(R.string.listening_to, title);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null)
                    {
                        if (item.showsUrl())
                        {
                            if (description.length() > 0)
                            {
                                description += " ";
                            }

                            description += item.uri;
                        }
                    }
                }
                else
                {
                    if (playlist != null)
                    {
                        // NO_POSITION (-1) serves as the playlist's "no current track" value.
                        if (playlist.getCurrentIndex() != RecyclerView.NO_POSITION)
                        {
                            description = describeNowPlaying(playlist.getCurrentItem());
                        }
                    }
                }

                if (description.length() == 0)
                {
                    description = getString(R.string.listening_to,
                            AppInfo.getAppName(this, sourceId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);

                handled = true;
            }
            break;
            case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(newMode, null);
            }
            break;
            case R.id.shuffle_mode_on:
            {
                Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(newMode, null);
            }
            break;
            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;
            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
            }
            break;

            case R.id.stop:
                if (audioService != null)
                {
                    final Intent service = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(service);
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                // handled is still false when this case runs, so the no_current_track toast is
                // shown every time.
                if (handled == false)
                {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The list position is saved first so refreshPlaylistView can scroll back to it
                // when the expanded playlist arrives.
                saveListPosition();
                loadPlaylistFromManager();
                handled = true;

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        // Cleared here and set in onRetainCustomNonConfigurationInstance.
        resumeFlag = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        switch (dialogId)
        {
            case DIALOG_TRACK_INFO:
            {
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null)
                    {
                        String trackTitle = getString(R.string.track_has_no_title);

                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                        {
                            trackTitle = trackInfoTitle;
                        }

                        titleView.setText(trackTitle);
                    }

                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    final TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }

                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }

                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }

                        if (artistView != null)
                        {
                            artistView.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }

                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }

                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }

                        if (albumView != null)
                        {
                            albumView.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }

                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }

                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }

                        if (yearView != null)
                        {
                            yearView.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }

                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }

                        if (shoutcastView != null)
                        {
                            shoutcastView.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setText(trackInfoDescription);
                            descriptionView.setVisibility(View.VISIBLE);

                            // The scroll restore is posted so it runs after the description text
                            // has been laid out; it only happens when a description is shown.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }

                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }

                        if (descriptionView != null)
                        {
                            descriptionView.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            // Starts the fetch when the progress dialog appears. Live streams query server stats
            // unless their URI is the one stored in lastBadHtml; files read tags. A file that
            // cannot be opened still ends in the info dialog.
            case DIALOG_PROGRESS_METADATA:
            {
                final AudioItem item = pendingTrack;

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        if (isDifferentTitle(item.uri))
                        {
                            pendingTrack = item;

                            // The stream stats query for the live URI; the listener receives the
                            // activity and item.
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio264171StreamInfoListener(this, item));

                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(new String[]{item.uri});
                        }
                        else
                        {
                            startTrackInfo(item, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingTrack = item;
                        Radio264171TrackInfoListener listener = new Radio264171TrackInfoListener(this, item);

                        if (item.isAsset())
                        {
                            MetadataLoader metadataLoader = new MetadataLoader(listener);

                            trackInfoTask = metadataLoader;

                            try
                            {
                                String itemUri = item.uri;
                                // The asset path is the playlist folder joined with the URI, e.g.
                                // folder "radio" and URI "a.mp3" give "radio/a.mp3"; a null or
                                // empty folder uses the URI alone.
                                String folder = (playlist != null) ? playlist.folder : null;
                                String path = ((folder != null) && ("".equals(folder) == false))
                                        ? folder + "/" + itemUri : itemUri;

                                metadataLoader.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            }
                            catch (IOException ioe)
                            {
                                ioe.printStackTrace();
                                // Clearing the task and pending item first means the progress
                                // dialog's cancel listener has nothing left to cancel.
                                trackInfoTask = null;
                                pendingTrack = null;

                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Radio264171TrackInfoFallbackRunnable(this, item));
                                }
                            }
                        }
                        else
                        {
                            // Items that are neither live nor assets are read by URI with
                            // StreamTrackInfoTask.
                            StreamTrackInfoTask streamTrackInfoTask = new StreamTrackInfoTask(listener);

                            trackInfoTask = streamTrackInfoTask;
                            streamTrackInfoTask.execute(new String[]{item.uri});
                        }
                    }
                }
                else
                {
                    // With no pending track, after a restore, the progress dialog is dismissed on
                    // the next loop, with a message, because removing it inside onPrepareDialog is
                    // deferred.
                    if (mainHandler != null)
                    {
                        mainHandler.post(new Radio264171TrackInfoErrorRunnable(this));
                    }
                }
            }
            break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        // Saved state is already read in onCreate.
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // The playlist index comes from pendingRequestType, and the sound is set only if the first
        // result is granted. The pending request is cleared after any result, including codes
        // passed to the base class.
        switch (requestCode)
        {
            case REQUEST_SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_SET_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_SET_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtoneFromItem(pendingRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Refreshes the ad only when the playlist is expandable.
        if (playlistExpandable)
        {
            AdManager.refresh();
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Called when the activity is recreated for a configuration change; onPause clears the
        // flag again.
        resumeFlag = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);

        if (pendingTrack != null)
        {
            bundle.putParcelable("GettingTrackInfo", pendingTrack);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Each start binds the audio service unless it is bound or a bind is outstanding, binds
        // the cache service, and registers each receiver that onStop unregistered.
        // updateNowPlayingUi does nothing until the audio service is connected.
        playerMode = PodcastPreferences.getPlayerMode(this);

        if (!serviceBound && !bindRequested)
        {
            bindRequested = true;

            final Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null,
                    this, AudioService.class);

            // The START action binds with the same player type 3 that the other paths set on the
            // service.
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");

            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev641680.app723642.Radio264171.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio264171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio264171.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio264171.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Radio264171.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateNowPlayingUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable)
        {
            if (Radio264171_PlaylistManager.isSaving(this) == false)
            {
                savePlaylistToManager();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // bindRequested is reset only together with serviceBound.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped so the next start looks them up again.
        titleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    /**
     * Background check of the cache entries of this playlist's items against the files on disk. A
     * flagged entry whose file is missing, or cannot be checked because storage is unavailable or
     * there is no file name, loses its flag; a DOWNLOADED entry without the flag gains it if its
     * file exists, else drops to NONE. The activity field must be set before execute, which
     * cacheConnection does.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio264171 activity;

        @Override
        protected final Object doInBackground(Object[] objects)
        {
            boolean changed = false;
            Playlist playlist = activity.playlist;

            if ((playlist != null) && (activity.cacheService != null))
            {
                boolean storageAvailable = DeviceStatus.isStorageAvailable();
                boolean networkAvailable = DeviceStatus.isNetworkAvailable();

                if (activity.audioService != null)
                {
                    boolean currentPlaylistPlaying = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, currentTrack is AudioItem.empty(),
                    // and currentPlaylistPlaying also guards every use of currentTrackPlaying.
                    AudioItem currentTrack = currentPlaylistPlaying ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int numTracks = activity.playlist.size();

                    // The loop stops at the next item once the task is cancelled, as onStop does.
                    for (int index = 0; (index < numTracks) && (isCancelled() == false); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String itemId = item.uri;
                            boolean currentTrackPlaying = item.isSameAs(currentTrack);

                            if (activity.cacheService.hasEntry(itemId))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemId);

                                if (cacheItem.cached)
                                {
                                    boolean bRemoved = false;

                                    if (storageAvailable && (activity.cacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        File mFile = new File(activity.cacheService.getEntryPath(cacheItem.fileName));

                                        if (mFile.exists())
                                        {
                                            // bRemoved ends true only when the file exists, which
                                            // keeps the entry's flag.
                                            bRemoved = true;
                                        }
                                    }

                                    if (bRemoved == false)
                                    {
                                        activity.cacheService.setEntryFlag(itemId, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean bAdded = false;

                                    if (storageAvailable && (activity.cacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        File mFile = new File(activity.cacheService.getEntryPath(cacheItem.fileName));

                                        if (mFile.exists())
                                        {
                                            bAdded = true;
                                        }
                                    }

                                    if (bAdded)
                                    {
                                        activity.cacheService.setEntryFlag(itemId, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setEntryStatus(itemId, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // With the service bound, queued entries are restarted when the
                                // network is up, and PLAYING or STREAMING entries of tracks that
                                // are not the current one are set to STOPPED.
                                if (networkAvailable && (status == CacheItem.CacheState.QUEUED))
                                {
                                    if (item.isDownloadable() && (item.type.isLiveStream() == false))
                                    {
                                        activity.cacheService.downloadFile(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.CacheState.PLAYING) ||
                                        (status == CacheItem.CacheState.STREAMING))
                                {
                                    if (currentPlaylistPlaying == false || currentTrackPlaying == false)
                                    {
                                        activity.cacheService.setEntryStatus(itemId,
                                                CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (currentPlaylistPlaying && currentTrackPlaying)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    boolean isStreaming = activity.audioService.isStreaming();

                                    if (isStreaming)
                                    {
                                        activity.cacheService.setEntryStatus(itemId,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setEntryStatus(itemId,
                                                CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setEntryStatus(itemId, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without the audio service only the file check runs, with no playback states.
                    int numTracks = activity.playlist.size();

                    for (int index = 0; (index < numTracks) && (isCancelled() == false); ++index)
                    {
                        AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            String itemId = item.uri;

                            if (activity.cacheService.hasEntry(itemId))
                            {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(itemId);

                                if (cacheItem.cached)
                                {
                                    boolean bRemoved = false;

                                    if (storageAvailable && (activity.cacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        File mFile = new File(activity.cacheService.getEntryPath(cacheItem.fileName));

                                        if (mFile.exists())
                                        {
                                            bRemoved = true;
                                        }
                                    }

                                    if (bRemoved == false)
                                    {
                                        activity.cacheService.setEntryFlag(itemId, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean bAdded = false;

                                    if (storageAvailable && (activity.cacheService != null)
                                            && (cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                    {
                                        File mFile = new File(activity.cacheService.getEntryPath(cacheItem.fileName));

                                        if (mFile.exists())
                                        {
                                            bAdded = true;
                                        }
                                    }

                                    if (bAdded)
                                    {
                                        activity.cacheService.setEntryFlag(itemId, true);
                                    }
                                    else
                                    {
                                        activity.cacheService.setEntryStatus(itemId, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null)
            {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The list is redrawn only when something changed and the task was not cancelled.
            Boolean changed = (Boolean) result;

            if ((isCancelled() == false) && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrant, int vibrant)
    {
        if (darkVibrant != -1)
        {
            toolbarColor = darkVibrant;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColor(vibrant);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Receives the RINGTONE_SET and ERROR broadcasts from SetRingtoneService; registered in
     * onStart and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service is on this playlist. For STATE_CHANGED,
     * Enum.valueOf throws if the state name is missing or unknown. Stopped resets the seek bar,
     * time and buttons; Paused starts the time text blinking; Playing and Preparing stop it and
     * force the text visible. The list is redrawn after every state change.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (isPlayingCurrentPlaylist() == false)
            {
                return;
            }

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    case Stopped:
                    {
                        if (seekBar == null)
                        {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);

                        if (blinkRunnable != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // On stop a real title such as "Song" is blanked, while the no_track text
                        // stays.
                        if ((statusText != null) &&
                                (statusText.equals(getString(R.string.no_track)) == false))
                        {
                            setTrackTitle("");
                        }
                    }
                    break;
                    case Paused:
                    {
                        updatePlayPauseButtons(false);

                        if (blinkRunnable != null)
                        {
                            blinkRunnable.start();
                        }
                    }
                    break;
                    case Playing:
                    {
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);

                        if (blinkRunnable != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                    break;
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkRunnable != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkRunnable.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                    }
                    break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action))
            {
                // The SEEK_POSITION extra, 0 when absent, drives both the seek bar and the time
                // text.
                if (seekBar != null)
                {
                    int pos = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
                else
                {
                    int pos = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);

                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String message = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");

                // An empty text becomes no_track. A non-empty text is blanked while the service is
                // stopped and the title is not no_track, so a stopped player does not show a stale
                // track name.
                if ((message == null) || (message.length() == 0))
                {
                    message = getString(R.string.no_track);
                }
                else
                {
                    if ((audioService != null) &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                    {
                        if ((statusText != null) &&
                                (statusText.equals(getString(R.string.no_track)) == false))
                        {
                            message = "";
                        }
                    }
                }

                setTrackTitle(message);
            }
            else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action))
            {

            }
            else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action))
            {
                // Service errors replace the title; a null message leaves it unchanged.
                String message = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");

                if (message != null)
                {
                    setTrackTitle(message);
                }
            }

        }
    }

    /**
     * Creates the adapter on first use and otherwise swaps in the playlist, then restores the
     * scroll position. With the service bound, an explicit autoPlayTrack or the pending track-0
     * auto-play starts only when the service is stopped, or paused on another playlist. When
     * neither applies it returns before clearing autoPlayPending, and without a service both
     * requests are left for onServiceConnected.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio264171));
        }
        else
        {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();

            if (adapter != null)
            {
                ((PlaylistAdapter) adapter).setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if ((audioService.isStopped()) || ((audioService.isPaused() && (samePlaylist == false))))
                    {
                        playTrackAt(autoPlayTrack);
                    }

                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    if ((audioService.isStopped()) || ((audioService.isPaused() && (samePlaylist == false))))
                    {
                        playTrackAt(0);
                    }
                }
                else
                {
                    return;
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED replace the playlist with the
     * manager's loaded one and hand it to the service and the list; NOT_LOADED asks for an
     * expansion from the resource arrays; an ERROR with status ERROR_EXPANDING ends the refresh
     * progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.Radio264171.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                boolean samePlaylist = false;

                // samePlaylist is decided before the playlist is replaced: true when the service
                // has no playlist or holds the old one, false when it holds another or there is no
                // service.
                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if ((currentPlaylist != null) && (currentPlaylist.isSamePlaylist(playlist) == false))
                    {
                        samePlaylist = false;
                    }
                    else
                    {
                        samePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the assignment below, so the new playlist inherits the old
                // playlist's shuffle mode; repeat is reset to OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio264171_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();
                    // The loaded list is saved back so the file matches what is shown.
                    savePlaylistToManager();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A paused service on this playlist restarts the time text blinking after the
                    // reload.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                            (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (blinkRunnable != null)
                        {
                            blinkRunnable.start();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev641680.app723642.Radio264171.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                loadPlaylistFromManager();
            }
            else if ("com.mivorio.dev641680.app723642.Radio264171.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action))
            {
            }
            else if ("com.mivorio.dev641680.app723642.Radio264171.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                boolean samePlaylist = false;

                if (audioService != null)
                {
                    Playlist currentPlaylist = audioService.getPlaylist();

                    if ((currentPlaylist != null) && (currentPlaylist.isSamePlaylist(playlist) == false))
                    {
                        samePlaylist = false;
                    }
                    else
                    {
                        samePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Radio264171_PlaylistManager.getLoadedPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylistToService(playlist);

                    refreshPlaylistView();

                    if (samePlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress ends even if the manager returned no playlist.
                hideRefreshProgress();
            }
            else if ("com.mivorio.dev641680.app723642.Radio264171.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String text = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");

                if (text != null)
                {
                    // Enum.valueOf throws if the status name is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);

                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // The binder is cast to ServiceBinder and its serviceReference is read. After the UI
        // refresh the service is reconciled with this playlist: an empty or missing service
        // playlist receives this one, and a matching one is adopted so the service and the list
        // share one object. Pending auto-play then runs.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateNowPlayingUi();

            if ((audioService != null) && (isPlayingCurrentPlaylist()))
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkRunnable != null)
                    {
                        blinkRunnable.start();
                    }
                }
            }

            if ((playlist != null) && (audioService != null))
            {
                Playlist currentPlaylist = audioService.getPlaylist();

                if ((currentPlaylist == null) || (currentPlaylist.size() == 0))
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSamePlaylist(currentPlaylist))
                {
                    // Adopting the service's instance means index and state changes the service
                    // makes are what the list shows.
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                    {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // Here an explicit autoPlayTrack plays without checking the service state, unlike
                // in refreshPlaylistView.
                if (autoPlayTrack >= 0)
                {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // As in refreshPlaylistView, track 0 starts only if the service is stopped, or
                    // paused on another playlist.
                    if ((audioService.isStopped()) || ((audioService.isPaused() && (playlist.isSamePlaylist(audioService.getPlaylist()) == false))))
                    {
                        playTrackAt(0);
                    }
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Selects the shared cache file, merges this activity's own cache file into it, and starts
        // a CacheSyncTask with the activity set before execute so the list shows the file check's
        // results.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAdditionalCache("Radio264171" + "_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio264171.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            progressTimer = null;
        }

    };

    /**
     * BlinkTimer drives this runnable; each run flips the time text between visible and invisible.
     * It is started on Paused and stopped on Stopped, Playing and Preparing, which then force the
     * text visible.
     */
    private BlinkTimer blinkRunnable = new BlinkTimer(
            new Runnable()
            {
                @Override
                public void run()
                {
                    if (currentTimeView != null)
                    {
                        if (titleVisible)
                        {
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        else
                        {
                            currentTimeView.setVisibility(View.INVISIBLE);
                        }

                        titleVisible = !titleVisible;
                    }
                }
            });

    /**
     * Polls the service position once a second while playing, updating the seek bar when it exists
     * and the time text, with -1 shown as "0:00". It reschedules itself on the seek bar or,
     * without one, on the time view, and stops once the service is not playing.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                }
                else
                {
                    int pos = audioService.getPosition();

                    if (pos != -1)
                    {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }
                    else
                    {
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressRunnable, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Name of the shared preferences file holding the shuffle and repeat modes.
     */
    public static final String PREF_GENERAL = "com.mivorio.dev641680.app723642.AudioActivity";
    /**
     * The first three keys live in this activity's own preferences file, the last two in
     * PREF_GENERAL.
     */
    private static final String PREF_PLAYERSTATE = "playerState";
    private static final String PREF_CURRENTTRACK = "currentTrack";
    private static final String PREF_LISTINDEX = "listIndex";
    private static final String PREF_PLAYLISTMODE = "PLAYLIST_MODE";
    private static final String PREF_REPEATMODE = "REPEAT_MODE";
    /**
     * Request code for the write-settings screen; kept apart from the REQUEST_SET_* codes that
     * serve as runtime permission request codes and as pendingRequestCode values.
     */
    private static final int REQUEST_PERMISSION_WRITE_SETTINGS = 50;
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";
    private static final int REQUEST_SET_RINGTONE = 0x1;
    private static final int REQUEST_SET_NOTIFICATION_SOUND = 0x2;
    private static final int REQUEST_SET_ALARM_SOUND = 0x3;
    /**
     * Ids of the managed dialogs used with showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog.
     */
    private static final int DIALOG_PROGRESS_METADATA = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * True while the info dialog is shown; cleared by its OK and cancel. It is saved across
     * recreation, makes onCreate request the playlist with a max age of 0, and lets
     * onPrepareDialog fill the dialog.
     */
    boolean showingTrackInfo;

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the static helper with the "material" key whether the parent can be navigated to.
        return sSharedHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent activity class names come from a string array resource.
        String[] classNames = getResources().getStringArray(R.array.activity_000_classes);

        return classNames;
    }

    /**
     * -1 means no explicit track to auto-play; otherwise it holds the index from the launching
     * intent until it is played.
     */
    private int autoPlayTrack = -1;
    /**
     * Set on a fresh start that did not come from the notification; cleared once the service is
     * known and the auto-play decision is made.
     */
    private boolean autoPlayPending;
    private boolean resumeFlag;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until the options menu exists, and also when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress was requested before the refresh item existed; applied in
     * onCreateOptionsMenu and saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource playlist needs expanding by the manager. It selects LOAD over
     * building in onCreate, triggers saving in onStop and refreshes the ad in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the options menu keeps the refresh item; set whenever the playlist is
     * expandable.
     */
    private boolean needRefreshAction;
}
