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

public class Radio203431 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean initialized = true;
    private static MivorioActivity.ThemeChecker parentPolicy = new MivorioActivity.ThemeChecker();

    private int toolbarSwatch;

    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    private Radio203431.CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    volatile String lastBadHtml;
    private boolean playlistExpandable;
    private boolean autoStartPending;
    private boolean retainingConfig;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheCallbacks pendingInfo;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    int themeId;

    private int permissionRequestCode;
    private int pendingRingtoneType;
    private PlayerMode playbackMode;
    private Toast statusToast;

    private int themeColor;
    private int secondaryColor;
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean showShareAction;
    private boolean titleVisible;
    private final Handler handler;
    private int displayRotation;
    private int autoPlayTrack;

    private ServiceConnection audioConnection;

    private ServiceConnection cacheConnection;
    private BlinkTimer titleBlinker;

    private Runnable progressUpdater;

    public Radio203431()
    {
        super();
        themeId = -1;
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
        playbackMode = PlayerMode.STREAM;
        statusToast = null;
        themeColor = -536870913;
        secondaryColor = -536870913;
        serviceBound = false;
        serviceBindRequested = false;
        ringtoneEnabled = false;
        notificationEnabled = false;
        alarmEnabled = false;
        shareEnabled = false;
        showShareAction = false;
        titleVisible = false;
        handler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;
        audioConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                // Service binders here expose a reference to the service, and the call below only
                // reads it back. audioService can still come out null, which is why every later
                // use checks it.
                audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
                serviceBound = true;
                updateNowPlayingUi();
                // A paused service only matters when it holds this screen's playlist. In that case
                // the time display blinks, as it does on every pause.
                if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                {
                    if (titleBlinker != null)
                        titleBlinker.start();
                }
                if (playlist != null && audioService != null)
                {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    if (audioServicePlaylist != null && audioServicePlaylist.size() != 0)
                    {
                        // If the service already holds an equivalent playlist, this screen adopts
                        // the service's instance. Its current index and playback state then win
                        // over the freshly built copy here.
                        if (playlist.isSamePlaylist(audioServicePlaylist))
                        {
                            playlist = audioServicePlaylist;
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (playlistadapter != null)
                                playlistadapter.setPlaylist(audioServicePlaylist);
                        }
                    } else
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    }
                    // A track index from the launching intent takes priority over auto-start. Both
                    // flags are cleared so that a later reconnect does not replay the track.
                    if (autoPlayTrack >= 0)
                    {
                        playTrackAt(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoStartPending = false;
                        return;
                    }
                    if (autoStartPending)
                    {
                        // Auto-start never interrupts playback: it needs a stopped service, or one
                        // paused on another playlist.
                        boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                            playTrackAt(0);
                        autoStartPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                serviceBound = false;
            }
        };
        cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName name, IBinder binder) {
                audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
                cacheBound = true;
                // The current cache file is set before the merge. The merge then folds this
                // screen's own cache file into it.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAdditionalCache("Radio203431_cache.dat");
                cacheSyncTask = new CacheSyncTask();
                cacheSyncTask.activity = Radio203431.this;
                cacheSyncTask.execute();
            }

            @Override
            public final void onServiceDisconnected(ComponentName name) {
                cacheBound = false;
                // pendingInfo is only dropped on disconnect. It is never rebuilt from this
                // connection.
                pendingInfo = null;
            }
        };
        titleBlinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (currentTimeView != null)
                {
                    int visibility;
                    // This toggles between VISIBLE (0) and INVISIBLE (4) on each tick, which makes
                    // the time view blink. INVISIBLE keeps the layout space, so the row does not
                    // jump.
                    if (titleVisible)
                        visibility = 0;
                    else
                        visibility = 4;
                    currentTimeView.setVisibility(visibility);
                    titleVisible = !titleVisible;
                }
            }
        });
        progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // This re-posts itself every 1000 ms only while the service reports it is playing.
                // Once playback stops the loop ends by itself, and a new post is needed to restart
                // it.
                if (audioService != null)
                    if (seekBar != null)
                    {
                        int position = audioService.getPosition();
                        // A position of -1 means none is known. The seek bar is still set to -1,
                        // but the text shows "0:00".
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            setTimeDisplay(TimeFormatter.format(position));
                        } else
                        {
                            seekBar.setProgress(position);
                            setTimeDisplay("0:00");
                        }
                        if (audioService.isPlaying())
                            seekBar.postDelayed(progressUpdater, 1000L);
                    } else
                    {
                        int position = audioService.getPosition();
                        if (position != -1)
                        {
                            setTimeDisplay(TimeFormatter.format(position));
                        } else
                        {
                            setTimeDisplay("0:00");
                        }
                        if (audioService.isPlaying())
                            currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
            }
        };
    }

    /**
     * This builds the share text as "title (artist, album, year)", leaving out empty parts along
     * with their commas. For example, title "Song", album "LP" and year "1999" give "Song (LP,
     * 1999)". With no title, the item's uri is used alone. The result is always wrapped in the
     * listening_to string, so it is never empty even when the item is null.
     */
    private String buildNowPlayingText(AudioItem audioitem)
    {
        String s = "";
        if (audioitem != null)
        {
            String s1 = audioitem.title;
            if (s1 != null && s1.length() > 0)
            {
                String s2 = audioitem.artist;
                String s3 = audioitem.album;
                String s4 = audioitem.year;
                boolean flag;
                boolean flag1;
                boolean flag2;
                if (s2 != null && s2.length() > 0)
                    flag = true;
                else
                    flag = false;
                if (s3 != null && s3.length() > 0)
                    flag1 = true;
                else
                    flag1 = false;
                if (s4 != null && s4.length() > 0)
                    flag2 = true;
                else
                    flag2 = false;
                // The parentheses are added only when at least one of artist, album or year is
                // non-empty. A bare title stays unadorned.
                if (flag || flag1 || flag2)
                {
                    s1 = (new StringBuilder(String.valueOf(s1))).append(" (").toString();
                    if (flag)
                    {
                        s1 = (new StringBuilder(String.valueOf(s1))).append(s2).toString();
                        if (flag1)
                            s1 = (new StringBuilder(String.valueOf(s1))).append(", ").append(s3).toString();
                        if (flag2)
                            s1 = (new StringBuilder(String.valueOf(s1))).append(", ").append(s4).toString();
                    } else
                    if (!flag1)
                    {
                        if (flag2)
                            s1 = (new StringBuilder(String.valueOf(s1))).append(s4).toString();
                    } else
                    {
                        s1 = (new StringBuilder(String.valueOf(s1))).append(s3).toString();
                        if (flag2)
                            s1 = (new StringBuilder(String.valueOf(s1))).append(", ").append(s4).toString();
                    }
                    s1 = (new StringBuilder(String.valueOf(s1))).append(")").toString();
                }
                // Items with a subtitle get their uri appended after a space, so the link travels
                // with the shared text.
                if (audioitem.showsUrl())
                {
                    if (s1.length() > 0)
                        s1 = (new StringBuilder(String.valueOf(s1))).append(" ").toString();
                    s = (new StringBuilder(String.valueOf(s1))).append(audioitem.uri).toString();
                } else
                {
                    s = s1;
                }
            } else
            {
                String s5 = audioitem.uri;
                if (s5 != null && s5.length() > 0)
                    s = audioitem.uri;
            }
        }
        return getString(R.string.listening_to, new Object[] {
            s
        });
    }

    /**
     * i selects the menu group (1 ringtone, 2 notification, 3 alarm) and j is the playlist index.
     * Both are stored first because the permission round-trip finishes in other callbacks that
     * read the fields back. Every exit that does not wait on the user resets them to -1.
     */
    private void setSoundWithPermission(int i, int j)
    {
        permissionRequestCode = i;
        pendingRingtoneType = j;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialoginterface, int which) {
                        // -2 is the negative button and -1 the positive button. Any other answer,
                        // and a cancel, drop the pending request.
                        switch (which)
                        {
                        case -2:
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                            return;

                        case -1:
                            ActivityCompat.requestPermissions(Radio203431.this, new String[] {
                                "android.permission.WRITE_EXTERNAL_STORAGE"
                            }, permissionRequestCode);
                            return;

                        default:
                            permissionRequestCode = -1;
                            pendingRingtoneType = -1;
                            return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialoginterface) {
                        permissionRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
            }, i);
            return;
        }
        // This maps the menu group to the type code setSound expects. 3 becomes 4 because the
        // alarm's code is 4, not 3.
        switch (i)
        {
        case 1:
            setSound(j, 1);
            break;

        case 2:
            setSound(j, 2);
            break;

        case 3:
            setSound(j, 4);
            break;

        default:
            break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    private void showTrackInfoDialog(final AudioItem audioitem, final ShoutcastInfo shoutcastinfo)
    {
        // The task and pending item are cleared at once. The dialog itself is shown on the
        // handler, because this may be called from a task callback.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null)
        {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (3) is removed before the info dialog (2) is shown. The
                    // scroll offset is reset so that a new track opens at the top.
                    removeDialog(3);
                    setTrackInfo(audioitem, shoutcastinfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isDifferentFromLastHtml(audioitem.uri);
                }
            });
        }
    }

    void onShoutcastInfoLoaded(AudioItem audioitem, ShoutcastInfo shoutcastinfo)
    {
        showTrackInfoDialog(audioitem, shoutcastinfo);
    }

    // Clears the finished lookup, as showTrackInfoDialog does.
    void resetTrackInfo()
    {
        trackInfoTask = null;
        pendingTrackItem = null;
    }

    // New texts start at the top of the dialog.
    void prepareForTrackInfoDialog()
    {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void taskSucceeded()
    {
        removeDialog(2);
    }

    private void setShuffleMode(Playlist.ShuffleMode shufflemode, String s)
    {
        Playlist playlist1;
        Object obj;
        SharedPreferences sharedpreferences;
        // The mode is set on both this screen's playlist and the service's playlist, since they
        // can be separate instances. It is also saved under PLAYLIST_MODE. A null or empty message
        // skips the toast.
        if (playlist != null)
            playlist.shuffleMode = shufflemode;
        if (audioService != null)
            playlist1 = audioService.getPlaylist();
        else
            playlist1 = null;
        if (playlist1 != null)
            playlist1.shuffleMode = shufflemode;
        obj = null;
        sharedpreferences = getPlayerPrefs();
        if (sharedpreferences != null)
            obj = sharedpreferences.edit();
        if (obj != null)
        {
            ((SharedPreferences.Editor) (obj)).putString("PLAYLIST_MODE", shufflemode.name());
            ((SharedPreferences.Editor) (obj)).commit();
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    private void setRepeatMode(Playlist.RepeatMode repeatmode, String s)
    {
        // Repeat mode goes to the service through its setter, while this screen's playlist field
        // is assigned directly. It is saved under REPEAT_MODE.
        if (audioService != null)
            audioService.setRepeatMode(repeatmode);
        if (playlist != null)
            playlist.repeatMode = repeatmode;
        Object obj = null;
        SharedPreferences sharedpreferences = getPlayerPrefs();
        if (sharedpreferences != null)
            obj = sharedpreferences.edit();
        if (obj != null)
        {
            ((SharedPreferences.Editor) (obj)).putString("REPEAT_MODE", repeatmode.name());
            ((SharedPreferences.Editor) (obj)).commit();
        }
        if (s != null && s.length() > 0)
            showToast(s);
    }

    private void setTrackInfo(AudioItem audioitem, ShoutcastInfo shoutcastinfo)
    {
        String s;
        // The comparison is by identity with the shared empty marker. Only a real result from a
        // stream adds the status block and the stream title.
        if (shoutcastinfo != null && shoutcastinfo != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = shoutcastinfo.getSongTitle().length() > 0 ? audioitem.title + separator + separator + shoutcastinfo.getSongTitle() : audioitem.title;
            s = new StringBuilder()
                    .append(getString(shoutcastinfo.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(shoutcastinfo.currentListeners), Integer.valueOf(shoutcastinfo.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(shoutcastinfo.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(shoutcastinfo.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(shoutcastinfo.bitrate))).toString();
        } else
        {
            trackInfoTitle = audioitem.title;
            s = "";
        }
        trackInfoShoutcast = s;
        // Artist, album and year are always blanked here, so the dialog hides those sections for
        // items taken this path.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioitem.description;
    }

    private void showPermissionDialog(String s, DialogInterface.OnClickListener onclicklistener, DialogInterface.OnCancelListener oncancellistener)
    {
        (new AlertDialog.Builder(this)).setMessage(s).setPositiveButton(android.R.string.ok, onclicklistener).setNegativeButton(android.R.string.cancel, onclicklistener).setOnCancelListener(oncancellistener).create().show();
    }

    private void updatePlayControls(boolean flag)
    {
        boolean flag1;
        // The pause button shows only when playback is active and the service holds this screen's
        // playlist. In every other case the play button shows.
        if (flag && isServicePlayingPlaylist())
            flag1 = true;
        else
            flag1 = false;
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (flag1)
                playButton.setVisibility(8);
            else
                playButton.setVisibility(0);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (flag1)
            {
                pauseButton.setVisibility(0);
                return;
            }
            pauseButton.setVisibility(8);
        }
    }

    private boolean isCachedFileAvailable(String s)
    {
        // This checks that the file exists on disk, not just that the cache has an entry. A null
        // or empty name, or no bound cache service, gives false.
        return audioCacheService != null && s != null && s.length() > 0 && new File(audioCacheService.getEntryPath(s)).exists();
    }

    private boolean isDifferentFromLastHtml(String s)
    {
        // A null uri always counts as "not different". It compares against lastBadHtml, which is
        // saved across restarts.
        return s != null && !s.equals(lastBadHtml);
    }

    /**
     * This stores the request like setSoundWithPermission does. On confirm it opens the system
     * write-settings screen, and onActivityResult (request 50) resumes the flow.
     */
    private void requestWriteSettingsPermission(int i, int j)
    {
        permissionRequestCode = i;
        pendingRingtoneType = j;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialoginterface, int which) {
                switch (which)
                {
                case -2:
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                    return;

                case -1:
                    Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                    intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                    startActivityForResult(intent, 50);
                    return;

                default:
                    permissionRequestCode = -1;
                    pendingRingtoneType = -1;
                    return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialoginterface) {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });
    }

    /**
     * This carries the service's current track over into a newly loaded playlist before handing
     * that playlist to the service. Playback then keeps its place after a reload.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is used only if it still points at the item being
                    // played. Otherwise the item is looked up in the new list, first by item and
                    // then by uri.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem audioitem = audioService.getCurrentItem();
                        if (audioitem != null)
                        {
                            index = newPlaylist.indexOf(audioitem);
                            if (index == -1)
                                index = newPlaylist.indexOfUri(audioitem.uri);
                        } else
                        {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The state is copied so that the new playlist shows the same playing or paused
                // status as the service.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String s)
    {
        if (s != null && s.length() > 0)
        {
            // One toast is reused, so rapid status changes replace each other instead of queueing
            // up.
            if (statusToast == null)
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (statusToast != null)
            {
                statusToast.setText(s);
                statusToast.show();
            }
        }
    }

    /**
     * -1 means no explicit colour was given, so the toolbar theme's primary colour is used. If
     * that attribute is missing, themeColor keeps its previous value.
     */
    private void applyThemeColor(int i)
    {
        if (i == -1)
        {
            int j = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (j != 0)
            {
                i = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, j));
                themeColor = i;
            }
        } else
        {
            themeColor = i;
        }
        // The secondary colour defaults to the main colour and is blended with the toolbar theme
        // when one resolves.
        secondaryColor = themeColor;
        int k = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (k != 0)
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, k), themeColor);
        ImageView imageview = (ImageView) findViewById(R.id.play);
        if (imageview != null)
            imageview.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        ImageView imageview1 = (ImageView) findViewById(R.id.pause);
        if (imageview1 != null)
            imageview1.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        TextView textview = (TextView) findViewById(R.id.track_title);
        if (textview != null)
            textview.setTextColor(themeColor);
        TextView textview1 = (TextView) findViewById(R.id.time_current);
        if (textview1 != null)
            textview1.setTextColor(themeColor);
        ImageView imageview2 = (ImageView) findViewById(R.id.stop);
        if (imageview2 != null)
            imageview2.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    private void setSound(int i, int j)
    {
        // The checks run in order: storage mounted, then a playlist, then a valid item, then not a
        // live stream. Only the ringtone type (1) also requires telephony. Each failure ends with
        // a toast naming the sound type.
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem audioitem;
                if (playlist.isValidIndex(i))
                    audioitem = playlist.getItem(i);
                else
                    audioitem = null;
                if (audioitem != null)
                {
                    if (audioitem.type.isLiveStream())
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] {
                            getSoundTypeName(j)
                        }), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && j == 1)
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", audioitem);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", j);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] {
            getSoundTypeName(j)
        }), Toast.LENGTH_LONG).show();
    }

    private void setTimeDisplay(String s)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(s);
    }

    /**
     * This selects the track both here and in the service, then starts playback. If the service is
     * not bound yet, it binds, and the connection callback refreshes the UI.
     */
    private void playTrackAt(int i)
    {
        if (playlist != null)
            playlist.setCurrentIndex(i);
        PlaylistAdapter playlistadapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioitem = null;
        if (playlistadapter != null)
            audioitem = (AudioItem) playlistadapter.getItem(i);
        if (audioitem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", i);
            startService(intent);
            // Clearing titleView makes updateNowPlayingUi set the title again from the service.
            titleView = null;
            if (!serviceBound)
            {
                serviceBindRequested = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    private void setTrackTitle(String s)
    {
        statusText = s;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(s);
    }

    /**
     * This accepts only the type codes 1, 2 and 4. Any other value throws, so callers must map
     * menu groups first.
     */
    private String getSoundTypeName(int i)
    {
        if (i == 1)
            return getString(R.string.ringtone);
        if (i == 2)
            return getString(R.string.notification_sound);
        if (i == 4)
            return getString(R.string.alarm_sound);
        else
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(i)));
    }

    private static String getEventName()
    {
        return (new StringBuilder("Radio")).append("_event").toString().toLowerCase();
    }

    /**
     * The playlist definition is set in the manager's static slot before the service starts,
     * because the EXPAND action reads it from there. The spinner starts now, and the
     * PLAYLIST_EXPANDED or ERROR broadcast stops it.
     */
    private void loadDefaultPlaylist()
    {
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio203431_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
        playlistbuilder.name = "Radio203431/radio_playlist_21";
        playlistbuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistbuilder.shuffleMode = getPlaylistMode();
        playlistbuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistbuilder.id = getClass().getName();
        Radio203431_PlaylistManager.setCurrentPlaylist(playlistbuilder.build());
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID", R.array.Radio203431_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio203431_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio203431_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio203431_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203431_playlist.json");
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshTrackList()
    {
        if (recyclerView == null)
            return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio203431));
        } else
        {
            PlaylistAdapter playlistadapter1 = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistadapter1 != null)
                playlistadapter1.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Auto-play only takes over a service that is idle, or one that is paused on a
                // different playlist. It never interrupts active playback.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(autoPlayTrack);
                autoPlayTrack = -1;
            } else
            {
                // autoStartPending stays set when there is nothing to start. The service
                // connection can then consume it later.
                if (!autoStartPending)
                    return;
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist)
                    playTrackAt(0);
            }
            autoStartPending = false;
        }
    }

    private SharedPreferences getPlayerPrefs()
    {
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", 0);
    }

    private Playlist.ShuffleMode getPlaylistMode()
    {
        // The mode of this screen's playlist, else the service's, else SEQUENTIAL. A saved
        // PLAYLIST_MODE is not read here.
        Playlist.ShuffleMode shufflemode = null;
        if (shufflemode == null)
        {
            if (playlist != null)
                shufflemode = playlist.shuffleMode;
            else
            if (audioService != null)
                shufflemode = audioService.getShuffleMode();
            else
                shufflemode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shufflemode;
    }

    private void restoreListPosition()
    {
        SharedPreferences sharedpreferences = getPreferences(0);
        if (sharedpreferences != null)
        {
            int i = sharedpreferences.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(i);
        }
    }

    private void saveListPosition()
    {
        if (layoutManager != null)
        {
            // -1 means no row is fully visible, which happens with an empty list or mid-layout. It
            // is saved as 0.
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == -1)
                i = 0;
            Object obj = null;
            SharedPreferences sharedpreferences = getPreferences(0);
            if (sharedpreferences != null)
                obj = sharedpreferences.edit();
            if (obj != null)
            {
                ((SharedPreferences.Editor) (obj)).putInt("listIndex", i);
                if (playlist != null)
                {
                    ((SharedPreferences.Editor) (obj)).putString("playerState", playlist.playbackState.name());
                    ((SharedPreferences.Editor) (obj)).putInt("currentTrack", playlist.getCurrentIndex());
                }
                ((SharedPreferences.Editor) (obj)).commit();
            }
        }
    }

    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    private boolean hasTelephony()
    {
        TelephonyManager telephonymanager = (TelephonyManager) getSystemService("phone");
        // A missing TelephonyManager counts as having telephony. Only PHONE_TYPE_NONE (0) counts
        // as a device with no phone.
        return telephonymanager == null || telephonymanager.getPhoneType() != 0;
    }

    private static boolean isStorageMounted()
    {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * If the menu is not built yet, the start is deferred. onCreateOptionsMenu checks
     * startProgressWhenReady.
     */
    private void startRefreshProgress()
    {
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
            return;
        } else
        {
            startProgressWhenReady = true;
            return;
        }
    }

    private void stopRefreshProgress()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        startProgressWhenReady = false;
    }

    private void updateNowPlayingUi()
    {
        if (audioService != null && isServicePlayingPlaylist())
        {
            boolean flag = audioService.hasTrack();
            if (flag)
            {
                // The title is only filled when no view is cached, so text already on screen is
                // not overwritten.
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int i = audioService.getPosition();
                String s;
                if (i != -1)
                    s = TimeFormatter.format(i);
                else
                    s = "0:00";
                setTimeDisplay(s);
                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressUpdater, 1000L);
            } else
            {
                setTimeDisplay("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    private void savePlaylistToService()
    {
        // The playlist is saved through the manager's static slot, so it has to be set before the
        // service reads it.
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.action.SAVE", null, this, Radio203431_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203431_playlist.json");
        Radio203431_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public final void onItemClick(int i)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (i < 0)
            return;
        playTrackAt(i);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int i)
    {
        if (playlist != null && playlist.isValidIndex(i))
        {
            AudioItem audioitem = playlist.getItem(i);
            if (audioitem != null)
            {
                menu.setHeaderTitle(audioitem.title);
                // The menu group ids double as action codes in onContextItemSelected, and the item
                // id is the playlist index.
                menu.add(6, i, 0, R.string.audio_context_menu_track_info);
            } else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, i, 0, R.string.audio_context_menu_ringtone);
            if (notificationEnabled)
                menu.add(2, i, 0, R.string.audio_context_menu_notification_sound);
            if (alarmEnabled)
                menu.add(3, i, 0, R.string.audio_context_menu_alarm_sound);
            if (shareEnabled)
                menu.add(4, i, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio203431_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentPolicy.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onActivityResult(int i, int j, Intent intent)
    {
        // 50 is the write-settings screen. The request is replayed only if the permission is now
        // granted and a request is still pending.
        if (i == 50)
        {
            if (canWriteSettings())
            {
                if (permissionRequestCode != -1 && pendingRingtoneType != -1)
                    setSoundWithPermission(permissionRequestCode, pendingRingtoneType);
            } else
            {
                permissionRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }
        super.onActivityResult(i, j, intent);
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
            int i = view.getId();
            if (i == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent2 = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int k;
                    if (playlist != null)
                        k = playlist.getCurrentIndex();
                    else
                        k = 0;
                    intent2.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", k);
                    intent2.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                    startService(intent2);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else
            if (i == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            } else
            if (i == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            } else
            if (i == R.id.prev)
            {
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter1 = recyclerView.getAdapter();
                    if (adapter1 != null)
                        adapter1.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (i == R.id.next)
            {
                if (isServicePlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else
            if (i == R.id.indicator_shuffle)
            {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else
            if (i == R.id.indicator_repeat)
            {
                // The switch is on the playlist's current mode, so each tap moves from OFF to
                // ONE_TRACK, then ALL_TRACKS, then back to OFF.
                Playlist.RepeatMode repeatmode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatmode)
                {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;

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
    public boolean onContextItemSelected(MenuItem menuitem)
    {
        int i = menuitem.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (i == -1)
            return super.onContextItemSelected(menuitem);
        int j = menuitem.getGroupId();
        if (j == 6)
        {
            if (playlist != null)
            {
                AudioItem audioitem = playlist.getItem(i);
                if (audioitem != null)
                {
                    pendingTrackItem = audioitem;
                    showDialog(3);
                }
            }
            return true;
        }
        switch (j)
        {
        case 1:
            if (ringtoneEnabled)
                if (canWriteSettings())
                    setSoundWithPermission(1, i);
                else
                    requestWriteSettingsPermission(1, i);
            break;

        case 2:
            if (notificationEnabled)
                if (canWriteSettings())
                    setSoundWithPermission(2, i);
                else
                    requestWriteSettingsPermission(2, i);
            break;

        case 3:
            if (alarmEnabled)
                if (canWriteSettings())
                    setSoundWithPermission(3, i);
                else
                    requestWriteSettingsPermission(3, i);
            break;

        case 4:
            if (shareEnabled)
            {
                Intent intent = null;
                if (playlist != null)
                {
                    AudioItem audioitem4 = playlist.getItem(i);
                    if (audioitem4 != null)
                    {
                        String s1 = buildNowPlayingText(audioitem4);
                        // buildNowPlayingText always wraps its result in listening_to, so this
                        // fallback only runs if that string resource is empty.
                        if (s1.length() == 0)
                            s1 = getString(R.string.listening_to, new Object[] {
                                AppInfo.getAppName(this, themeId)
                            });
                        intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", s1);
                    } else
                    {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (intent != null)
                    startActivity(intent);
            }
            break;

        case 11:
            if (playlist != null)
            {
                AudioItem audioitem1 = playlist.getItem(i);
                if (audioitem1 != null && audioitem1.isDownloadable() && !audioitem1.type.isLiveStream())
                {
                    // Separate request codes keep the two PendingIntents distinct. With the same
                    // code they could be merged into one by the system.
                    int k = IdGenerator.next();
                    Playlist playlist1 = playlist;
                    String s = audioitem1.title;
                    Intent intent5 = new Intent("com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
                    intent5.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", i);
                    intent5.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
                    if (playlist1 != null)
                        intent5.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", playlist1.id);
                    intent5.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX", Radio203431_PlaylistManager.getActionPrefix());
                    if (s != null && !s.isEmpty())
                        intent5.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", s);
                    Intent intent6 = Radio203431_PlaylistManager.createLoadIntent(this, "Radio203431_playlist.json");
                    // The load intent lets the play request bring this playlist back from its
                    // saved file if the service has lost it.
                    intent5.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), intent6, 0));
                    PendingIntent pendingintent = PendingIntent.getService(this, k, intent5, 0);
                    if (pendingintent != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.startDownload(audioitem1.uri, false, true, pendingintent);
                        } else
                        {
                            Intent intent7 = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent7.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioitem1.uri);
                            intent7.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                            intent7.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", pendingintent);
                            startService(intent7);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else
                    {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        case 12:
            if (playlist != null)
            {
                AudioItem audioitem2 = playlist.getItem(i);
                if (audioitem2 != null && audioitem2.isDownloadable() && !audioitem2.type.isLiveStream())
                    if (audioCacheService != null)
                    {
                        audioCacheService.downloadFile(audioitem2.uri);
                    } else
                    {
                        Intent intent4 = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent4.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioitem2.uri);
                        intent4.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                        startService(intent4);
                    }
            }
            break;

        case 13:
            if (playlist != null && audioCacheService != null)
            {
                AudioItem audioitem3 = playlist.getItem(i);
                if (audioitem3 != null)
                    audioCacheService.cancelDownload(audioitem3.uri);
            }
            break;

        case 14:
        case 15:
            playTrackAt(i);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        case 16:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;

        case 17:
            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
            {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;

        case 18:
            if (audioService != null && playlist != null)
            {
                boolean flag = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(i))
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.stopPlayback();
                    if (audioCacheService != null)
                        audioCacheService.setEntrySize(playlist.getUri(i), 0);
                    flag = true;
                } else
                if (audioCacheService != null)
                {
                    audioCacheService.setEntrySize(playlist.getUri(i), 0);
                    flag = true;
                }
                if (flag)
                {
                    RecyclerView.Adapter adapter3 = recyclerView.getAdapter();
                    if (adapter3 != null)
                        adapter3.notifyDataSetChanged();
                }
            }
            break;

        case 19:
            if (playlist != null)
            {
                AudioItem audioitem5 = playlist.getItem(i);
                if (audioitem5 != null)
                    if (audioCacheService != null)
                    {
                        audioCacheService.deleteFile(audioitem5.uri);
                    } else
                    {
                        Intent intent3 = new Intent("com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent3.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", audioitem5.uri);
                        startService(intent3);
                    }
            }
            break;

        default:
            return super.onContextItemSelected(menuitem);
        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio203431_activity_title);
        ViewStub viewstub = (ViewStub) findViewById(R.id.music_controls);
        if (viewstub != null)
        {
            viewstub.setLayoutResource(R.layout.radio_controls);
            viewstub.setInflatedId(-1);
            if (viewstub.inflate() == null)
                viewstub.setVisibility(8);
        }
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);
        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1)
            themeId = AppInfo.getAppNameResId(this);
        boolean gettingTrackInfo;
        if (bundle != null)
        {
            gettingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else
        {
            gettingTrackInfo = false;
        }
        Intent intent = getIntent();
        boolean fromNotification;
        if (intent != null)
        {
            autoPlayTrack = bundle == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        } else
        {
            fromNotification = false;
        }
        // Auto-start happens only on a fresh launch that did not come from a notification. A
        // restored instance or a notification tap leaves playback as it is.
        autoStartPending = bundle == null && !fromNotification;
        // If the manager is already loading, no second load is started. Its broadcast will deliver
        // the playlist.
        if (!Radio203431_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio203431_track_types, R.array.Radio203431_track_files);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The cached playlist is accepted if it is up to a day old (86400000 ms). While
                // track info is open or being fetched, any age is accepted (0), so the list is not
                // rebuilt under the dialog.
                long l = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;
                Intent intent3 = new Intent("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.action.LOAD", null, this, Radio203431_PlaylistManager.class);
                intent3.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", "Radio203431_playlist.json");
                intent3.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", l);
                startService(intent3);
            } else
            {
                Playlist.PlaylistBuilder playlistbuilder = new Playlist.PlaylistBuilder(this);
                playlistbuilder.name = "Radio203431/radio_playlist_21";
                Playlist.PlaylistBuilder playlistbuilder1 = playlistbuilder.fromResources(this, R.array.Radio203431_track_files, R.array.Radio203431_track_titles, R.array.Radio203431_track_descriptions, R.array.Radio203431_track_types);
                playlistbuilder1.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistbuilder1.shuffleMode = getPlaylistMode();
                playlistbuilder1.repeatMode = Playlist.RepeatMode.OFF;
                playlistbuilder1.id = getClass().getName();
                playlist = playlistbuilder1.build();
                refreshTrackList();
            }
        } else
        {
            if (bundle == null)
            {
                boolean flag5 = Playlist.isExpandable(this, R.array.Radio203431_track_types, R.array.Radio203431_track_files);
                playlistExpandable = flag5;
                needRefreshAction = flag5;
            }
            if (Radio203431_PlaylistManager.isExpanding(this))
                startRefreshProgress();
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (display != null)
            displayRotation = display.getRotation();
        applyThemeColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int i)
    {
        Dialog dialog;
        switch (i)
        {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = (new AlertDialog.Builder(this)).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public final void onClick(DialogInterface dialoginterface, int which) {
                    showingTrackInfo = false;
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    showingTrackInfo = false;
                }
            }).create();
            break;

        case 3:
            ProgressDialog progressdialog = new ProgressDialog(this);
            dialog = progressdialog;
            progressdialog.setMessage(getString(R.string.getting_track_info));
            progressdialog.setIndeterminate(true);
            progressdialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialoginterface) {
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        removeDialog(3);
                    }
                }
            });
            break;

        default:
            dialog = super.onCreateDialog(i);
            break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuinflater = getMenuInflater();
        menuinflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction)
        {
            MenuItem menuitem = menu.findItem(R.id.share);
            if (menuitem != null)
            {
                menuitem.setShowAsAction(2);
                if (menuitem != null)
                {
                    menuitem.setShowAsAction(2);
                    menuitem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else
        {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshProgress();
        } else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The refresh item is looked up here because this is the first point at which it exists. A
        // deferred spinner start is applied now.
        return super.onCreateOptionsMenu(menuinflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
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
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem)
    {
        boolean flag1;
        switch (menuitem.getItemId())
        {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            flag1 = true;
            break;

        case R.id.refresh:
            saveListPosition();
            loadDefaultPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            flag1 = true;
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                flag1 = true;
            } else
            {
                flag1 = false;
            }
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                flag1 = true;
            } else
            {
                flag1 = false;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                flag1 = true;
            } else
            {
                flag1 = false;
            }
            break;

        case R.id.share:
            String s1 = "";
            if (audioService != null && audioService.hasTrack())
            {
                String s = audioService.getNowPlayingText();
                if (s != null && s.length() > 0 && !s.equals(getString(R.string.no_track)))
                    s1 = getString(R.string.listening_to, new Object[] {
                        s
                    });
                AudioItem audioitem = audioService.getCurrentItem();
                if (audioitem != null && audioitem.showsUrl())
                {
                    if (s1.length() > 0)
                        s1 = (new StringBuilder(String.valueOf(s1))).append(" ").toString();
                    s1 = (new StringBuilder(String.valueOf(s1))).append(audioitem.uri).toString();
                }
            } else
            if (playlist != null && playlist.getCurrentIndex() != -1)
            {
                s1 = buildNowPlayingText(playlist.getCurrentItem());
            }
            String s2;
            if (s1.length() == 0)
                s2 = getString(R.string.listening_to, new Object[] {
                    AppInfo.getAppName(this, themeId)
                });
            else
                s2 = s1;
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", s2);
            startActivity(intent);
            flag1 = true;
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            flag1 = false;
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            flag1 = false;
            break;

        case R.id.stop:
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            flag1 = true;
            break;

        default:
            flag1 = false;
            break;
        }
        if (!flag1)
            flag1 = super.onOptionsItemSelected(menuitem);
        return flag1;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int i, Dialog dialog)
    {
        super.onPrepareDialog(i, dialog);
        if (i == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView textview = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textview != null)
                {
                    String s2;
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        s2 = trackInfoTitle;
                    else
                        s2 = getString(R.string.track_has_no_title);
                    textview.setText(s2);
                }
                View view16 = trackInfoView.findViewById(R.id.artist_heading);
                View view17 = trackInfoView.findViewById(R.id.artist_line);
                TextView textview12 = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (view16 != null)
                        view16.setVisibility(0);
                    if (view17 != null)
                        view17.setVisibility(0);
                    if (textview12 != null)
                    {
                        textview12.setText(trackInfoArtist);
                        textview12.setVisibility(0);
                    }
                } else
                {
                    if (view16 != null)
                        view16.setVisibility(8);
                    if (view17 != null)
                        view17.setVisibility(8);
                    if (textview12 != null)
                        textview12.setVisibility(8);
                }
                View view12 = trackInfoView.findViewById(R.id.album_heading);
                View view13 = trackInfoView.findViewById(R.id.album_line);
                TextView textview9 = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (view12 != null)
                        view12.setVisibility(0);
                    if (view13 != null)
                        view13.setVisibility(0);
                    if (textview9 != null)
                    {
                        textview9.setText(trackInfoAlbum);
                        textview9.setVisibility(0);
                    }
                } else
                {
                    if (view12 != null)
                        view12.setVisibility(8);
                    if (view13 != null)
                        view13.setVisibility(8);
                    if (textview9 != null)
                        textview9.setVisibility(8);
                }
                View view8 = trackInfoView.findViewById(R.id.year_heading);
                View view9 = trackInfoView.findViewById(R.id.year_line);
                TextView textview6 = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (view8 != null)
                        view8.setVisibility(0);
                    if (view9 != null)
                        view9.setVisibility(0);
                    if (textview6 != null)
                    {
                        textview6.setText(trackInfoYear);
                        textview6.setVisibility(0);
                    }
                } else
                {
                    if (view8 != null)
                        view8.setVisibility(8);
                    if (view9 != null)
                        view9.setVisibility(8);
                    if (textview6 != null)
                        textview6.setVisibility(8);
                }
                View view4 = trackInfoView.findViewById(R.id.shoutcast_heading);
                View view5 = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView textview3 = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (view4 != null)
                        view4.setVisibility(0);
                    if (view5 != null)
                        view5.setVisibility(0);
                    if (textview3 != null)
                    {
                        textview3.setText(trackInfoShoutcast);
                        textview3.setVisibility(0);
                    }
                } else
                {
                    if (view4 != null)
                        view4.setVisibility(8);
                    if (view5 != null)
                        view5.setVisibility(8);
                    if (textview3 != null)
                        textview3.setVisibility(8);
                }
                View view = trackInfoView.findViewById(R.id.description_heading);
                View view1 = trackInfoView.findViewById(R.id.description_line);
                TextView textview1 = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (view != null)
                        view.setVisibility(0);
                    if (view1 != null)
                        view1.setVisibility(0);
                    if (textview1 != null)
                    {
                        textview1.setText(trackInfoDescription);
                        textview1.setVisibility(0);
                        final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollview != null)
                        {
                            scrollview.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollview.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else
                {
                    if (view != null)
                        view.setVisibility(8);
                    if (view1 != null)
                        view1.setVisibility(8);
                    if (textview1 != null)
                        textview1.setVisibility(8);
                }
                return;
            }
        } else
        if (i == 3)
        {
            // Live streams fetch stream status unless their uri matches lastBadHtml, which shows
            // an empty info dialog instead. Assets are read from the assets folder, and anything
            // else is fetched from its uri.
            AudioItem audioitem = pendingTrackItem;
            if (audioitem != null)
            {
                if (audioitem.type.isLiveStream())
                {
                    if (isDifferentFromLastHtml(audioitem.uri))
                    {
                        pendingTrackItem = audioitem;
                        TrackInfoListener trackinfolistener = new TrackInfoListener(this, audioitem);
                        StreamInfoTask streaminfotask = new StreamInfoTask(trackinfolistener);
                        trackInfoTask = streaminfotask;
                        streaminfotask.execute(new String[] {
                            audioitem.uri
                        });
                        return;
                    }
                    showTrackInfoDialog(audioitem, ShoutcastInfo.empty());
                    return;
                }
                pendingTrackItem = audioitem;
                Radio203431TrackInfoLoadedCallback trackinfoloadedcallback = new Radio203431TrackInfoLoadedCallback(this, audioitem);
                if (audioitem.isAsset())
                {
                    MetadataLoader metadataloader = new MetadataLoader(trackinfoloadedcallback);
                    trackInfoTask = metadataloader;
                    try
                    {
                        String fileName = audioitem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        metadataloader.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(path)
                        });
                        return;
                    }
                    catch (IOException ioexception)
                    {
                        // A failed asset open still ends in a dialog by way of the fallback
                        // runnable, so the progress dialog never hangs.
                        ioexception.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null)
                            handler.post(new TrackInfoFallbackRunnable(this, audioitem));
                        return;
                    }
                }
                StreamTrackInfoTask streamtrackinfotask = new StreamTrackInfoTask(trackinfoloadedcallback);
                trackInfoTask = streamtrackinfotask;
                streamtrackinfotask.execute(new String[] {
                    audioitem.uri
                });
                return;
            }
            if (handler != null)
                handler.post(new Radio203431TrackInfoErrorRunnable(this));
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int i, String[] permissions, int[] grantResults)
    {
        // This mirrors setSoundWithPermission's mapping (3 to 4). The pending fields are cleared
        // whatever the result.
        switch (i)
        {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setSound(pendingRingtoneType, 1);
            break;

        case 2:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setSound(pendingRingtoneType, 2);
            break;

        case 3:
            if (grantResults.length > 0 && grantResults[0] == 0)
                setSound(pendingRingtoneType, 4);
            break;

        default:
            super.onRequestPermissionsResult(i, permissions, grantResults);
            break;
        }
        permissionRequestCode = -1;
        pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable)
            AdManager.refresh();
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        super.onSaveInstanceState(bundle);
        if (pendingTrackItem != null)
            bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null)
            {
                trackInfoScrollY = scrollview.getScrollY();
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
        playbackMode = PodcastPreferences.getPlayerMode(this);
        // serviceBindRequested blocks a second bind while the first is still waiting for its
        // connection.
        if (!serviceBound && !serviceBindRequested)
        {
            serviceBindRequested = true;
            Intent intent3 = new Intent("com.mivorio.dev641680.app723642.audio.action.START", null, this, AudioService.class);
            intent3.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 3);
            bindService(intent3, audioConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        if (audioReceiver == null)
        {
            IntentFilter intentfilter = new IntentFilter("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            intentfilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentfilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            intentfilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            intentfilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            intentfilter.addCategory("android.intent.category.DEFAULT");
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, intentfilter);
        }
        if (ringtoneReceiver == null)
        {
            IntentFilter intentfilter1 = new IntentFilter("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            intentfilter1.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            intentfilter1.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, intentfilter1);
        }
        if (playlistReceiver == null)
        {
            IntentFilter intentfilter2 = new IntentFilter("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentfilter2.addAction("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentfilter2.addAction("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentfilter2.addAction("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentfilter2.addAction("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.ERROR");
            intentfilter2.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, intentfilter2);
        }
        updateNowPlayingUi();
    }

    @Override
    public void onStop()
    {
        super.onStop();
        // An expandable playlist is saved on stop unless a save is already running.
        if (playlistExpandable && !Radio203431_PlaylistManager.isSaving(this))
            savePlaylistToService();
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound)
        {
            // The bind flags are reset so that the next onStart binds again.
            unbindService(audioConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        titleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int i, int j)
    {
        if (i != -1)
        {
            toolbarSwatch = i;
            LinearLayout linearlayout = (LinearLayout) findViewById(R.id.music_controls);
            if (linearlayout != null)
                linearlayout.setBackgroundColor(toolbarSwatch);
        }
        applyThemeColor(j);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(s))
                return;
            "com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(s);
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            if ("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(s))
            {
                boolean flag5 = true;
                // The playlist is handed to the service only when the service has no playlist or
                // already has this one. A different active playlist is left alone.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    flag5 = false;
                // On load, repeat is reset to OFF and shuffle keeps the current mode, whatever was
                // stored.
                Playlist.RepeatMode repeatmode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode = getPlaylistMode();
                Playlist playlist1 = Radio203431_PlaylistManager.getCurrentPlaylist();
                if (playlist1 != null)
                {
                    playlist = playlist1;
                    playlist.repeatMode = repeatmode;
                    playlist.shuffleMode = shufflemode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistToService();
                    if (flag5)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null && isServicePlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
                    {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
                return;
            }
            if ("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(s))
            {
                loadDefaultPlaylist();
                return;
            }
            if ("com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(s))
            {
                boolean flag = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                    flag = false;
                Playlist.RepeatMode repeatmode3 = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shufflemode3 = getPlaylistMode();
                Playlist playlist4 = Radio203431_PlaylistManager.getCurrentPlaylist();
                if (playlist4 != null)
                {
                    playlist = playlist4;
                    playlist.repeatMode = repeatmode3;
                    playlist.shuffleMode = shufflemode3;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    if (flag)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(s)
                    && "com.mivorio.dev641680.app723642.Radio203431.PlaylistManager.broadcast.ERROR".equals(s))
            {
                String status = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshProgress();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String s = intent.getAction();
            // Broadcasts about a different playlist are ignored, so the controls always reflect
            // only this screen's list.
            if (!isServicePlayingPlaylist())
                return;
            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(s))
            {
                String state = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or unknown.
                switch (AudioService.PlaybackState.valueOf(state))
                {
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());
                    updatePlayControls(true);
                    if (titleBlinker != null && currentTimeView != null)
                    {
                        titleBlinker.stop();
                        currentTimeView.setVisibility(0);
                    }
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeDisplay("0:00");
                    break;

                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    if (seekBar != null)
                        seekBar.setProgress(0);
                    setTimeDisplay("0:00");
                    updatePlayControls(false);
                    if (titleBlinker != null && currentTimeView != null)
                    {
                        titleBlinker.stop();
                        currentTimeView.setVisibility(0);
                    }
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                case Playing:
                    updateNowPlayingUi();
                    updatePlayControls(true);
                    if (titleBlinker != null && currentTimeView != null)
                    {
                        titleBlinker.stop();
                        currentTimeView.setVisibility(0);
                    }
                    break;

                case Paused:
                    updatePlayControls(false);
                    if (titleBlinker != null)
                        titleBlinker.start();
                    break;

                default:
                    break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }
            if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(s))
            {
                if (seekBar != null)
                {
                    int j = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(j);
                    setTimeDisplay(TimeFormatter.format(j));
                    return;
                }
                int i = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                setTimeDisplay(TimeFormatter.format(i));
                return;
            }
            if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(s))
            {
                String s2 = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                String s3;
                if (s2 == null || s2.length() == 0)
                    s3 = getString(R.string.no_track);
                else
                if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    s3 = "";
                else
                    s3 = s2;
                setTrackTitle(s3);
                return;
            }
            if (!"com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(s)
                    && "com.mivorio.dev641680.app723642.broadcast.ERROR".equals(s))
            {
                String s1 = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (s1 != null)
                    setTrackTitle(s1);
            }
        }
    }

    /**
     * This reconciles cache entries with the current playlist and the service state, and returns
     * whether anything changed. activity must be set before execute. The loops stop early when the
     * task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio203431 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                boolean keepCached = DeviceStatus.isStorageAvailable();
                boolean autoDownload = DeviceStatus.isNetworkAvailable();
                if (activity.audioService != null)
                {
                    boolean isServicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            boolean isCurrentItem = audioitem.isSameAs(currentItem);
                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheitem.cached)
                                {
                                    // A pinned entry stays pinned only if keep-cached is on and
                                    // its file exists. Otherwise the pin is cleared.
                                    if (!(keepCached && activity.isCachedFileAvailable(cacheitem.fileName)))
                                    {
                                        activity.audioCacheService.setEntryFlag(uri, false);
                                        changed = true;
                                    }
                                } else
                                if (cacheitem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    if (keepCached && activity.isCachedFileAvailable(cacheitem.fileName))
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    else
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                    changed = true;
                                }
                                CacheItem.CacheState cachestate = cacheitem.state;
                                if (autoDownload && cachestate == CacheItem.CacheState.QUEUED)
                                {
                                    if (audioitem.isDownloadable() && !audioitem.type.isLiveStream())
                                        activity.audioCacheService.downloadFile(audioitem.uri);
                                } else
                                if ((cachestate == CacheItem.CacheState.PLAYING || cachestate == CacheItem.CacheState.STREAMING) && (!isServicePlaylist || !isCurrentItem))
                                {
                                    activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isServicePlaylist && isCurrentItem)
                            {
                                CacheItem.CacheState playingState;
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        playingState = CacheItem.CacheState.STREAMING;
                                    else
                                        playingState = CacheItem.CacheState.PLAYING;
                                } else
                                {
                                    // An item that is current but neither playing nor paused keeps
                                    // its cache state.
                                    if (!activity.audioService.isPaused())
                                        continue;
                                    playingState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setEntryStatus(uri, playingState);
                                changed = true;
                            }
                        }
                    }
                } else
                {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem audioitem = activity.playlist.getItem(i);
                        if (audioitem != null)
                        {
                            String uri = audioitem.uri;
                            if (activity.audioCacheService.hasEntry(uri))
                            {
                                CacheItem cacheitem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheitem.cached)
                                {
                                    if (keepCached && activity.isCachedFileAvailable(cacheitem.fileName))
                                        continue;
                                    activity.audioCacheService.setEntryFlag(uri, false);
                                } else
                                {
                                    if (cacheitem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (keepCached && activity.isCachedFileAvailable(cacheitem.fileName))
                                        activity.audioCacheService.setEntryFlag(uri, true);
                                    else
                                        activity.audioCacheService.setEntryStatus(uri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else
            if (activity.playlist != null)
            {
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            Boolean changed = (Boolean) obj;
            // The adapter is refreshed only for a result that was not cancelled and actually
            // changed something.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
