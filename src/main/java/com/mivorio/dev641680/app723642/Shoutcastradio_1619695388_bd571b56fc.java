/*
 * Drives the list screen for one radio playlist. A RecyclerView shows the playlist, and the
 * playback controls and context-menu actions become intents or calls on the bound AudioService.
 * Cache actions go straight to the bound AudioCacheService, or as intents to it while it is
 * unbound. The playlist is either built here from resource arrays or loaded and expanded by this
 * station's PlaylistManager service, which answers through local broadcasts to
 * PlaylistManagerReceiver; each new playlist is synced into the audio service and redrawn. onStart
 * binds both services and registers three receivers, and onStop undoes all of it, so the service
 * fields stay null until their connections report in. Track info takes two dialogs: preparing the
 * progress dialog starts a background lookup, and the result fills the track fields and opens the
 * info dialog through startTrackInfo.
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
 * Audio list screen for one radio playlist. It keeps the local playlist in step with the bound
 * AudioService, and it routes playback, ringtone, share, cache and track-info actions through
 * services or dialogs.
 * <p>
 * The first commit holds this station's PlaylistManager and track-info helpers but not its screen:
 * this class is written after its nearest sibling, Shoutcastradio_1619694772_f56093d443, with the
 * members its own helpers and PlaylistManager use.
 */
public class Shoutcastradio_1619695388_bd571b56fc extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ContextMenuListener, PlaylistAdapter.ItemClickListener {
    public Shoutcastradio_1619695388_bd571b56fc() {}

    /**
     * Create a description of the item.
     *
     * @param item The item.
     * @return The description string.
     */
    private String describeItem(AudioItem item) {
        // The result is built as "title (album, artist, year)", leaving out the parts that are
        // absent. For example, title "Song", artist "Band" and year "1999" with no album give
        // "Song (Band, 1999)".
        String description = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Parentheses are added only when at least one of album, artist or year is
                // non-empty. Album comes first, then artist, then year, joined by ", ". With none
                // of them the bare title is used.
                if (hasAlbum || hasArtist || hasYear) {
                    description = title + " (";
                    if (hasAlbum) {
                        description += album;
                        if (hasArtist) {
                            description += ", " + artist;
                        }
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else if (hasArtist) {
                        description += artist;
                        if (hasYear) {
                            description += ", " + year;
                        }
                    } else {
                        // Only the year remains in this branch, giving for example "Song (1999)".
                        description += year;
                    }
                    description += ")";
                } else {
                    description = title;
                }

                // When showsUrl is true, the uri is appended after a single space, so "Song
                // (Band)" becomes "Song (Band) " followed by the item's uri.
                if (item.showsUrl()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description += item.uri;
                }
            } else {
                // Without a title the uri alone is the description. A null or empty uri leaves the
                // description empty.
                String address = item.uri;
                if (address != null && address.length() > 0) {
                    description = item.uri;
                }
            }
        }
        // Even an empty description is passed through the listening_to format string, so callers
        // always get that resource's wrapper text rather than the raw description.
        return getString(R.string.listening_to, description);
    }

    /**
     * Request the storage permission if needed, then set the item as a ringtone, notification sound or alarm sound.
     *
     * @param requestCode The request code identifying the request.
     * @param position The item position from the recycler view.
     */
    private void requestRingtoneSet(int requestCode, int position) {
        // The pair is kept so that onRequestPermissionsResult or onActivityResult can resume the
        // request later. pendingRingtoneType holds the list position given here, not a
        // RingtoneManager type; setRingtone gets the type from the request code.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        // Without WRITE_EXTERNAL_STORAGE nothing is set now. The work continues in
        // onRequestPermissionsResult under the same request code, which is one of the
        // CONTEXT_MENU_SET_AS_* values 1 to 3.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain to the user why we need to write to storage.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives the negative button this same listener,
                                // so this switch must tell the buttons apart. Any choice that is
                                // not positive drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRequestCode equals the requestCode stored above,
                                        // so the permission result comes back under the matching
                                        // CONTEXT_MENU_SET_AS_* case.
                                        ActivityCompat.requestPermissions(Shoutcastradio_1619695388_bd571b56fc.this,
                                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // A back press or a tap outside the dialog also drops the pending
                                // request, so a later result cannot resume it.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // With permission already held, the request code picks the RingtoneManager type
            // directly. For example, CONTEXT_MENU_SET_AS_ALARM_SOUND (3) maps to TYPE_ALARM. An
            // unknown code sets nothing.
            switch (requestCode) {
                case CONTEXT_MENU_SET_AS_RINGTONE:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case CONTEXT_MENU_SET_AS_ALARM_SOUND:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has finished, so the pair is reset to -1, the value onActivityResult
            // treats as nothing pending.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Method required by the ItemClickListener interface.
     *
     * @param position The clicked position.
     */
    @Override
    public final void onItemClick(int position) {
        // Ensure that the user can only play valid rows.
        if (position < 0) {
            return;
        }

        // playTrackAt always moves the playlist's current index. It starts playback only when the
        // adapter yields an item and the audio service is already connected.
        playTrackAt(position);
        String event = getAnalyticsEvent();
        String screen = getActivityTitleForAnalytics();
    }

    /**
     * Fill in the track info fields and show the track info dialog.
     *
     * @param item  The audio item.
     * @param info  The shoutcast info.
     */
    void startTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing the task and the item first marks the lookup as finished. A later progress
        // dialog can then start a new lookup, and onSaveInstanceState stops saving a pending item.
        trackInfoTask = null;
        updatingItem = null;

        // Post handling in UI thread since we need a Looper.
        if (handler != null) {
            // When no handler is present nothing is shown. The progress dialog stays up until it
            // is cancelled.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog discards the progress dialog rather than only hiding it, so the
                    // next showDialog(DIALOG_GETTING_TRACK_INFO) builds it again and prepares a
                    // fresh lookup.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // The empty check compares references with ShoutcastInfo.empty(). null or that
                    // result skip the stream details, and the title is then just the item title.
                    if (info != null && info != ShoutcastInfo.empty()) {
                        String newLine = System.getProperty("line.separator");

                        // When the stream reports a song, the title becomes the item title, a
                        // blank line, then the song. For example, "Radio One", two separators,
                        // then "Some Song".
                        if (info.getSongTitle().length() > 0) {
                            trackTitle = item.title + newLine + newLine + info.getSongTitle();
                        } else {
                            trackTitle = item.title;
                        }

                        StringBuilder builder = new StringBuilder();
                        // A nonzero status reads as online. Then come current and unique
                        // listeners, peak listeners, maximum listeners and bitrate, one line each,
                        // all formatted through string resources.
                        builder.append(getString(info.status != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_peak_listeners, info.peakListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_max_listeners, info.maxListeners));
                        builder.append(newLine);
                        builder.append(getString(R.string.metadata_bitrate, info.bitrate));

                        shoutcast = builder.toString();
                    } else {
                        trackTitle = item.title;
                    }

                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // a stream. The description always comes from the item itself.
                    trackShoutcast = shoutcast;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // The offset is reset so the new text starts at the top. showingTrackInfo must
                    // be true before showDialog, or onPrepareDialog leaves the views unfilled.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Set the shuffle mode.
     *
     * @param mode The new shuffle mode.
     * @param message Optional text to show as a toast if changing the mode.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is written to the local playlist and to the service's playlist object. These
        // can be different instances, and writing both keeps them in agreement.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        // The service's playlist may be null before anything has been handed over. Only the
        // non-null case is updated.
        Playlist serviceList = (audioService != null) ? audioService.getPlaylist() : null;
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        //Store the mode so if the service resets so do we.
        SharedPreferences sp = getAudioPreferences();
        // The mode is stored as its enum name under PLAYLIST_MODE, for example "SHUFFLE". commit
        // writes synchronously before the toast appears.
        SharedPreferences.Editor editor = (sp != null) ? sp.edit() : null;
        if (editor != null) {
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
        }

        // The options menu passes null to change the mode silently. The shuffle indicator passes
        // the text for the new state.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Set the repeat mode.
     *
     * @param mode The new repeat mode.
     * @param message Optional text to show as a toast if changing the mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Unlike shuffle, repeat reaches the service through its setRepeatMode method rather than
        // through a field on the service's playlist.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        //Store the mode so if the service resets so do we.
        SharedPreferences sp = getAudioPreferences();
        // Stored by enum name under REPEAT_MODE, for example "ALL_TRACKS", in the same preferences
        // file as the shuffle mode.
        SharedPreferences.Editor editor = (sp != null) ? sp.edit() : null;
        if (editor != null) {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Show a message in a reused toast.
     *
     * @param message The message to show.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused for every later message, so repeated mode
            // changes update one toast instead of making a new one each time.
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
     * Quick convenience method to create confirm/cancel dialogs.
     *
     * @param message The dialog message.
     * @param listener The listener for the OK button. Cancel button will use the same listener.
     * @param cancelListener The listener for a cancel.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // A single listener serves OK and Cancel, so it must switch on which (BUTTON_POSITIVE or
        // BUTTON_NEGATIVE). A back press or an outside tap reaches only cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Update play/pause buttons to match new state.
     *
     * @param state  Specifies whether the audio is actually playing or not.
     */
    private void updatePlayPauseButtons(boolean state) {
        // Playing counts only while this screen's playlist is the one in the service. For example,
        // state true while another playlist plays still shows the play button.
        boolean isPlaying = state && isPlayingThisPlaylist();

        // The buttons are looked up once and cached. Exactly one of play and pause is visible
        // whenever both exist.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Return true if the cache service has a cached file for the key.
     *
     * @param fileName The cache file key.
     * @return True if the cached file exists.
     */
    private boolean isCachedFile(String fileName) {
        // Thanks to short-circuit order, no File is built when the cache service is unbound or the
        // name is null or empty. Otherwise the path comes from getEntryPath and is checked on
        // disk.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getEntryPath(fileName)).exists();
    }

    /**
     *
     * @param html
     * @return true if html different from lastBad7Html.
     */
    private boolean differsFromLastBadHtml(String html) {
        // A null argument counts as not differing. A null lastBadHtml differs from any non-null
        // argument, because equals(null) is false.
        boolean differs = false;
        if (html != null && ! html.equals(lastBadHtml)) {
            differs = true;
        }
        return differs;
    }

    /**
     * Start the write settings intent to request setting as a ringtone, notification sound or alarm sound.
     *
     * @param requestCode The request code identifying the request.
     * @param position The item position from the recycler view.
     */
    private void requestWriteSettings(int requestCode, int position) {
        // The pair is stored before the dialog opens, so onActivityResult can resume through
        // requestRingtoneSet after the settings screen returns.
        pendingRequestCode = requestCode;
        pendingRingtoneType = position;

        // Explain to the user why we need to permission to set ringtone, etc.
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // ACTION_MANAGE_WRITE_SETTINGS opens the system page for this
                                // package's WRITE_SETTINGS grant. The outcome comes back to
                                // onActivityResult under REQUEST_CODE_WRITE_SETTINGS.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev641680.app723642"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Any choice other than the positive button drops the request, so
                                // the returning onActivityResult has nothing to resume.
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Pick the theme colors and apply them to the playback controls.
     *
     * @param color The color to use, or -1 to take it from the toolbar theme.
     */
    private void applyThemeColor(int color) {
        // -1 asks for the toolbar theme's text color. If the theme attribute resolves to 0,
        // primaryColor keeps its previous value.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }
        // secondaryColor starts equal to primaryColor. When the theme resolves, it is replaced by
        // the theme's secondary text color derived from primaryColor.
        secondaryColor = primaryColor;
        int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, themeId), primaryColor);
        }
        // SRC_IN keeps each icon's shape and replaces its color. Play, pause and stop are tinted,
        // and the title and time text take the same primary color.
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(primaryColor);
        }
        TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) {
            time.setTextColor(primaryColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ask the SetRingtoneService to set the item at the position as a ringtone, notification or alarm sound.
     *
     * @param position The position in the playlist.
     * @param type The ringtone type, such as RingtoneManager.TYPE_RINGTONE.
     */
    private void setRingtone(int position, int type) {
        // The checks run in order: storage mounted, playlist present, valid index, not a live
        // stream, and a phone feature for TYPE_RINGTONE. Each failure shows a long toast and
        // returns.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                // isValidIndex guards getItem, so an out-of-range position, such as a row kept
                // from before the playlist changed, ends in the could-not-get-item toast.
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasPhoneFeature() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, its folder and the type go as extras to SetRingtoneService. Its
                    // RINGTONE_SET and ERROR broadcasts reach the SetRingtoneReceiver registered
                    // in onStart.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        // The toast name comes from getRingtoneTypeName, which throws IllegalArgumentException for
        // any type but the three RingtoneManager ones.
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Show the current playback time.
     *
     * @param time The time text.
     */
    private void setCurrentTime(String time) {
        // The view is looked up once and cached. onStop keeps this cache, unlike the title view
        // and the seek bar.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Start playing track at the specified position in list view.  Will bind to audio service, if not bound.
     *
     * @param position The position in the recycler view.
     */
    private void playTrackAt(int position) {
        // The index is set even without a service, so the playlist records the chosen row before
        // any playback starts.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is read from the adapter at the same position, so the adapter must hold this
        // playlist. A null item or an unconnected service skips playback.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem selFile = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if (selFile != null && audioService != null) {
            // The playlist is handed over before the play intent is sent, and auto-play is
            // switched off so that only the TRACK_INDEX extra decides which track starts.
            audioService.setPlaylist(playlist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
            audioService.setAutoPlay(false);

            // The action string and the target class both come from the service instance, so the
            // intent addresses the class of the service actually bound.
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
            startService(intent);
            // Dropping the cached title view makes refreshPlaybackUi set the title again, because
            // it writes the title only when trackTitleView is null.
            trackTitleView = null;
            // If no binding exists yet, the bind is requested here and onServiceConnected
            // refreshes the controls. An existing binding refreshes them at once.
            if (!audioServiceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Update the track title text.
     *
     * @param title The status text to display.
     */
    private void setTrackTitle(String title) {
        // statusText keeps the last title. onSaveInstanceState saves it, and the Stopped handling
        // compares it with the no_track string.
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Get the string name of the specified ringtone type.
     *
     * @param type The ringtone type, such as RingtoneManager.TYPE_RINGTONE.
     * @return The string name for the type.
     */
    private String getRingtoneTypeName(int type) {
        // The three RingtoneManager types map to their string resources. Any other value throws,
        // so callers must pass one of them.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            return getString(R.string.notification_sound);
        } else if (type == RingtoneManager.TYPE_ALARM) {
            return getString(R.string.alarm_sound);
        } else if (type == RingtoneManager.TYPE_RINGTONE) {
            return getString(R.string.ringtone);
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Create an event name for playback analytics.
     *
     * @return A lower case name like "radio_event".
     */
    private static String getAnalyticsEvent() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Start the PlaylistManager service to expand the playlist.
     */
    private void expandPlaylist() {
        // The EXPAND action asks the PlaylistManager service to expand the playlist from the four
        // resource arrays and save it to PLAYLIST_FILENAME. Completion arrives as a
        // PLAYLIST_EXPANDED broadcast.
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1619695388_bd571b56fc.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Shoutcastradio_1619695388_bd571b56fc_PlaylistManager.class);

        // The manager's static current playlist is set before startService, so it is in place when
        // the service handles the intent. It gets the same name, source and modes as the playlist
        // built in onCreate.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Shoutcastradio_1619695388_bd571b56fc/radio_playlist";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity's class name, the same id used for the playlist built from
        // resources in onCreate.
        builder.id = getClass().getName();
        Shoutcastradio_1619695388_bd571b56fc_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILES_RES_ID",
                R.array.Shoutcastradio_1619695388_bd571b56fc_track_files);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Shoutcastradio_1619695388_bd571b56fc_track_titles);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Shoutcastradio_1619695388_bd571b56fc_track_descriptions);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Shoutcastradio_1619695388_bd571b56fc_track_types);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The refresh action shows progress now, or once onCreateOptionsMenu builds the refresh
        // item if it does not exist yet.
        startRefreshAction();
    }

    /**
     * Update our list views since a new playlist has formed, and start any pending auto play.
     */
    private void refreshPlaylistView() {
        // Nothing happens before onCreate has set recyclerView.
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity and the row layout. Later calls
        // only swap the new playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_shoutcastradio_1619694772_f56093d443));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The scroll position saved by saveListPosition is applied again after each playlist
        // change, so a refresh keeps the list where it was.
        restoreListPosition();

        // Auto-play needs both the playlist and the service. Without the service the flags stay
        // set, and onServiceConnected acts on them instead.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // A pending AutoPlayTrack index takes precedence over autoPlayOnStart and is used
                // up once, whether or not it actually plays.
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. Playback therefore starts when the service is stopped,
                // or paused on a different playlist; a service paused on this playlist is left
                // alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no index and no start flag there is nothing to auto-play, so the method
                // returns with autoPlayOnStart still false.
                if (!autoPlayOnStart) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist) {
                    playTrackAt(0);
                }
            }
            // Both paths clear autoPlayOnStart, so start-up auto-play happens at most once per
            // creation.
            autoPlayOnStart = false;
        }
    }

    /**
     * Get the shared preferences for this activity.
     */
    private SharedPreferences getAudioPreferences() {
        // This is a named preferences file for the audio modes. It is separate from the activity's
        // getPreferences file, which holds the list position.
        return getSharedPreferences("com.mivorio.dev641680.app723642.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Get the current shuffle mode.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // The mode of the playlist, else of the service, else SEQUENTIAL.
        Playlist.ShuffleMode shuffle = null;

        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;  //Always default to Sequential.
            }
        }
        return shuffle;
    }

    /**
     * Get the repeat mode used for loaded playlists.
     *
     * @return The repeat mode.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        // Loaded and expanded playlists therefore always get repeat mode OFF from
        // PlaylistManagerReceiver, whatever mode the screen had before.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Restore list position.
     */
    private void restoreListPosition() {
        // listIndex defaults to 0 when nothing was saved, which scrolls to the top. A missing
        // layout manager skips the scroll.
        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (sp != null) {
            int startIndex = sp.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(startIndex);
            }
        }
    }

    /**
     * Save list position.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            // The first fully visible row is stored. NO_POSITION, for example when no row is fully
            // visible, is stored as 0.
            int startIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (startIndex == RecyclerView.NO_POSITION) {
                startIndex = 0;
            }
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor = (sp != null) ? sp.edit() : null;
            if (editor != null) {
                editor.putInt("listIndex", startIndex);
                // The playlist's playback state (by enum name) and current index are written to
                // the same file under playerState and currentTrack.
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Hand the playlist to the audio service, keeping the service's current track and state.
     *
     * @param newPlaylist The playlist to hand over.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The new playlist is handed to the service while keeping the service on its current
        // track. When the service holds the same playlist as a different object, the service's
        // current position is copied onto the new playlist.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // prepare is called before isSamePlaylist. The order matters to Playlist,
                // so keep it.
                Playlist.prepare();
                if (serviceList != newPlaylist) {
                    // If the service holds a different playlist, the method returns: the service
                    // keeps its own playlist and nothing is handed over.
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only if its item matches the
                    // service's current item. Otherwise the current item is looked up in the new
                    // playlist, first with indexOf and then by uri.
                    int trackIndex = serviceList.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(serviceList.getItem(trackIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            // Example: the service plays item X, but its playlist's index is -1.
                            // If X is at 4 in the new playlist, index 4 is set. If both lookups
                            // fail, the -1 is offered to isValidIndex and the new playlist keeps
                            // its own index if that check rejects it.
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The service's playback state is copied onto the new playlist whenever the
                // service had a playlist, including when both are the same object.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // If the service had no playlist, the new one is set without copying any index or
            // state.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = AUDIO_PLAYER_TYPE;
        }
    }

    /**
     * Stop blinking the current time and show it.
     */
    private void stopBlinking() {
        // Stopping leaves the time visible, since the blink may have ended on INVISIBLE. Nothing
        // happens if the time view was never looked up.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Start blinking the current time.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }

    /**
     * Reset the seek bar and the current time.
     */
    private void resetProgress() {
        // The seek bar is looked up lazily, because onStop clears the cached reference.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Return true if this activity's playlist is the one in the audio service.
     *
     * @return True if playing now.
     */
    private boolean isPlayingThisPlaylist() {
        // True means the same playlist, not that audio is playing. False when either side is
        // missing.
        if (audioService != null && playlist != null) {
            return playlist.isSamePlaylist(audioService.getPlaylist());
        }
        return false;
    }

    /**
     * Return true if we can write device settings for setting as ringtone, notifications, alarm, etc.
     *
     * @return True if yes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        // Settings.System.canWrite exists from Android M (API 23). Before that there is no runtime
        // check, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Return true if device has a telephone feature.
     *
     * @return True if yes.
     */
    private boolean hasPhoneFeature() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        // Only a TelephonyManager that reports PHONE_TYPE_NONE counts as having no phone. A null
        // manager counts as having one.
        if (tm != null && tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    /**
     * Return true if external storage is mounted.
     *
     * @return True if yes and false otherwise.
     */
    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means mounted for reading and writing. Read-only storage has a different
        // state and returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Start progress view within refresh action.
     */
    private void startRefreshAction() {
        // Before onCreateOptionsMenu has built the refresh item, the request is kept in
        // startProgressWhenReady and replayed when the menu is built. The flag survives recreation
        // through the saved state.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Stop progress view within refresh action.
     */
    private void stopRefreshAction() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        // The flag is cleared in every case, so a later menu build does not restart the progress.
        startProgressWhenReady = false;
    }

    /**
     * Refresh the track title in the status text, and start progress update timer.
     */
    private void refreshPlaybackUi() {
        // Nothing is updated unless the service exists and holds this screen's playlist, so
        // playback of another playlist never drives these controls.
        boolean isActive = (audioService != null) && isPlayingThisPlaylist();
        if (!isActive) {
            return;
        }
        if (audioService.hasTrack()) {
            // The title is set only while no title view is cached. playTrackAt and onStop force
            // this by nulling trackTitleView. Otherwise NOW_PLAYING_TEXT_CHANGED broadcasts keep
            // the title current.
            if (trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int position = audioService.getPosition();
            String posText = "0:00";
            // getPosition returns -1 for no position, which shows as "0:00". Any other value goes
            // through TimeFormatter.
            if (position != -1) {
                posText = TimeFormatter.format(position);
            }
            setCurrentTime(posText);
            // removeCallbacks before postDelayed leaves a single progress loop, ticking every 1000
            // ms, rather than adding a loop on each call.
            if (audioService.isPlaying() && currentTimeView != null) {
                currentTimeView.removeCallbacks(progressUpdater);
                currentTimeView.postDelayed(progressUpdater, 1000);
            }
        } else {
            setCurrentTime("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Start the PlaylistManager service to save the playlist.
     */
    private void savePlaylist() {
        // The manager's current playlist is set before startService, so the SAVE handler writes
        // this activity's playlist to PLAYLIST_FILENAME. The outcome arrives as PLAYLIST_SAVED or
        // ERROR.
        Intent intent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1619695388_bd571b56fc.PlaylistManager.action.SAVE",
                null, this, Shoutcastradio_1619695388_bd571b56fc_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Shoutcastradio_1619695388_bd571b56fc_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Method required by the ContextMenuListener interface.
     *
     * @param menu The menu being created.
     * @param index The zero-based index of the selected item.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        //Show only for a valid index.
        if (playlist != null && playlist.isValidIndex(index)) {
            // Each added item uses a CONTEXT_MENU_* constant as group id and the row index as item
            // id. onContextItemSelected switches on the group and reads the position back from the
            // item id.
            AudioItem item = playlist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(CONTEXT_MENU_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone. Notification, alarm and share depend only on
            // their flags, which start as false.
            if (ringtoneSupported && hasPhoneFeature()) {
                menu.add(CONTEXT_MENU_SET_AS_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationSupported) {
                menu.add(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSupported) {
                menu.add(CONTEXT_MENU_SET_AS_ALARM_SOUND, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareSupported) {
                menu.add(CONTEXT_MENU_SHARE_SONG, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Return the activity title for analytics.
     * @return The activity title string.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Shoutcastradio_1619695388_bd571b56fc_activity_title);
    }

    /**
     * Return the activity type for analytics.
     *
     * @return The type of this activity.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * @return False; this activity does not handle a custom window color.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Return an array of parent activity class names used for Up navigation.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * @return False; this is not a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * @return True if the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        // The shared static ThemeChecker decides this with the "material" tag.
        return parentChecker.isReachable(this, TAG_MATERIAL);
    }

    /**
     * @return True to show the Toolbar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Process the response of the WRITE_SETTINGS permission being granted.
     *
     * @param requestCode The integer request code originally supplied to startActivityForResult(), allowing you to identify who this result came from.
     * @param resultCode The integer result code returned by the child activity through its setResult().
     * @param data An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write-settings round trip is handled here. Every result still reaches the
        // superclass afterwards.
        if (requestCode == Shoutcastradio_1619695388_bd571b56fc.REQUEST_CODE_WRITE_SETTINGS) {
            // When WRITE_SETTINGS is granted, the stored request resumes through
            // requestRingtoneSet, which may still ask for storage permission. A denial drops the
            // request.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRingtoneType != -1) {
                    requestRingtoneSet(pendingRequestCode, pendingRingtoneType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handle clicks on the playback controls.
     *
     * @param view The view receiving the click.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Pressing play hands this playlist to the service every time, so play on this
                // screen switches the service over to this screen's playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = AUDIO_PLAYER_TYPE;

                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                // The track is the playlist's current index, or 0 when there is no playlist. The
                // player type travels with it as an extra.
                int trackIndex = ((playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
                startService(intent);
                String event = getAnalyticsEvent();
                String screen = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it holds this playlist. Otherwise
            // only the local current index moves and the list is redrawn, with no playback.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the effective mode from getShuffleMode, so with no playlist it
            // follows the service. Any mode other than SEQUENTIAL turns shuffle off.
            Playlist.ShuffleMode mode = getShuffleMode();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Each tap moves on from the playlist's current mode: OFF, ONE_TRACK, ALL_TRACKS.
            Playlist.RepeatMode repeat = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Enum values outside the three cases leave the mode unchanged.
            switch (repeat) {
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
        }
    }

    /**
     * Handle context menu item selection.
     *
     * @param item The menu item.
     * @return True if event handled; otherwise false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist position set in onItemContextMenu. An id of -1 goes
        // straight to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        // The group id chooses the action. Groups added elsewhere fall to the default case and the
        // superclass.
        switch (item.getGroupId()) {
            case CONTEXT_MENU_SET_AS_RINGTONE:
                // Each ringtone-type action first needs WRITE_SETTINGS. Without it,
                // requestWriteSettings opens the settings screen and onActivityResult resumes.
                // With it, requestRingtoneSet checks storage permission and sets the sound.
                if (ringtoneSupported) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(CONTEXT_MENU_SET_AS_RINGTONE, position);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_SET_AS_RINGTONE, position);
                    }
                }
                break;
            case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND:
                if (notificationSupported) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_SET_AS_ALARM_SOUND:
                if (alarmSupported) {
                    if (canWriteSettings()) {
                        requestRingtoneSet(CONTEXT_MENU_SET_AS_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(CONTEXT_MENU_SET_AS_ALARM_SOUND, position);
                    }
                }
                break;
            case CONTEXT_MENU_SHARE_SONG:
                if (shareSupported) {
                    Intent intent = null;
                    AudioItem selFile = null;
                    if (playlist != null) {
                        selFile = playlist.getItem(position);
                        if (selFile != null) {
                            // The share text comes from describeItem. If that is empty, the
                            // listening_to text with the app name is used instead.
                            String songText = describeItem(selFile);
                            if (songText.length() == 0) {
                                songText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, defaultThemeId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, songText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case CONTEXT_MENU_TRACK_INFO:
                // Showing the progress dialog starts the lookup: onPrepareDialog reads
                // updatingItem and launches the task that matches its type.
                if (playlist != null) {
                    AudioItem selFile = playlist.getItem(position);
                    if (selFile != null) {
                        updatingItem = selFile;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_AND_PLAY_FILE:
                if (playlist != null) {
                    AudioItem selFile = playlist.getItem(position);
                    if (selFile != null && selFile.isDownloadable() && !selFile.type.isLiveStream()) {
                        //Download and play when download is done.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String trackTitle = selFile.title;

                        // The play intent carries the track index, the player type, the playlist
                        // id, the manager prefix, the title when present, and a PendingIntent for
                        // the manager's load intent. All of it is fixed now, when the download is
                        // queued.
                        Intent playIntent = new Intent(
                                "com.mivorio.dev641680.app723642.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_MANAGER_PREFIX",
                                Shoutcastradio_1619695388_bd571b56fc_PlaylistManager.getPrefix());

                        if (trackTitle != null && ! trackTitle.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev641680.app723642.extra.TITLE", trackTitle);
                        }
                        Intent loadIntent = Shoutcastradio_1619695388_bd571b56fc_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        // With flags 0, getService returns an existing matching PendingIntent
                        // unchanged. The unique request code above makes each call create a new
                        // one.
                        PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestCode, playIntent, 0);

                        if (pendingIntent != null) {
                            // With the cache service bound, the download starts directly.
                            // Otherwise a DOWNLOAD intent with AUTOPLAY true carries the same
                            // PendingIntent to AudioCacheService.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selFile.uri, false, true, pendingIntent);
                            } else {
                                Intent intent = new Intent(
                                        "com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selFile.uri);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }
                            String event = getAnalyticsEvent();
                            String screen = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_PLAY_FILE_OLD:
            case CONTEXT_MENU_PLAY_FILE: {
                playTrackAt(position);
                String event = getAnalyticsEvent();
                String screen = getActivityTitleForAnalytics();
                break;
            }
            case CONTEXT_MENU_PAUSE_FILE:
                boolean canPause;
                // Pause and stop act only when the service holds this playlist and the row is its
                // current index. Otherwise the menu item does nothing.
                canPause = (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)));
                if (canPause) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_STOP_FILE:
                boolean canStop;
                canStop = (audioService != null && playlist != null &&
                        (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)));
                if (canStop) {
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case CONTEXT_MENU_PURGE_CACHE_FILE:
                boolean canPurge;
                boolean isAudioChanged = false;
                // Purging sets the cache entry size for the row's uri to 0. If the row is the
                // current track of the service's playlist, playback stops first. The list redraws
                // only when something changed.
                if (audioService != null && playlist != null) {
                    canPurge = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position));
                    if (canPurge) {
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        audioService.stopPlayback();
                        if (audioCacheService != null) {
                            audioCacheService.setEntrySize(
                                    playlist.getUri(position), 0);
                        }
                        isAudioChanged = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setEntrySize(
                                    playlist.getUri(position), 0);
                            isAudioChanged = true;
                        }
                    }
                    if (isAudioChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case CONTEXT_MENU_DOWNLOAD_FILE:
                if (playlist != null) {
                    AudioItem selFile = playlist.getItem(position);
                    if (selFile != null && selFile.isDownloadable() && !selFile.type.isLiveStream()) {
                        // An unbound cache service gets the download as an intent with AUTOPLAY
                        // false. A bound one is called through downloadFile.
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev641680.app723642.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selFile.uri);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            audioCacheService.downloadFile(selFile.uri);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_CANCEL_DOWNLOAD:
                if (playlist != null && audioCacheService != null) {
                    AudioItem selFile = playlist.getItem(position);
                    if (selFile != null) {
                        audioCacheService.cancelDownload(selFile.uri);
                    }
                }
                break;
            case CONTEXT_MENU_DELETE_CACHED_FILE:
                if (playlist != null) {
                    AudioItem selFile = playlist.getItem(position);
                    if (selFile != null) {
                        // As with downloads, deletion goes by DELETE intent while the cache
                        // service is unbound, and through deleteCache once it is bound.
                        if (audioCacheService == null) {
                            Intent intent = new Intent(
                                    "com.mivorio.dev641680.app723642.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev641680.app723642.extra.FROM_URI", selFile.uri);
                            startService(intent);
                        } else {
                            audioCacheService.deleteCache(selFile.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group returns true, even when its checks led to no action.
        return true;
    }

    /**
     * Called when the activity is first created.
     *
     * @param savedInstanceState Contains this activity's previous state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager instance
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Shoutcastradio_1619695388_bd571b56fc_activity_title);

        // The controls ViewStub is inflated with radio_controls. NO_ID means the inflated view
        // keeps the id from its own layout rather than taking a new one.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        //Set click listeners for clickable views.
        if (playButton == null) {
            // Play, pause and stop are cached and send their clicks to onClick.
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

        recyclerView = (RecyclerView)findViewById(R.id.recycler);

        // use this setting to improve performance if you know that changes in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Set only while still -1, from AppInfo.getAppNameResId. The share fallbacks pass it to
        // AppInfo.getAppName.
        if (defaultThemeId == -1) {
            defaultThemeId = AppInfo.getAppNameResId(this);
        }

        boolean needsTrackInfo = false;

        // The keys match onSaveInstanceState. A saved GettingTrackInfo item means a lookup was in
        // progress, which also counts as needing track info.
        if (savedInstanceState != null) {
            needsTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = needsTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            updatingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (updatingItem != null) {
                needsTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is applied again so the status text survives recreation.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        boolean isFromNotification = false;
        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack index from the launch intent counts only on a fresh start. After
            // recreation it is -1, so the track does not replay.
            autoPlayTrack = savedInstanceState == null ? intent.getIntExtra("AutoPlayTrack", -1) : -1;
            isFromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        // Start-up auto-play applies only to a fresh launch that did not come from a notification.
        autoPlayOnStart = (savedInstanceState == null) && !isFromNotification;

        // When no PlaylistManager load is running, an expandable playlist is loaded from file by
        // the service. Otherwise the playlist is built here from resources straight away.
        if (!Shoutcastradio_1619695388_bd571b56fc_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Shoutcastradio_1619695388_bd571b56fc_track_types, R.array.Shoutcastradio_1619695388_bd571b56fc_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours. 0 is sent instead while track info is shown or pending,
                // as the manager's MAX_AGE_MILLISECS extra.
                long maxAgeInMillis = (showingTrackInfo || needsTrackInfo) ? 0L : 86400000L;

                Intent loadIntent = new Intent("com.mivorio.dev641680.app723642.Shoutcastradio_1619695388_bd571b56fc.PlaylistManager.action.LOAD",
                        null, this, Shoutcastradio_1619695388_bd571b56fc_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
                loadIntent.putExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
                startService(loadIntent);
            } else {
                // The playlist is built synchronously from the four resource arrays, with the same
                // name, id and modes as in expandPlaylist, and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Shoutcastradio_1619695388_bd571b56fc/radio_playlist";
                builder = builder.fromResources(this,
                        R.array.Shoutcastradio_1619695388_bd571b56fc_track_files,
                        R.array.Shoutcastradio_1619695388_bd571b56fc_track_titles,
                        R.array.Shoutcastradio_1619695388_bd571b56fc_track_descriptions,
                        R.array.Shoutcastradio_1619695388_bd571b56fc_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // A load is already running. After a fresh start the flags are recomputed; after
            // recreation they come from the saved state. The refresh progress resumes only if the
            // manager is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this, R.array.Shoutcastradio_1619695388_bd571b56fc_track_types,
                        R.array.Shoutcastradio_1619695388_bd571b56fc_track_files);
            }
            if (Shoutcastradio_1619695388_bd571b56fc_PlaylistManager.isExpanding(this)) {
                startRefreshAction();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        //Apply the toolbar theme's colors to the playback controls.
        applyThemeColor(-1);
    }

    /**
     * Create the dialogs used by this activity.
     *
     * @param id The dialog ID.
     * @return The dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so that onPrepareDialog and
                // onSaveInstanceState can reach its text views and scroll position.
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo. The saved state then
                                // no longer reports the dialog as open, and onPrepareDialog stops
                                // filling it.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the running lookup with interruption, clears the
                        // pending item and discards the dialog. With no task running, the cancel
                        // changes nothing here.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            updatingItem = null;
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
     * Display the options menu for the activity.
     *
     * @param menu The menu to display items.
     * @return The result of the base class.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item stays only when showShareAction is true; it is then always shown as an
        // action with the share icon.
        if (! showShareAction) {
            menu.removeItem(R.id.share);
        } else {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        // The refresh item exists only when needRefreshAction is set. Its reference is kept for
        // start/stopRefreshAction, and a deferred start request is replayed now.
        if (! needRefreshAction) {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        } else {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAction();
            }
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Load the content ad when delayed ad loading happens.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        //Request for a content ad.
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Perform any final cleanup before an activity is destroyed.
     */
    @Override
    public void onDestroy() {
        // The running lookup is cancelled and the track-info state cleared. The service binding
        // itself was already released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        updatingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handle option menu item selection.
     *
     * @param item The selected menu item.
     * @return True if event handled, otherwise false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.refresh: {
                // The scroll position is saved first, because expanding replaces the playlist and
                // refreshPlaylistView restores the saved position.
                saveListPosition();
                expandPlaylist();
                String event = getAnalyticsEvent();
                String screen = getActivityTitleForAnalytics();
                result = true;
                break;
            }
            case R.id.goto_current_track:
                // This screen always answers goto_current_track with the no_current_track toast.
                String errorMsg = getString(R.string.no_current_track);
                Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
                result = true;
                break;
            // The shuffle options leave result false, so the superclass also receives the item
            // after the mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat options need a playlist. Without one the item falls through to the
                // superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.share:
                AudioItem selItem = null;
                String songText = "";
                // The share text prefers the service's now-playing text, unless it is empty or the
                // no_track string, plus the current item's uri when showsUrl. Next comes the
                // playlist's current item through describeItem, and last the app name.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && ! title.equals(getString(R.string.no_track))) {
                        songText = getString(R.string.listening_to, title);
                    }
                    selItem = audioService.getCurrentItem();
                    if (selItem != null && selItem.showsUrl()) {
                        if (songText.length() > 0) {
                            songText = songText + " ";
                        }
                        songText = songText + selItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    songText = describeItem(playlist.getCurrentItem());
                }

                if (songText.length() == 0) {
                    songText = getString(R.string.listening_to,
                            AppInfo.getAppName(this, defaultThemeId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, songText);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                // Stop reports the item as handled even when no service is connected.
                result = true;
                break;
        }

        if (!result) {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Get this activity ready to be stopped or to bring another activity to the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        //Save the list position.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Display information about a dialog shortly before it is shown.
     *
     * @param id     The dialog ID.
     * @param dialog The dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)  {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Each row group (heading, line, text) is shown only when its field is non-empty.
                // A stream lookup blanks artist, album and year, so only title, shoutcast and
                // description rows can appear.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        String title = trackTitle;
                        // A null or empty title falls back to the track_has_no_title string.
                        if (title == null || title.length() == 0) {
                            title = getString(R.string.track_has_no_title);
                        }
                        tv.setText(title);
                    }
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (header != null) {
                            header.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text is laid out.
                                // It is restored only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null) {
                            header.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // The progress dialog is prepared each time it is shown, and that starts the
                // lookup for updatingItem.
                final AudioItem item = updatingItem;
                if (item != null) {
                    // A live stream normally uses StreamInfoTask. When its uri equals lastBadHtml,
                    // no task runs and the info dialog opens with empty stream info.
                    if (item.type.isLiveStream()) {
                        if (differsFromLastBadHtml(item.uri)) {
                            updatingItem = item;
                            StreamInfoTask task = new StreamInfoTask(new Shoutcastradio_1619695388_bd571b56fc_TrackInfoLoadListener(this, item));
                            // The task is kept so that the progress dialog's cancel and onDestroy
                            // can stop it.
                            trackInfoTask = task;
                            task.execute(item.uri);
                        } else {
                            startTrackInfo(item, ShoutcastInfo.empty());
                        }
                    } else {
                        // Not shoutcast.
                        updatingItem = item;
                        TrackInfoFetchCallback callback = new TrackInfoFetchCallback(this, item);
                        // Asset items are opened as an AssetFileDescriptor, prefixed with the
                        // playlist folder when one is set. For example, folder "radio" and uri
                        // "a.mp3" open "radio/a.mp3".
                        if (item.isAsset()) {
                            MetadataLoader task = new MetadataLoader(callback);
                            trackInfoTask = task;
                            try {
                                String fileName = item.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && ! "".equals(folder)) {
                                    fileName = folder + '/' + fileName;
                                }
                                task.execute(getAssets().openFd(fileName));
                            } catch (IOException e) {
                                // If the asset cannot be opened, the lookup state is cleared and
                                // the item's own info is shown instead.
                                e.printStackTrace();
                                trackInfoTask = null;
                                updatingItem = null;
                                if (handler != null) {
                                    // The item's own info is posted to the handler, because removeDialog
                                    // cannot run from inside onPrepareDialog for the same dialog.
                                    handler.post(new Shoutcastradio_1619695388_bd571b56fc_ShowTrackInfoRunnable(this, item));
                                }
                            }
                        } else {
                            // Items that are neither live streams nor assets are read from their
                            // uri by StreamTrackInfoTask, with the same callback.
                            StreamTrackInfoTask task = new StreamTrackInfoTask(callback);
                            trackInfoTask = task;
                            task.execute(item.uri);
                        }
                    }
                } else {
                    // With no pending item, UnableToGetTrackInfoRunnable is posted instead of
                    // starting a lookup.
                    if (handler != null) {
                        handler.post(new UnableToGetTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * Perform operations upon calling invalidateOptionsMenu().
     *
     * @param menu The menu to display items.
     * @return The result of the base class.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * After a permission request, retry setting the ringtone, notification or alarm sound.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // The request code is the CONTEXT_MENU_SET_AS_* value passed to requestPermissions.
        // pendingRingtoneType holds the row position for setRingtone.
        switch (requestCode) {
            case CONTEXT_MENU_SET_AS_RINGTONE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case CONTEXT_MENU_SET_AS_ALARM_SOUND: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        // The pending pair is cleared after every result, granted or not, including codes passed
        // to the superclass.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    /**
     * Take any necessary actions upon restart.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // AdManager is refreshed on restart only for expandable playlists.
        if (playlistExpandable) {
            AdManager.refresh();
        }
    }

    /**
     * Restore the view's previous state.
     *
     * @param savedInstanceState Holds the previous instance's state.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Remember that the instance is being retained across a configuration change.
     *
     * @return The base class's retained instance.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A pending lookup item is saved so that onCreate treats the restored activity as needing
        // track info.
        if (updatingItem != null) {
            outState.putParcelable("GettingTrackInfo", updatingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read only while the info dialog is open. Otherwise no offset is
        // written and onCreate restores it as 0.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // The text fields are saved even when no dialog is open, so a dialog reopened after
        // recreation has its content.
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Bind to the audio service and register the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player mode preference is read again on each start.
        playerType = PodcastPreferences.getPlayerMode(this);

        // bindRequested prevents a second bind while one from playTrackAt or an earlier onStart is
        // pending. onStop resets both flags after unbinding.
        if (audioServiceBound == false && bindRequested == false) {
            bindRequested = true;
            Intent intent = new Intent("com.mivorio.dev641680.app723642.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", AUDIO_PLAYER_TYPE);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            // Each connection of the cache service starts a CacheSyncTask inside cacheConnection.
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        //Register a unique intent receiver for this activity.
        if (audioReceiver == null) {
            // Each receiver is registered only when absent, and onStop unregisters and nulls it,
            // so every registration has one matching removal.
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev641680.app723642.Shoutcastradio_1619695388_bd571b56fc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619695388_bd571b56fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619695388_bd571b56fc.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619695388_bd571b56fc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev641680.app723642.Shoutcastradio_1619695388_bd571b56fc.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        // If audioService is already set, the controls refresh now. A new binding refreshes them
        // again in onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * Take actions upon the app getting stopped.
     */
    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving.
        if (playlistExpandable &&
                ! Shoutcastradio_1619695388_bd571b56fc_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (this.cacheTask != null) {
            // CacheSyncTask checks isCancelled before each track, so cancelling ends its loop
            // early.
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }

        if (audioServiceBound) {
            // Unbinding resets both bind flags, so the next onStart binds again.
            unbindService(audioConnection);
            audioServiceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The blink and the progress loop stop; onStart and the service connection start them again.
        stopBlinking();
        // The progress loop posted on the time view is removed along with the blink.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        // Dropping the cached views makes the next refresh look them up again. The refresh
        // progress is collapsed as well.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAction();
    }

    /**
     * Apply the toolbar's swatch colors to the playback controls.
     *
     * @param toolbarColor The background color of the swatch, or -1 if unavailable.
     * @param swatchColor  The foreground color to use.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int swatchColor) {
        // -1 means no toolbar color, and the controls background is left as it is. The swatch
        // color is applied either way, and a swatchColor of -1 makes applyThemeColor use the
        // toolbar theme.
        if (toolbarColor != -1) {
            toolbarSwatchColor = toolbarColor;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(swatchColor);
    }

    /**
     * Keep playing when the user leaves the activity.
     */
    @Override
    protected void onUserLeaveHint() {
        //Keep playing.  Don't call super class.
    }

    /**
     * Set layout resource.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Receiver for results from setting ringtone, notification or alarm sound.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean isChanged = false;
            boolean isError = false;

            if ("com.mivorio.dev641680.app723642.SetRingtoneService.RINGTONE_SET".equals(action)) {
                isChanged = true;
            } else if ("com.mivorio.dev641680.app723642.SetRingtoneService.ERROR".equals(action)) {
                isError = true;
            }
        }
    }

    /**
     * Helper to take action depending on results from playlist service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619695388_bd571b56fc.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or has this one.
                boolean isAlreadyPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                //Keep the current shuffle and repeat modes.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // The manager passes the loaded playlist through its static current playlist. A
                // null leaves the screen unchanged.
                Playlist sharedPlaylist = Shoutcastradio_1619695388_bd571b56fc_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    // The loaded playlist is written straight back through savePlaylist.
                    savePlaylist();

                    if (isAlreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }
                    refreshPlaybackUi();
                    // A service paused on this playlist starts the time blinking, as
                    // onServiceConnected does.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619695388_bd571b56fc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // If nothing could be loaded, the playlist is built anew by expansion.
                expandPlaylist();
                return;
            }
            if ("com.mivorio.dev641680.app723642.Shoutcastradio_1619695388_bd571b56fc.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isAlreadyPlaying =
                        audioService != null &&
                                (audioService.getPlaylist() == null ||
                                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                Playlist sharedPlaylist = Shoutcastradio_1619695388_bd571b56fc_PlaylistManager.getCurrentPlaylist();
                if (sharedPlaylist != null) {
                    playlist = sharedPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isAlreadyPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                    }
                }
                // The refresh progress collapses even when the manager had no playlist.
                stopRefreshAction();
                return;
            }
            // Only the ERROR broadcast passes this test. Its STATUS extra must name a
            // PlaylistStatus constant, or valueOf throws. ERROR_EXPANDING collapses the refresh
            // progress.
            if (!"com.mivorio.dev641680.app723642.Shoutcastradio_1619695388_bd571b56fc.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev641680.app723642.Shoutcastradio_1619695388_bd571b56fc.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                String statusName = intent.getStringExtra("com.mivorio.dev641680.app723642.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receiver for results from the cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Helper to take action depending on results from audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service holds another playlist, so this screen
            // shows only its own playback.
            if (! isPlayingThisPlaylist()) {
                return;
            }

            if ("com.mivorio.dev641680.app723642.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.STATE");
                intent.getIntExtra("com.mivorio.dev641680.app723642.extra.PLAYER_TYPE", 0);
                // The STATE extra must be an exact PlaybackState name. A missing extra makes
                // valueOf throw NullPointerException.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // Preparing shows the pause button and zeroes the progress. Stopped resets
                    // everything and blanks the title unless it is no_track. Playing restarts the
                    // progress loop. Paused starts the blink.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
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
                // Every state change redraws the list, so the rows follow playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.POSITION_CHANGED".equals(action)) {
                String position;
                // SEEK_POSITION sets the seek bar and, through TimeFormatter, the time text. With
                // no seek bar only the text changes.
                if (seekBar != null) {
                    int percent = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(percent);
                    position = TimeFormatter.format(percent);
                    setCurrentTime(position);
                } else {
                    int seconds = intent.getIntExtra("com.mivorio.dev641680.app723642.extra.SEEK_POSITION", 0);
                    position = TimeFormatter.format(seconds);
                    setCurrentTime(position);
                }
            } else if ("com.mivorio.dev641680.app723642.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. With the service stopped and a real title already
                // shown, the title is blanked instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev641680.app723642.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update.
            } else if ("com.mivorio.dev641680.app723642.broadcast.ERROR".equals(action)) {
                // An error message replaces the title. A missing message leaves the title
                // unchanged.
                String title = intent.getStringExtra("com.mivorio.dev641680.app723642.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    private static final String TAG_MATERIAL = "material";

    /**
     * The same file name is used for the load, save and expand requests, and in the load intent
     * sent along with download-and-play.
     */
    private static final String PLAYLIST_FILENAME = "Shoutcastradio_1619695388_bd571b56fc_playlist.json";

    /**
     * Sent as the PLAYER_TYPE extra and set on audioService.playerType whenever this screen hands
     * its playlist to the service.
     */
    private static final int AUDIO_PLAYER_TYPE = 3;

    /**
     * Request code for the write-settings screen, checked only in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids shared by showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Context menu group ids. The first three also serve as permission request codes in
     * requestRingtoneSet and onRequestPermissionsResult.
     */
    private static final int CONTEXT_MENU_SET_AS_RINGTONE = 1;
    private static final int CONTEXT_MENU_SET_AS_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_SET_AS_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_SHARE_SONG = 4;
    private static final int CONTEXT_MENU_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_DOWNLOAD_AND_PLAY_FILE = 11;
    private static final int CONTEXT_MENU_DOWNLOAD_FILE = 12;
    private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_MENU_PLAY_FILE_OLD = 14;
    private static final int CONTEXT_MENU_PLAY_FILE = 15;
    private static final int CONTEXT_MENU_PAUSE_FILE = 16;
    private static final int CONTEXT_MENU_STOP_FILE = 17;
    private static final int CONTEXT_MENU_PURGE_CACHE_FILE = 18;
    private static final int CONTEXT_MENU_DELETE_CACHED_FILE = 19;

    private static boolean nonShoutcastRequiresInternet = true;

    /** Checks whether the parent activity can be reached. */
    private static MivorioActivity.ThemeChecker parentChecker = new MivorioActivity.ThemeChecker();

    int defaultThemeId = -1;

    private String statusText;

    /**
     * Synchronizes the cache entry states with the playlist and the playback state.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Set by cacheConnection before execute. The task reads the activity's playlist and
         * services directly from its background thread.
         */
        Shoutcastradio_1619695388_bd571b56fc activity;


        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Void[] params) {
            boolean isChanged = false;

            final Playlist playlist = activity.playlist;
            final AudioCacheService audioCacheService = activity.audioCacheService;

            if (playlist != null && audioCacheService != null) {
                // Both flags are read once per run. Without storage, cached flags are cleared and
                // DOWNLOADED entries reset to NONE.
                final boolean keepDiskCache = DeviceStatus.isStorageAvailable();
                final boolean unqueueDownloads = DeviceStatus.isNetworkAvailable();

                // With the audio service known, entries also receive their playing state.
                // Otherwise only the cached flags and DOWNLOADED states are reconciled.
                if (activity.audioService != null ) {
                    boolean samePlaylist = playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // For another playlist, AudioItem.empty() is used as the current item, so no
                    // track matches it.
                    AudioItem currentItem = (samePlaylist) ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String fromUri = track.uri;
                        boolean selected = track.isSameAs(currentItem);
                        if (audioCacheService.hasEntry(fromUri)) {
                            CacheItem item = audioCacheService.getCacheItem(fromUri);
                            if (item.cached) {
                                // A cached entry loses its cached flag when its file is gone, or
                                // in every case when storage is unavailable.
                                if (! keepDiskCache || ! activity.isCachedFile(item.fileName)) {
                                    audioCacheService.setEntryFlag(fromUri, false);
                                    isChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (! keepDiskCache || ! activity.isCachedFile(item.fileName)) {
                                    audioCacheService.setEntryStatus(fromUri, CacheItem.CacheState.NONE);
                                } else {
                                    audioCacheService.setEntryFlag(fromUri, true);
                                }
                                isChanged = true;
                            }

                            CacheItem.CacheState state = item.state;
                            // When unqueueing is enabled, QUEUED entries of downloadable
                            // non-stream tracks are handed to downloadFile again.
                            if (unqueueDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                if (track.isDownloadable() && !track.type.isLiveStream()) {
                                    audioCacheService.downloadFile(track.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)) {
                                boolean isPlaying = samePlaylist && selected;
                                if (!isPlaying) {
                                    audioCacheService.setEntryStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    isChanged = true;
                                }
                            }
                        }
                        // This runs whether or not hasEntry was true. The current track takes the
                        // service's state: STREAMING or PLAYING while playing, PAUSED while
                        // paused.
                        if (samePlaylist && selected) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    audioCacheService.setEntryStatus(fromUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setEntryStatus(fromUri, CacheItem.CacheState.PLAYING);
                                }
                                isChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                audioCacheService.setEntryStatus(fromUri, CacheItem.CacheState.PAUSED);
                                isChanged = true;
                            }
                        }
                    }
                } else {
                    int trackCount = playlist.size();
                    for (int i = 0; i < trackCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem track = playlist.getItem(i);
                        if (track == null) {
                            continue;
                        }
                        String fromUri = track.uri;
                        if (audioCacheService.hasEntry(fromUri)) {
                            CacheItem item = audioCacheService.getCacheItem(fromUri);
                            if (item.cached) {
                                if (! keepDiskCache || ! activity.isCachedFile(item.fileName)) {
                                    audioCacheService.setEntryFlag(fromUri, false);
                                    isChanged = true;
                                }
                            } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                                if (! keepDiskCache || ! activity.isCachedFile(item.fileName)) {
                                    audioCacheService.setEntryStatus(fromUri, CacheItem.CacheState.NONE);
                                } else {
                                    audioCacheService.setEntryFlag(fromUri, true);
                                }
                                isChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return isChanged;
        }

        @Override
        protected final void onPostExecute(Boolean isChanged) {
            // On the main thread, the adapter redraws only when the run finished without
            // cancellation and changed an entry.
            if (!isCancelled() && isChanged == true) {
                //This triggers a reload of the list to show a new mode.
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /** The playlist shown by this activity. */
    private Playlist playlist;

    /**
     * updatingItem is the item with a pending lookup and trackInfoTask the running lookup. Both
     * are cleared together when the lookup ends or is cancelled.
     */
    AudioItem updatingItem;
    TrackInfoTask trackInfoTask;
    private View trackInfoView;

    /**
     * True while the info dialog is open. It is saved across recreation and controls whether
     * onPrepareDialog fills the dialog.
     */
    boolean showingTrackInfo;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    /** True when the playlist can be expanded from its track resources. */
    private boolean playlistExpandable;

    private CacheCallbacks cacheHelper;

    /**
     * Local broadcast manager for messages from the services.
     */
    private LocalBroadcastManager broadcastManager;

    private PlayerMode playerType = PlayerMode.STREAM;

    private Toast toast = null;
    private MenuItem refreshItem;

    private CacheSyncTask cacheTask;

    /**
     * Compared with item uris in differsFromLastBadHtml and saved under LastBad7Html.
     */
    volatile String lastBadHtml;
    private AudioService audioService;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * -1 means no pending auto-play index.
     */
    private int autoPlayTrack = -1;
    private int toolbarSwatchColor;

    /**
     * These flags start false. They decide which context menu items appear and which of their
     * actions run.
     */
    private boolean ringtoneSupported = false;
    private boolean notificationSupported = false;
    private boolean alarmSupported = false;
    private boolean shareSupported = false;
    private boolean showShareAction = false;
    private boolean audioServiceBound = false;

    /**
     * True from the bind call until onStop, so no second bind starts while audioServiceBound is
     * still false.
     */
    private boolean bindRequested = false;
    private boolean timeVisible = false;

    /**
     * Built on the thread that creates the activity, so runnables posted to it run on the main
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * The info dialog's contents. startTrackInfo and the other lookups fill them, and
     * onPrepareDialog reads them.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    int trackInfoScrollY;
    String trackShoutcast;
    String trackDescription;

    private boolean retainingInstance;
    private int lastRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is taken as a ServiceBinder whose serviceReference yields the
            // AudioService. The checks below allow a null result.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            audioServiceBound = true;

            refreshPlaybackUi();

            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            //Always get the latest list from AudioService, which might have shared changes that the PlaylistManager does not.
            if (playlist != null && audioService != null) {
                Playlist sharedPlaylist = audioService.getPlaylist();
                // A non-empty service playlist that isSamePlaylist with ours replaces the local
                // object, so both share one instance. A missing or empty one is replaced by ours.
                // A different non-empty playlist keeps playing.
                if (sharedPlaylist != null && sharedPlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(sharedPlaylist)) {
                        playlist = sharedPlaylist;
                        audioService.playerType = AUDIO_PLAYER_TYPE;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(sharedPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = AUDIO_PLAYER_TYPE;
                    audioService.setAutoPlay(false);
                }

                // The same precedence as in refreshPlaylistView applies: stopped, or paused on a
                // different playlist. Both auto-play flags are used up here, so
                // refreshPlaylistView does not act on them again.
                boolean canAutoPlay = audioService.isStopped() || audioService.isPaused()
                        && !playlist.isSamePlaylist(audioService.getPlaylist());
                if (autoPlayTrack >= 0) {
                    if (canAutoPlay) {
                        playTrackAt(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayOnStart = false;
                } else if (autoPlayOnStart) {
                    if (canAutoPlay) {
                        playTrackAt(0);
                    }
                    autoPlayOnStart = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes. audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };

    private BlinkTimer blinkTimer= new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // Each tick flips the time view between VISIBLE and INVISIBLE. INVISIBLE still takes
            // its space, so the controls do not shift.
            if (currentTimeView != null) {
                // Toggle current time
                if (timeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeVisible = ! timeVisible;
            }

        }
    });

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;

            // audio_cache.dat is set as the current file, and this screen's cache file is passed
            // to mergeAdditionalCache before the sync task starts. Each connection starts a new
            // task, and onStop cancels it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAdditionalCache("Shoutcastradio_1619695388_bd571b56fc_cache.dat");
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Shoutcastradio_1619695388_bd571b56fc.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * The request code and row position of a ringtone request that is waiting on a permission or
     * the settings screen. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private boolean autoPlayOnStart;

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            //Enable track progress updating.
            if (audioService != null) {
                if (seekBar != null) {
                    // Each tick reads the position. -1 shows "0:00" and passes -1 to the seek bar
                    // as well. The loop reposts every 1000 ms only while playing, so it ends on
                    // pause or stop.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    // Without a seek bar the loop reposts on the time view, whose callbacks onStop
                    // and refreshPlaybackUi remove.
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    // Clears the finished lookup, as startTrackInfo does.
    void enableReloadTrackInfo() {
        trackInfoTask = null;
        updatingItem = null;
    }

    // New texts start at the top of the dialog.
    void updateAudioUI() {
        trackInfoScrollY = 0;
    }

    // Drops the dialog built for the last track, so that showDialog builds it anew.
    void setTrackControlsEnabled() {
        removeDialog(DIALOG_TRACK_INFO);
    }
}
