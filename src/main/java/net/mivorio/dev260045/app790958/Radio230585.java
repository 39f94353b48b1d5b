/*
 * Drives a screen that plays a fixed radio playlist through a bound AudioService and keeps the
 * on-screen controls, the track list and a track-info dialog in step with it. The playlist is
 * either built directly from four resource arrays or, when expandable, loaded and expanded by
 * Radio230585_PlaylistManager, whose results come back as local broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers three local receivers,
 * and onStop undoes both; playback state then arrives through AudioServiceReceiver and a
 * one-second progress updater. Context-menu entries carry the action as their group id and the
 * track index as their item id. Setting a ringtone, notification or alarm sound runs through a
 * write-settings check, a storage permission request and SetRingtoneService, with pendingSoundType
 * and pendingTrackIndex carrying the choice across those asynchronous steps.
 */
package net.mivorio.dev260045.app790958;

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
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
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
 * The Activity for streaming radio "Radio230585".
 */

public class Radio230585
    extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{

    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the "material" parent can be
     * reached from this Activity.
     */
    private static MivorioActivity.ParentChecker parentResolver = new MivorioActivity.ParentChecker();
    /**
     * -1 means no title has been chosen yet; onCreate replaces it with AppTitles.getDefaultIndex,
     * and both share paths use it to name the app when no track text is available.
     */
    int appNameId = -1;
    /**
     * Last text put in the track title by setTrackTitle. It survives recreation under the
     * "StatusText" key and is compared against the no_track string to decide whether a stopped
     * player should blank the title.
     */
    private String statusText;
    /**
     * Background colour last reported by onToolbarSwatchReady and applied to the music_controls
     * layout.
     */
    private int toolbarColor;
    /**
     * Sound choice waiting on a permission step: 1 ringtone, 2 notification, 3 alarm, the same
     * numbers as the context-menu groups, or -1 for none. The same value is used as the storage
     * permission request code.
     */
    private int pendingSoundType = -1;
    /**
     * Playlist index for the pending sound choice, or -1. Both pending fields are set together
     * when a flow starts and reset to -1 together when it finishes or is declined.
     */
    private int pendingTrackIndex = -1;

    /**
     * Builds the share text for an item. For example, title "Song", artist "Band" and year "1999"
     * with no album give "Song (Band, 1999)". A shareable URL is appended after a space. With no
     * title the URL is used alone. The text is wrapped in the listening_to string, and a null item
     * or one with neither title nor URL gives an empty string.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String text = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = ((artist != null) && (artist.length() > 0));
                boolean haveAlbum = ((album != null) && (album.length() > 0));
                boolean haveYear = ((year != null) && (year.length() > 0));
                // Parentheses are added only when at least one of artist, album or year is
                // present, and each later part is joined with a comma and a space; for example
                // album "Live" and year "2001" with no artist give "Song (Live, 2001)", and year
                // alone gives "Song (2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    text = title + " (";
                    if (haveArtist) {
                        text += artist;
                        if (haveAlbum) {
                            text += ", " + album;
                        } 
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveAlbum) {
                        text += album;
                        if (haveYear) {
                            text += ", " + year;
                        }
                    } else if (haveYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Only items for which isRemote() is true get their URL appended after the title
                // text, so "Song (Band)" becomes "Song (Band) " followed by the URL.
                if (item.isRemote()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else {
                // This branch does not consult isRemote(); a URL-only item is shared by its URL
                // whatever its kind.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }
        // An empty result skips the listening_to wrapper, which lets callers test length() == 0
        // and substitute the app title instead.
        return (text.length() > 0) ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Stores the choice in the pending fields first, because the rationale dialog and the
     * permission result both arrive later and read only those fields. With WRITE_EXTERNAL_STORAGE
     * already granted it starts the sound straight away, mapping 1, 2 and 3 to the RingtoneManager
     * ringtone, notification and alarm types.
     */
    private void requestSoundPermission(int type, int trackIndex)
    {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;
        String permission = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, permission)
            != PackageManager.PERMISSION_GRANTED) {
            // If should show request rationale...
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                // Show an explanation for permission.
                DialogInterface.OnClickListener retryAssentOnClickListener
                    = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface di, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    String[] permissions = new String[1];
                                    permissions[0]
                                        = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                                    // The pending type (1, 2 or 3) is the request code, and
                                    // onRequestPermissionsResult switches on it to pick the sound
                                    // type; the track index is not passed but read there from
                                    // pendingTrackIndex.
                                    ActivityCompat.requestPermissions(Radio230585.this,
                                                                      permissions,
                                                                      pendingSoundType
                                                                      );
                                    break;
                                // showChoiceDialog wires this listener to both buttons, so any
                                // button other than OK abandons the pending choice.
                                default:
                                    pendingSoundType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    };
                DialogInterface.OnCancelListener cancelListener
                    = new DialogInterface.OnCancelListener() {
                            // Back or an outside tap cancels the dialog without a button callback,
                            // so the pending choice is cleared here too; otherwise a stale choice
                            // could be picked up by a later result.
                            public void onCancel(DialogInterface di) {
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                            }
                        };
                showChoiceDialog(getString(R.string.file_save_permission_request),
                                 retryAssentOnClickListener, cancelListener);
            } else {
                // No explanation needed; request the permission.
                String[] permissions = new String[1];
                permissions[0] = android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
                // The type doubles as the request code; the pending fields stay set until
                // onRequestPermissionsResult clears them after the answer.
                ActivityCompat.requestPermissions(this, permissions, type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                // Any type other than 1, 2 or 3 starts nothing, but the pending fields below are
                // still cleared.
                case 1: startSetSound(trackIndex, RingtoneManager.TYPE_RINGTONE); break;
                case 2: startSetSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION); break;
                case 3: startSetSound(trackIndex, RingtoneManager.TYPE_ALARM); break;
            }
            pendingSoundType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks Radio230585_PlaylistManager to load the saved playlist file named here; the outcome
     * returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver.
     * Callers pass 86,400,000 ms (one day) normally and 0 when a track-info request has to be
     * restored after recreation.
     */
    private void loadPlaylist(long maxAgeInMilliseconds)
    {
        Intent svcIntent
            = new Intent("net.mivorio.dev260045.app790958.Radio230585.PlaylistManager.action.LOAD", null,
                    this,Radio230585_PlaylistManager.class);
        svcIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230585_playlist.json");
        svcIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(svcIntent);
    }

    /**
     * Shows a message with OK and Cancel that both report to assentOnClickListener, which must
     * tell them apart by the button constant in which; cancelListener covers dismissal without any
     * button.
     */
    private void showChoiceDialog(String title,
                                  DialogInterface.OnClickListener assentOnClickListener,
                                  DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
            .setMessage(title)
            .setPositiveButton(android.R.string.ok, assentOnClickListener)
            .setNegativeButton(android.R.string.cancel, assentOnClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Cached title view. playTrack and onStop set it to null, which makes the next setTrackTitle
     * look it up again and lets updatePlaybackUi refetch the now-playing text.
     */
    private TextView trackTitleView;
    /**
     * True when the track resources describe a playlist that the manager must load or expand
     * rather than one built directly; it decides refresh-menu visibility, saving on stop and
     * reloading on restart.
     */
    private boolean playlistExpandable;
    /**
     * Content view of the track-info dialog, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info dialog, saved on rotation and restored after layout when a
     * description is shown.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfoDialog until the dialog's OK or cancel; saved across rotation so
     * onPrepareDialog refills the recreated dialog.
     */
    boolean showingTrackInfo;
    /**
     * Dialog content, filled by showTrackInfoDialog and saved under the TrackInfo* keys.
     * showTrackInfoDialog sets artist, album and year to empty strings, so their sections are
     * hidden for its results.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose metadata is being fetched. It is set when the progress dialog is requested, saved
     * as "GettingTrackInfo" so a recreated Activity knows a request was in flight, and cleared
     * once the result dialog is posted or the fetch is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Local broadcast receivers, created and registered in onStart and unregistered and set to
     * null in onStop, so each is registered at most once per start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * URL compared by isNewBadHtml; a live stream whose URL equals it opens the dialog with empty
     * metadata instead of fetching. volatile makes a write from one thread visible to reads on
     * another.
     */
    volatile String lastBadHtml;
    /**
     * Running metadata task, kept so onDestroy and the progress dialog's cancel listener can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Request to start track 0 once both the playlist and the service are present;
     * refreshPlaylistView and onServiceConnected consume it.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * Set in onCreate before onStart runs; all receiver registration goes through it, so the
     * broadcasts handled here stay inside the app.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Track list and its layout manager, set up in onCreate; several methods call
     * recyclerView.getAdapter() without a null check, so they rely on onCreate having run.
     */
    protected android.support.v7.widget.RecyclerView recyclerView;
    protected android.support.v7.widget.LinearLayoutManager layoutManager;

    /**
     * Receives the metadata result for item, where info may be null or ShoutcastInfo.empty(). It
     * clears infoTask and pendingItem at once, then posts the UI work to handler so the progress
     * dialog is removed and the result dialog shown on the handler's thread.
     */
    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(
                    new Runnable() {
                        public void run() {
                            removeDialog(Dialog_GettingTrackInfo);
                            // ShoutcastInfo.empty() is compared by identity. Only that shared
                            // instance counts as "no metadata", and an equal-looking object would
                            // still be shown.
                            if ((info != null) && (info != ShoutcastInfo.empty())) {
                                StringBuilder sb = new StringBuilder();
                                String lf = System.getProperty("line.separator");
                                // A song title from the stream is placed under the item title
                                // after a blank line; for example "Jazz FM" and "Blue in Green"
                                // give "Jazz FM", an empty line, then "Blue in Green".
                                if (info.getSongTitle().length() > 0) {
                                    trackTitle = item.title + lf + lf +
                                        info.getSongTitle();
                                } else {
                                    trackTitle = item.title;
                                }
                                // A non-zero status reads as online and zero as offline.
                                sb.append(getString(info.status != 0
                                                    ? R.string.metadata_status_online
                                                    :R.string.metadata_status_offline)
                                          );
                                // Each statistic goes on its own line, separated by the platform
                                // line separator; current and unique listener counts share one
                                // format string.
                                sb
                                    .append(lf)
                                    .append(getString(R.string.metadata_current_listeners,
                                                      info.currentListeners,
                                                      info.uniqueListeners))
                                    .append(lf)
                                    .append(getString(R.string.metadata_peak_listeners,
                                                      info.peakListeners))
                                    .append(lf)
                                    .append(getString(R.string.metadata_max_listeners,
                                                      info.maxListeners))
                                    .append(lf)
                                    .append(getString(R.string.metadata_bitrate,
                                                      info.bitrate))
                                    ;
                                trackShoutcast = sb.toString();
                            } else {
                                trackTitle = item.title;
                                trackShoutcast = "";
                            }

                            // Stream metadata supplies no artist, album or year here, so those
                            // dialog sections stay hidden; the description always comes from the
                            // playlist item itself.
                            trackArtist = "";
                            trackAlbum = "";
                            trackYear = "";
                            trackDescription = item.description;
                            // A fresh result starts the dialog scrolled to the top; only
                            // recreation restores a saved offset.
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            // showDialog creates the dialog once and calls onPrepareDialog on
                            // every show, which reads the fields set above.
                            showDialog(Dialog_TrackInfo);
                            isNewBadHtml(item.uri);
                        }
                    }); 
        }
    }
    
    private MenuItem refreshMenuItem;
    private boolean progressPending;
    private boolean refreshNeeded;

    /**
     * Replaces the refresh action with the refresh_progress layout. If onCreateOptionsMenu has not
     * supplied refreshMenuItem yet, progressPending records the request and the menu starts the
     * animation when it is built.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    /**
     * Restores the refresh icon and drops any deferred start, so a stop that arrives before the
     * menu exists also cancels the pending animation.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        progressPending = false;
    }
    
    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and this
     * Activity's playlist is the one in the service, so playback of another playlist shows play
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        boolean showPausing = isPlaying && isPlaylistActive();
        // Buttons are looked up lazily, because they live in the controls layout inflated from a
        // ViewStub in onCreate.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPausing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPausing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null URL that differs from lastBadHtml; while lastBadHtml is null every
     * non-null URL counts as new. onPrepareDialog uses it to choose between fetching stream
     * metadata and showing an empty result.
     */
    private boolean isNewBadHtml(String url)
    {
        return ((url != null)
                && !url.equals(lastBadHtml));
    }

    /**
     * A single Toast is reused with its text replaced, so quick successive mode toggles update the
     * visible message instead of queueing several toasts. Null and empty messages are ignored.
     */
    private Toast toast = null;
    private void showToast(String message)
    {
        if ((message != null) && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "",
                                       Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1. Whichever of
     * refreshPlaylistView and onServiceConnected first has both a playlist and the service
     * consumes it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Used when Settings.System.canWrite is false. It remembers the choice, then on OK opens the
     * system write-settings screen for this package with request code 50; onActivityResult matches
     * code 50 and, if writing is now allowed, continues with requestSoundPermission using the
     * stored values.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex)
    {
        pendingSoundType = type;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener retryAssentOnClickListener
            = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                    "android.settings.action.MANAGE_WRITE_SETTINGS");
                                // The package: URI opens the settings entry for this app rather
                                // than the general list.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                                startActivityForResult(intent, 50);
                                break;
                            // Cancel, like a dismissal, abandons the pending sound choice.
                            default:
                                pendingSoundType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
        DialogInterface.OnCancelListener cancelListener
            = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface di) {
                        pendingSoundType = -1;
                        pendingTrackIndex = -1;
                    }
                };
        showChoiceDialog(getString(R.string.write_settings_permission_request),
                         retryAssentOnClickListener, cancelListener);
    }

    /**
     * Looks up the time view on first use and silently does nothing if the layout has none.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Found lazily in the Stopped state and set back to null in onStop; the progress code treats
     * null as "no seek bar" and updates only the time text.
     */
    private SeekBar seekBar;
    /**
     * Found lazily by setCurrentTimeText; the blinker and progressUpdater act on it once found.
     */
    private TextView currentTimeView;
    /**
     * A textColor of -1 means derive the colour from the toolbar theme; any other value is used as
     * given. If the theme attribute is missing, the previous this.textColor stays in place.
     * accentColor is then recomputed from the theme's tint for that text colour, and the text
     * colour is applied to the play, pause and stop icons, where SRC_IN keeps each icon's shape,
     * and to the title and time texts.
     */
    private void applyToolbarColor(int textColor)
    {

        int toolbarTheme;
        if (textColor == -1) {
            toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                textColor = ThemeUtils.getTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                this.textColor = textColor;
            }
        } else {
            this.textColor = textColor;
        }
        accentColor = this.textColor;
        toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getTintColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
        }

        ImageView iv = (ImageView) findViewById(R.id.play);
        if (iv != null) {
            iv.setColorFilter(this.textColor,
                              PorterDuff.Mode.SRC_IN);
        }
        iv = (ImageView) findViewById(R.id.pause);
        if (iv != null) {
            iv.setColorFilter(this.textColor,
                              PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.textColor);
        }
        iv = (ImageView) findViewById(R.id.stop);
        if (iv != null) {
            iv.setColorFilter(this.textColor,
                              PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts the {@link SetRingtoneService} to set the selected track as a
     * ringtone, notification or alarm sound.
     * 
     * @param trackIndex The playlist index of the selected track
     * @param type The type of sound to set (ringtone/notification/alarm)
     */
    private void startSetSound(int trackIndex, int type)
    {
        // type is a RingtoneManager constant. The checks run in order: external storage mounted,
        // playlist present, index valid, not a live stream, and telephony for ringtones; each
        // failure shows a long toast and starts nothing.
        String extState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(extState)) {
            if (playlist != null) {
                // An out-of-range index becomes null here so it reaches the
                // could-not-get-selected-item toast instead of failing in getItem.
                AudioItem item = playlist.isValidIndex(trackIndex)
                                    ? playlist.getItem(trackIndex)
                                    : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                       getString(R.string.unable_to_set_live_stream,
                                                 getSoundTypeLabel(type)),
                                       Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    // A ringtone can only be set on a device with telephony
                    if (!hasTelephony() && (type == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this,
                                       R.string.unable_to_set_ringtone_on_wifi,
                                       Toast.LENGTH_LONG)
                            .show();
                        return;
                    }
                    // The service receives the item, the playlist folder and the sound type; its
                    // outcome is broadcast as RINGTONE_SET or ERROR, which SetRingtoneReceiver is
                    // registered for.
                    Intent svcIntent = new Intent(this, SetRingtoneService.class);
                    svcIntent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
                    svcIntent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    svcIntent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(svcIntent);
                } else {
                    Toast.makeText(this,
                                   R.string.error_could_not_get_selected_item,
                                   Toast.LENGTH_LONG)
                        .show();
                }
            } else {
                Toast.makeText(this,
                               R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast.makeText(this,
                           getString(R.string.unable_to_set_no_external_storage,
                                     getSoundTypeLabel(type)),
                           Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * statusText is updated even when no title view exists, so saved state and the no_track
     * comparisons in the Stopped handling still see the latest text.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }
    
    /* ******************************************************************** */
    /**
     * Sends a request to the {@link AudioService} to start playing the track
     * with the specified index in the current {@link Playlist}.
     * 
     * @param trackIndex The index of the desired track in the current Playlist.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            // The local pointer moves even without a service, so the list can show the selection.
            playlist.setCurrentIndex(trackIndex);
        }
        // The item is read from the adapter only to confirm the index is usable; a null item or a
        // missing service ends the method with nothing sent.
        PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (pa != null) ? (AudioItem) pa.getItem(trackIndex) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            // Player type 3 is the value this class passes on every request to the service.
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            // The play action is delivered as a service command carrying the index in TRACK_INDEX.
            final Intent playSong = new Intent(audioService.getPlayAction(), null,
                                               this, audioService.getClass());
            playSong.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX",
                              trackIndex
                              );
            startService(playSong);
            // Clearing the cached view makes updatePlaybackUi fetch the service's now-playing text
            // and set the title again.
            trackTitleView = null;
            // When not yet bound, the same intent is used to bind; onServiceConnected calls
            // updatePlaybackUi itself, so the direct call below is skipped.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playSong, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {

        public SetRingtoneReceiver()
        {
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app790958.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Takes a RingtoneManager type, where TYPE_RINGTONE is 1, TYPE_NOTIFICATION 2 and TYPE_ALARM
     * 4, which is why the alarm case is 4 here while the menu groups and request codes use 3. Any
     * other value throws IllegalArgumentException.
     */
    private String getSoundTypeLabel(int type)
    {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * Switches read by onItemContextMenu and onContextItemSelected: the ringtone, notification and
     * alarm entries are off and sharing is on. showShareAction decides in onCreateOptionsMenu
     * whether share is an always-visible action or removed.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareAction = true;

    /* ******************************************************************** */
    /**
     * Receiver for broadcast status reports from the
     * {@link AudioCacheService}.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        /**
         * Called by the Android framework when the Activity receives one of the
         * audio cache broadcasts.
         * 
         * @param context Context from which we were called.
         * @param intent The intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /* ******************************************************************** */
    /**
     * Receiver for broadcast status reports from the {@link AudioService}.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * Called by the Android framework when the Activity receives one of the
         * audio playback status broadcasts.
         * 
         * @param context Context from which we were called.
         * @param intent The intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this Activity's playlist, so another
            // screen's playback never changes these controls.
            if (!isPlaylistActive()) {
                return;
            }
            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                String stateName
                    = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws for any other
                // value, including a missing extra.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing counts as playing for the buttons, stops any pause blinking with
                    // the time left visible, and resets the bar and time to 0:00.
                    case Preparing:
                    {
                        if (audioService != null) {
                            String text = audioService.getNowPlayingText();
                            setTrackTitle(text);
                        }
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Paused starts the blinker, so the time flashes until a Playing, Preparing or
                    // Stopped state stops it.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // Playing refreshes the title, time and progress updater through
                    // updatePlaybackUi before fixing the buttons.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    // Stopped resets the bar and time, shows play, stops blinking and clears any
                    // title other than the no_track text.
                    case Stopped:
                    {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if ((blinker != null) && (currentTimeView != null)) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if ((statusText != null) &&
                            !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default:
                        break;
                } 
                // Every state change redraws the list, whatever the state, so the rows can reflect
                // the new playback state.
                final RecyclerView.Adapter adapter
                    = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
                // POSITION_CHANGED carries SEEK_POSITION, defaulting to 0. The seek bar moves only
                // if it has already been found; the time text is updated in both branches.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    String text = TimeFormatter.format(position);
                    setCurrentTimeText(text);
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text becomes no_track. A non-empty one is blanked while the
                // service is stopped and the title is not already no_track, which keeps the empty
                // title the Stopped branch leaves.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        AudioService.PlaybackState state = audioService.getState();
                        if ((state == AudioService.PlaybackState.Stopped) &&
                            (statusText != null)
                            && !statusText.equals(getString(R.string.no_track))
                            ) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for a track change
            } else if ("net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; an error without a message leaves the title
                // unchanged.
                String message = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /* ******************************************************************** */
    /**
     * Updates the track pointer and playback state of the given playlist to
     * reflect the audio currently running in the {@link AudioService}, then
     * hands the playlist to the service.
     * 
     * @param target The playlist to synchronize.
     */
    private void syncPlaylistState(Playlist target)
    {
        if ((audioService != null) && (target != null)) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // Update playlist track pointer and state to reflect running audio
                if (!audioPlaylist.isEqualTo(playlist)) {
                    // When the service holds a different playlist, nothing here touches it and the
                    // method returns before handing target over.
                    if (!audioPlaylist.isSamePlaylist(target)) {
                        return;
                    }
                    // The service's own index is kept while it still points at the item being
                    // played; otherwise the item is searched in target, first as an item and then
                    // by its uri. Example: the service's index 2 no longer matches the playing
                    // item, which is found at 5 in target, so target's pointer becomes 5.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if ((trackIndex == -1)
                        || !AudioItem.areSame(audioPlaylist.getItem(trackIndex),
                                              audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = target.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = target.indexOf(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // When both searches give -1, target's pointer is left unchanged.
                    if (target.isValidIndex(trackIndex)) {
                        target.setCurrentIndex(trackIndex);
                    }
                }
                // Set new playlist state to match current playlist
                target.playbackState = audioService.getState();
            }
            // target has just taken the service's playback state, copied even when the playlists
            // were equal, and now replaces the service's playlist with player type 3.
            audioService.setPlaylist(target);
            audioService.playerType = 3;
        }
    }

    /* ******************************************************************** */
    /**
     * Receiver for broadcast status reports from the playlist manager
     * service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {

        /**
         * Called by the Android framework when the Activity receives one of the
         * audio playlist management broadcasts.
         * 
         * @param context Context from which we were called.
         * @param intent The intent that was broadcast.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // playingFromThis is computed against the old playlist before it is replaced; a
            // service with no playlist counts as playing from this one.
            if ("net.mivorio.dev260045.app790958.Radio230585.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean playingFromThis;
                if (audioService == null) {
                    playingFromThis = false;
                } else {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    playingFromThis = (
                            (audioServicePlaylist == null)
                            || audioServicePlaylist.isSamePlaylist(playlist)
                            );
                }
                // Every load resets repeat to OFF and takes the play order from the stored
                // preference.
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlayOrder();
                // The loaded playlist is handed over through the manager's static current
                // playlist, not through the intent; when it is null the current playlist stays.
                Playlist newPlaylist = Radio230585_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    syncPlaylistState(playlist);
                    refreshPlaylistView();
                    // A successful load is written straight back through the manager's save
                    // command.
                    savePlaylist();
                    if (playingFromThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // If the service is paused on this playlist, the time blinks as it does for a
                    // Paused broadcast.
                    if ((audioService != null) && isPlaylistActive()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790958.Radio230585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved playlist to load, the playlist is built from the track resources
                // through the manager.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app790958.Radio230585.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handover as PLAYLIST_LOADED but without a save here, because expandPlaylist
                // already asked the manager to save after expanding. The refresh animation stops
                // whether or not a playlist came back.
                boolean playingFromThis;
                if (audioService == null) {
                    playingFromThis = false;
                } else {
                    Playlist audioServicePlaylist = audioService.getPlaylist();
                    playingFromThis = (
                            (audioServicePlaylist == null)
                            || audioServicePlaylist.isSamePlaylist(playlist)
                            );
                }
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode order = getPlayOrder();
                Playlist newPlaylist = Radio230585_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = order;
                    syncPlaylistState(playlist);
                    refreshPlaylistView();
                    if (playingFromThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app790958.Radio230585.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("net.mivorio.dev260045.app790958.Radio230585.PlaylistManager.broadcast.ERROR".equals(action)) {
                // STATUS must name a PlaylistStatus constant; valueOf throws for other values.
                // Only an expanding error changes this screen, by stopping the refresh animation.
                String status
                    = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus ps = PlaylistStatus.valueOf(status);
                    switch (ps) {
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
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
    
    /**
     * Publishes a playlist built without the track resources, with the same name, id and modes as
     * the one onCreate builds, as the manager's current playlist, then sends the four track
     * resource array ids and the save file name. The result returns as PLAYLIST_EXPANDED or ERROR
     * while the refresh animation runs.
     */
    private void expandPlaylist()
    {
        Intent expandIntent
            = new Intent("net.mivorio.dev260045.app790958.Radio230585.PlaylistManager.action.EXPAND", null,
                    getApplicationContext(),Radio230585_PlaylistManager.class);
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Radio230585/radio_playlist_790958_260045_230585";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlayOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio230585_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio230585_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio230585_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio230585_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio230585_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME",
                "Radio230585_playlist.json");
        // Saving is requested as part of the expansion, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylist.
        expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }


    /**
     * Created while the Activity is constructed, so it posts to the thread that created the
     * Activity; showTrackInfoDialog and onPrepareDialog post their dialog work through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;
    /**
     * Each tick flips the time view's visibility. blinkOn starts false, so the first tick hides
     * the time. The start and stop calls in the paused and playing states keep it blinking only
     * while paused, and onDestroy stops it for good.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn
                                              ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });
    private boolean blinkOn = false;
    
    /* ******************************************************************** */
    /**
     * Updates the playlist view for the current playlist and starts any
     * pending auto-play track.
     */
    private void refreshPlaylistView()
    {
        // Called from onCreate and the playlist broadcasts; before onCreate has set up the list it
        // returns without doing anything.
        if (recyclerView == null) {
            /* No views are ready... just return                              */
            return;
        }
        // The adapter is created once with this Activity as its click and context-menu listener;
        // later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(
                        new PlaylistAdapter(this, this, this,
                                            playlist,
                                            R.layout.audio_list_row_radio230585));
        } else {
            PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
            if (pa != null) {
                pa.setPlaylist(playlist);
            }
        }
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            // Scrolls back to the first fully visible row that savePlaybackState stored, or to row
            // 0 when none was stored.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        // Without a playlist or a bound service the auto-play flags are left as they are, so
        // onServiceConnected can act on them later.
        if ((playlist != null) && (audioService != null)) {
            // An explicit track wins over autoPlayPending. It plays only if the service is
            // stopped, or paused on another playlist, so playback already under way is not
            // restarted; the request is consumed either way.
            if (autoPlayTrack >= 0) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped()
                    || (audioService.isPaused() && !isPlaylist)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE, separate from the Activity's own
     * getPreferences file that holds the list position and player state.
     */
    private SharedPreferences getAudioPrefs()
    {
        return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; without one the current playlist's mode is used, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlayOrder()
    {
        SharedPreferences prefs = getAudioPrefs();
        String mode = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode order = (mode != null) ? Playlist.ShuffleMode.valueOf(mode) : null;
        if (order == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            order = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Updates the local playlist, the service's playlist (which may be the same object) and the
     * stored preference; commit writes synchronously, so a following getPlayOrder reads the new
     * value. A toast appears only for a non-empty message, so menu callers pass null.
     */
    private void setPlayOrder(Playlist.ShuffleMode order, String message)
    {
        if (playlist != null) {
            playlist.shuffleMode = order;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = order;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlayOrder, except the service is told through setRepeatMode and the value
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Stores the list position and, with a playlist, its playback state name and current index in
     * the Activity's own preferences. Nothing is saved before onCreate has created the layout
     * manager.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible, for
            // example with an empty list, and that is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }


    /* ******************************************************************** */
    /**
     * Refreshes the UX (onscreen controls) for the current audio playback
     * status.
     */
    private void updatePlaybackUi()
    {
        boolean isPlaying;

        // Does nothing unless the service is bound and holding this playlist, so another screen's
        // playback leaves these controls untouched.
        if (audioService != null && isPlaylistActive()) {
            isPlaying = audioService.hasTrack();
            if (isPlaying) {
                // The title is only fetched when the view reference has been cleared, by playTrack
                // or onStop; otherwise the now-playing broadcasts keep it current.
                if (trackTitleView == null) {
                    String name = audioService.getNowPlayingText();
                    setTrackTitle(name);
                }
                int trackPoz = audioService.getPosition();
                String tcStr;
                // A position of -1 means none is available and shows as 0:00.
                if (trackPoz != -1) {
                    tcStr = TimeFormatter.format(trackPoz);
                    setCurrentTimeText(tcStr);
                } else {
                    setCurrentTimeText("0:00");
                }
                // Pending updater posts are removed from both views before one new post, so
                // repeated calls do not start a second one-second chain.
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        if (seekBar != null) {
                            seekBar.removeCallbacks(progressUpdater);
                        }
                        currentTimeView.removeCallbacks(progressUpdater);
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
     * Publishes the playlist as the manager's current one before starting the SAVE command,
     * because the intent carries only the file name. The reply is a PLAYLIST_SAVED or ERROR
     * broadcast.
     */
    private void savePlaylist()
    {
        final Intent savePlaylist
            = new Intent("net.mivorio.dev260045.app790958.Radio230585.PlaylistManager.action.SAVE", null,
                    this,Radio230585_PlaylistManager.class);
        savePlaylist.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230585_playlist.json");
        Radio230585_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylist);
    }

    /* ******************************************************************** */
    /**
     * Returns a boolean indicating whether this Activity's playlist is the one
     * in the audio service.
     * 
     * @return <code>true</code> if this playlist is active; else
     *         <code>false</code>.
     */
    private boolean isPlaylistActive()
    {
        return (audioService != null)
                && (playlist != null)
                && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Returns <code>true</code> if the application may modify the system
     * settings; else <code>false</code>.
     * 
     * @return <code>true</code> if the application may modify the system
     *         settings; else <code>false</code>
     */
    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23; below that WRITE_SETTINGS is granted at
        // install time, so true is returned.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
      
    /**
     * Returns <code>true</code> if the device appears to be a phone; else
     * <code>false</code>.
     * 
     * @return <code>true</code> if the device has no telephony manager or a
     *         phone type other than none; else <code>false</code>.
     */
    private boolean hasTelephony()
    {
        TelephonyManager mTelephonyManager
            = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (mTelephonyManager == null)
            || (mTelephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }
    
    /**
     * Connection to the {@link AudioService}.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {

        // Marks the service bound, refreshes the controls and, when the service is paused on this
        // playlist, starts the time blinking.
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlaylistActive()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.start();
                    }
                }
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist plistFromService = audioService.getPlaylist();
                // A service with no playlist or an empty one is given this Activity's playlist. If
                // it already holds the same playlist, this Activity adopts the service's object so
                // both share index and state, and the adapter is pointed at it. A different,
                // non-empty playlist in the service is left alone.
                if ((plistFromService == null) || (plistFromService.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(plistFromService)) {
                    playlist = plistFromService;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    PlaylistAdapter pa = (PlaylistAdapter) recyclerView.getAdapter();
                    if (pa != null) {
                        pa.setPlaylist(plistFromService);
                    }
                }
                // Auto-play is handled here as well as in refreshPlaylistView, because either the
                // playlist or the binding may arrive last. Both paths reset the flags so only one
                // of them plays, and both play the requested track only if the service is stopped,
                // or paused on a different playlist.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped()
                        || (audioService.isPaused() && !playlist.isSamePlaylist(plistFromService))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Unlike the autoPlayTrack branch, track 0 is started here without checking
                    // whether the service is stopped or paused.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared here; audioService keeps its last reference until
        // onDestroy sets it to null.
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /* ******************************************************************** */
    /**
     * Connection to the {@link AudioCacheService}.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {

        // Switches the cache service to audio_cache.dat first and then merges this screen's
        // Radio230585_cache.dat, in that order.
        public void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.changeCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio230585_cache.dat");
        }

        public void onServiceDisconnected(ComponentName name) {
            // Losing the connection also drops playlistQueue.
            cacheBound = false;
            playlistQueue = null;
        }

    };

    /**
     * Returns "radio_event": the lower-cased "Radio" followed by "_event".
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /* ******************************************************************** */
    /**
     * Called by the Android framework when the activity is starting.
     * 
     * @param savedInstanceState Bundle containing any information that was
     *            saved through a previous call to
     *            {@link #onSaveInstanceState(Bundle)}. Otherwise,
     *            <code>null</code>.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
            // Must be set before onStart registers the receivers through it.
            broadcastManager = LocalBroadcastManager.getInstance(this);

        /* -------------------------------------------------------------- */
        /* Set the view                                                   */
        setToolbarTitle(R.string.Radio230585_activity_title);
        // The music_controls stub is filled with radio_controls; setInflatedId(-1), which is
        // View.NO_ID, lets the inflated root keep the id from its own layout.
        final ViewStub orStub
            = (ViewStub) findViewById(R.id.music_controls);
        if (orStub != null) {
            orStub.setLayoutResource(R.layout.radio_controls);
            orStub.setInflatedId(-1);
            if (orStub.inflate() == null) {
                orStub.setVisibility(View.GONE);
            }
        }
        // This Activity is the click listener for play, pause and stop; onClick dispatches by view
        // id.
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
        recyclerView
            = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that changes to the adapter's content do not change
        // the list's own size, which spares extra layout passes.
        recyclerView.setHasFixedSize(true);
        layoutManager
            = new android.support.v7.widget.LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appNameId == -1) {
            appNameId = AppTitles.getDefaultIndex(this);
        }
        boolean hasTrackInfo = false;

        // Restores what onSaveInstanceState wrote. hasTrackInfo records that a metadata request
        // was in flight, so the playlist load below asks for a max age of 0.
        if (savedInstanceState != null) {
            {
                showingTrackInfo
                    = savedInstanceState.getBoolean("ShowingTrackInfo");
                lastBadHtml = savedInstanceState.getString("LastBad7Html");
                pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
                hasTrackInfo = (pendingItem != null);
                trackTitle = savedInstanceState.getString("TrackInfoTitle");
                trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
                trackArtist = savedInstanceState.getString("TrackInfoArtist");
                trackYear = savedInstanceState.getString("TrackInfoYear");
                trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                trackDescription = savedInstanceState.getString("TrackInfoDescription");
                trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                statusText = savedInstanceState.getString("StatusText");
                if (statusText != null) {
                    setTrackTitle(statusText);
                }
                progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
                playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
            }
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreation after rotation does not
        // repeat the auto-play request.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrack
                = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // With the manager idle, an expandable playlist shows the refresh action and is loaded
        // with a max age of 0 ms when track info is pending, else 24 × 60 × 60 × 1000 = 86,400,000
        // ms, one day. A non-expandable playlist is built at once from the four resource arrays
        // and shown.
        if (!Radio230585_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable
                = Playlist.isExpandable(this, R.array.Radio230585_track_types, R.array.Radio230585_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                loadPlaylist(
                        ((showingTrackInfo || hasTrackInfo)
                        ? 0 : 24 * 60 * 60 * 1000)
                        );
            } else {
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Radio230585/radio_playlist_790958_260045_230585";
                expander = expander.fromResources(this,
                                R.array.Radio230585_track_files,
                                R.array.Radio230585_track_titles,
                                R.array.Radio230585_track_descriptions,
                                R.array.Radio230585_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build(); 
                refreshPlaylistView();
            }
        } else {
            // While a load or expansion is already running, its broadcast will deliver the
            // playlist. The flags are recomputed only on a fresh start, because a recreation
            // restored them above.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable
                        = Playlist.isExpandable(this, R.array.Radio230585_track_types, R.array.Radio230585_track_files);
            }

            // An expansion still in progress gets its animation back, deferred through
            // progressPending until the menu exists.
            if (Radio230585_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        /* -------------------------------------------------------------- */
        /* Show the banner ad                                             */
        final LinearLayout layout
            = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 makes applyToolbarColor derive the text colour from the toolbar theme until a
        // swatch colour arrives.
        applyToolbarColor(-1);

    }

    @Override
    public void onDelayedAdLoad()
    {
        // Repeats the banner load into the same layout when the framework signals a delayed ad
        // load.
        super.onDelayedAdLoad();
        /* -------------------------------------------------------------- */
        /* Show the banner ad                                             */
        final LinearLayout layout
            = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /* ******************************************************************** */
    /**
     * Called by the Android framework when the Activity is being destroyed.
     * Cancels any pending track info request.
     */
    @Override
    protected void onDestroy()
    {
        // Cancels any metadata fetch, interrupting it, and drops the pending item so no result
        // dialog follows; the blinker is stopped and the service reference released before the
        // superclass finishes.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When showShareAction is set, share is forced to an always-visible action with the share
        // icon; otherwise it is removed from the menu.
        if (showShareAction) {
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
        // The refresh action exists only when refreshNeeded is set. Keeping the MenuItem lets
        // start and stopRefreshAnimation swap its view, and a start deferred before the menu
        // existed is applied now.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The framework overload receives the inflater and the menu with false as its third
        // argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /* ******************************************************************** */
    /**
     * Called by the Android framework when a menu item is selected.
     * 
     * @param item The MenuItem() that was selected.
     * @return <code>true</code> if the item was handled; else the superclass
     *         will be queried.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            // Refresh stores the list position first, then expands the playlist again from the
            // resources.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Shuffle items change the order without a toast and then also pass the item to the
            // superclass.
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, null);
                result = super.onOptionsItemSelected(item);
                break;
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = super.onOptionsItemSelected(item);
                break;
            // Repeat items act only when there is a playlist; without one the superclass handles
            // them.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    result = super.onOptionsItemSelected(item);
                }
                break;
            // Stop is sent as a service command, and only while the service is bound.
            case R.id.stop:
                if (audioService != null) {
                    startService(
                            new Intent(audioService.getStopAction(),
                                    null, Radio230585.this,
                                    audioService.getClass())
                                    );
                }
                break;
            // This screen always answers with the no_current_track toast.
            case R.id.goto_current_track:
                {
                    Toast.makeText(this,
                                   R.string.no_current_track,
                                   Toast.LENGTH_LONG)
                        .show();
                    break;
                }
            // The share text prefers the service's now-playing text whenever it has a track, even
            // one from another playlist, and appends the URL for a remote item. Otherwise the
            // current playlist item is used through buildNowPlayingText, and otherwise the
            // listening_to text with the app title.
            case R.id.share: {
                    String name = "";
                    if ((audioService != null)
                        && audioService.hasTrack()) {
                        String tmp = audioService.getNowPlayingText();
                        // The no_track placeholder is never shared as a track name.
                        if (tmp != null && tmp.length() > 0
                            && !tmp.equals(getString(R.string.no_track))) {
                            name = getString(R.string.listening_to, tmp);
                        }
                        AudioItem item1 = audioService.getCurrentItem();
                        if ((item1 != null) && item1.isRemote()) {
                            if (name.length() > 0)
                                name += " ";
                            name += item1.uri;
                        }
                    } else if ((playlist != null)
                               && (playlist.getCurrentIndex() != -1)) {
                        name = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    if (name.length() == 0) {
                        name = getString(R.string.listening_to,
                                         AppTitles.getTitle(this, appNameId));
                    }
                    Intent share = new Intent(android.content.Intent.ACTION_SEND);
                    share.setType("text/plain");
                    share.putExtra(Intent.EXTRA_TEXT, name);
                    startActivity(share);
                }
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /* ******************************************************************** */
    /**
     * Handles clicks on the playback controls.
     * 
     * @param v The View representing the control on which the click occurred.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands this playlist to the service and starts its current index, or index 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null,
                                                   Radio230585.this,
                                                   audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX",
                                    (playlist != null)
                                        ? playlist.getCurrentIndex()
                                        : 0);
                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null,
                                                   Radio230585.this,
                                                   audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                                                   Radio230585.this,
                                                   audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go through the service when it holds this playlist. Otherwise only
            // the local pointer moves and the list redraws, without starting playback; with no
            // playlist a toast reports it.
            if (isPlaylistActive()) {
                startService(new Intent(
                                audioService.getPreviousAction(), null,
                                        Radio230585.this, audioService.getClass()
                                        ));
            } else if (playlist != null) {
                playlist.previous();
                /* Show the new track in the playlist list.                   */
                RecyclerView.Adapter adapter
                    = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                    .show();
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                startService(new Intent(
                                audioService.getNextAction(), null,
                                        Radio230585.this, audioService.getClass()
                                        ));
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                /* Show the new track in the playlist list.                   */
                RecyclerView.Adapter adapter
                    = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                               Toast.LENGTH_LONG)
                    .show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // A toggle: SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a
            // toast naming the new mode.
            Playlist.ShuffleMode order = getPlayOrder();
            if (order == Playlist.ShuffleMode.SEQUENTIAL) {
                /* not currently shuffling... turn shuffle ON                 */
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, 
                        getString(R.string.audio_shuffle_is_on));
            } else {
                /* currently shuffling...turn shuffle OFF                     */
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. No playlist or a null mode
            // counts as OFF, so the first tap then sets ONE_TRACK.
            Playlist.RepeatMode repeat = ((playlist != null) && (playlist.repeatMode != null))
                                            ? playlist.repeatMode
                                            : Playlist.RepeatMode.OFF;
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

    @Override
    public final void onItemClick(int trackIndex)
    {
        // Negative indexes, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each entry's group id names the action and its item id carries the track index;
        // onContextItemSelected reads both back. An invalid index gets no header and no entries.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires a device with telephony, matching the check in
            // startSetSound.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the track index; an id of -1 goes to the superclass.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        switch (item.getGroupId()) {
            // Groups 1 to 3 (ringtone, notification, alarm) run the permission chain: the
            // write-settings screen first when needed, then the storage permission, then
            // startSetSound.
            case 1: 
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(1, trackIndex);
                    } else {
                        requestWriteSettingsPermission(1, trackIndex);
                    }
                }
                break;
            case 2: 
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(2, trackIndex);
                    } else {
                        requestWriteSettingsPermission(2, trackIndex);
                    }
                }
                break;
            case 3: 
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestSoundPermission(3, trackIndex);
                    } else {
                        requestWriteSettingsPermission(3, trackIndex);
                    }
                }
                break;
            // Share builds the text for the chosen track, which need not be the one playing.
            case 4: 
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            String name = "";
                            name = buildNowPlayingText(item1);
                            // buildNowPlayingText gives an empty string for an item with
                            // neither title nor URL, and the app name is shared instead.
                            if (name.length() == 0) {
                                name = getString(R.string.listening_to,
                                                 AppTitles.getTitle(this, appNameId));
                            }
                            sendIntent = new Intent(android.content.Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, name);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                           Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                       Toast.LENGTH_LONG)
                            .show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            // Track info only remembers the item and shows the progress dialog; onPrepareDialog
            // starts the actual fetch.
            case 6: 
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        item1.type.isLiveStream();
                        pendingItem = item1;
                        showDialog(Dialog_GettingTrackInfo);
                    }
                }
                break;
            // Groups 14 and 15 both simply play the chosen track.
            case 15: 
            case 14: 
                playTrack(trackIndex);
                break;
            // Download-then-play: the cache service gets a PendingIntent that, when sent, starts
            // AudioService with this track index, the playlist id, the manager's action prefix,
            // the title and another PendingIntent that reloads the saved playlist. Live streams
            // and non-downloadable items are skipped.
            case 11: 
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Two request codes from RequestCodes keep these PendingIntents apart,
                        // because PendingIntents that differ only in extras would otherwise be
                        // matched and reused.
                        final int aiId = RequestCodes.next();
                        final Playlist plist = playlist;
                        final int itemIndex = trackIndex;
                        final String itemTitle = item1.title;
                        final String itemUrl = item1.uri;
                        final Intent svcIntent
                            = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, Radio230585.this,
                                            AudioService.class);
                        svcIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", itemIndex);
                        svcIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                        if (plist != null) {
                            svcIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", plist.id);
                        }
                        svcIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio230585_PlaylistManager.getActionPrefix());
                        if (itemTitle != null && !itemTitle.isEmpty()) {
                            svcIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", itemTitle);
                        }
                        final Intent plistLoadIntent
                            = Radio230585_PlaylistManager.createLoadIntent(
                                this,
                                "Radio230585_playlist.json"
                                        );
                        svcIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(),
                                                         plistLoadIntent, 0));
                        final PendingIntent aInt
                            = PendingIntent.getService(this, aiId, svcIntent, 0);
                                
                        // With the cache service bound the download starts directly; otherwise a
                        // DOWNLOAD command carries the URL, AUTOPLAY true and the PendingIntent.
                        if (aInt != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(itemUrl, false, true, aInt);
                            } else {
                                final Intent cacheSvcIntent
                                    = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD",
                                                 null, getApplicationContext(), 
                                                 AudioCacheService.class);
                                cacheSvcIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", itemUrl);
                                cacheSvcIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                                cacheSvcIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", aInt);
                                startService(cacheSvcIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download without playing, for downloadable items that are not live streams.
            case 12: 
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item1.uri);
                        } else {
                            final Intent svcIntent
                                = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD",
                                             null, getApplicationContext(), 
                                             AudioCacheService.class);
                            svcIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item1.uri);
                            svcIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                            startService(svcIntent);
                        }
                    }
                }
                break;
            // Cancelling a download goes only through a bound cache service; there is no
            // command-intent path for it.
            case 13: 
                if (playlist != null) {
                    if (cacheService != null) {
                        AudioItem item1 = playlist.getItem(trackIndex);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                }
                break;
            // Reset position: when the track is current in the service's copy of this playlist,
            // the player's position is reset too; with a bound cache service the stored value for
            // the track's URI is set to 0, and the list redraws. Nothing happens while the audio
            // service is not bound.
            case 18:
                if (playlist != null) {
                    boolean updated = false;
                    if (audioService != null) {
                        boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                        if (isPlaylist && playlist.isCurrentIndex(trackIndex)) {
                            // The track is currently loaded in the player
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                String fromUri = playlist.getUri(trackIndex);
                                cacheService.setValue(fromUri, 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            String fromUri = playlist.getUri(trackIndex);
                            cacheService.setValue(fromUri, 0);
                            updated = true;
                        }
                    }
                    if (updated) {
                        final RecyclerView.Adapter adapter
                            = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Pause and stop (17) act only when the chosen track is the current one of the
            // playlist the service holds.
            case 16: 
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                            && playlist.isCurrentIndex(trackIndex);
                    if (isPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        final Intent svcIntent
                            = new Intent(audioService.getPauseAction(), null,
                                            Radio230585.this,
                                            audioService.getClass());
                        startService(svcIntent);
                    }
                }
                break;
            case 17: 
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaylist = playlist.isSamePlaylist(audioService.getPlaylist())
                                         && playlist.isCurrentIndex(trackIndex);
                    if (isPlaylist) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        final Intent svcIntent
                            = new Intent(audioService.getStopAction(), null,
                                            Radio230585.this,
                                            audioService.getClass());
                        startService(svcIntent);
                    }
                }
                break;
            // Deletes the cached copy, directly through a bound cache service or with a DELETE
            // command.
            case 19: 
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(trackIndex);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item1.uri);
                        } else {
                            final Intent svcIntent
                                = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE",
                                             null, getApplicationContext(), 
                                             AudioCacheService.class);
                            svcIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item1.uri);
                            startService(svcIntent);
                        }
                    }
                }
                break;
            default: 
                return super.onContextItemSelected(item);
        }
        // Every handled group ends here and returns true; unknown groups returned through the
        // superclass in the default case.
        getEventName();
        getActivityTitleForAnalytics();
        return true;
    }

    /**
     * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog; other ids
     * go to the superclass.
     */
    private final static int Dialog_TrackInfo = 2;
    private final static int Dialog_GettingTrackInfo = 3;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used by requestWriteSettingsPermission. resultCode is not
        // consulted; canWriteSettings is checked again instead, and only a complete pending choice
        // is resumed.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingSoundType != -1) && (pendingTrackIndex != -1)) {
                    requestSoundPermission(pendingSoundType, pendingTrackIndex);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 come from requestSoundPermission and map to the RingtoneManager types, with
        // the index read from pendingTrackIndex. A denial, or an empty result from an interrupted
        // request, starts nothing.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending choice is cleared after every result, including codes handled by the
        // superclass.
        pendingSoundType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Saves the Activity's current instance state and/or any values used by the
     * dialog manager.
     * 
     * @param outState Bundle in which to save the information.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // The keys written here must match the ones read back in onCreate.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise no
        // offset is saved and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null)) {
            View tiSV
                = trackInfoView.findViewById(R.id.scrollview);
            if (tiSV != null) {
                trackInfoScrollY = tiSV.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only expandable playlists are refreshed on return: an EXPANDED status runs expansion
        // again, a SAVED status reloads with a one-day max age of 86,400,000 ms, and other
        // statuses do nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio230585_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Saving the list position here lets refreshPlaylistView scroll back to it after
        // recreation.
        savePlaybackState();
        configChanging = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that this instance is being torn down for a configuration change; onPause resets
        // the flag.
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // The player type preference is read again on every start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // serviceBinding prevents a second bind while the first is pending; onServiceConnected
        // then brings the controls up to date.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            final Intent startServiceIntent
                = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null,
                             Radio230585.this, AudioService.class);
            startServiceIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            bindService(startServiceIntent, audioConnection,
                         Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when onStop has cleared it, so one start
        // never registers it twice.
        if (audioReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(
                  audioReceiver,
                  audioFilter
                );
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(
                  ringtoneReceiver,
                  ringtoneFilter
                );
            }
        }
        if (playlistReceiver == null) {
            IntentFilter playlistFilter
                = new IntentFilter("net.mivorio.dev260045.app790958.Radio230585.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter
                .addAction("net.mivorio.dev260045.app790958.Radio230585.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter
                .addAction("net.mivorio.dev260045.app790958.Radio230585.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter
                .addAction("net.mivorio.dev260045.app790958.Radio230585.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter
                .addAction("net.mivorio.dev260045.app790958.Radio230585.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(
                  playlistReceiver,
                  playlistFilter
                );
            }
        }
        // Refreshes the controls if the service is already bound; a new binding refreshes them
        // again in onServiceConnected.
        updatePlaybackUi();
    }


    /**
     * Called when the Activity is no longer visible. Saves the playlist if
     * needed, unbinds the audio service and unregisters the receivers.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved on stop only for expandable playlists, and only while the manager
        // is neither saving nor expanding.
        if (playlistExpandable
            && !Radio230585_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // A running cache sync is cancelled, which its loops check on every track.
        if ((cacheTask != null)) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The binding is released whether or not the connection has completed. serviceBinding is
        // cleared with it, so onStart can bind again.
        if (serviceBound || serviceBinding) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Ends the one-second updater chain on both views it may be posted on.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Dropping the view references makes the next use look them up again and lets
        // updatePlaybackUi refresh the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor)
    {
        // A background of -1 means no swatch colour, so the controls keep their background; a
        // textColor of -1 is passed on and makes applyToolbarColor use the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /* ******************************************************************** */
    /**
     * Runnable that updates the position display while audio playback is in
     * progress.
     */
    private Runnable progressUpdater = new Runnable()
    {

        // Reads the position, updates the bar and the time text, and reposts itself after 1000 ms
        // only while the service is playing, so pausing or stopping ends the chain. It reposts on
        // the seek bar when one exists, otherwise on the time view; updatePlaybackUi and onStop
        // remove it from both.
        public void run()
        {
            int trackPoz;
            String tcStr;

            if (audioService != null) {
                if (seekBar != null) {
                    trackPoz = audioService.getPosition();
                    if (trackPoz != -1) {
                        seekBar.setProgress(trackPoz);
                        tcStr = TimeFormatter.format(trackPoz);
                        setCurrentTimeText(tcStr);
                    } else {
                        seekBar.setProgress(trackPoz);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                } else {
                    trackPoz = audioService.getPosition();
                    if (trackPoz != -1) {
                        tcStr = TimeFormatter.format(trackPoz);
                        setCurrentTimeText(tcStr);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(this, 1000);
                    }
                }

            }
        }

    };

    /**
     * Colours for the controls, overwritten by applyToolbarColor and onToolbarSwatchReady.
     */
    private int textColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;
    /* ******************************************************************** */
    /* Start overrides of Mivorio framework methods                       * */
    /* ******************************************************************** */

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared checker whether the "material" parent can be reached from this Activity.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /* ******************************************************************** */
    /**
     * Called by the framework to retrieve the title to be displayed in the
     * analytics function for the current Mivorio-based application.
     * 
     * @return The requested title string.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The analytics title is the same string resource as the toolbar title set in onCreate.
        return getString(R.string.Radio230585_activity_title);
    }
    
    /**
     * Returns the type string to be used for analytics recording.
     * 
     * @return A string containing the type string used for analysis.
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /* ******************************************************************** */
    /* End overrides of Mivorio framework methods                         * */
    /* ******************************************************************** */

    private ImageButton playButton;
    /**
     * Control buttons found in onCreate or lazily by updatePlayPauseButtons.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Called to create a dialog to be shown.
     *
     * @param id The ID of the dialog to be created.
     * @return The newly created dialog or <code>null</code>.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            case Dialog_TrackInfo:
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView
                    = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            // OK and cancel both end the showing state, so a later rotation does
                            // not refill the closed dialog.
                            public void onClick(DialogInterface dialogInterface, int i) {
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                    .create();
            case Dialog_GettingTrackInfo: {
                // The progress dialog shows while a metadata task runs; its cancel listener is the
                // way to abort the fetch.
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(
                    new DialogInterface.OnCancelListener() {
                        // Cancelling stops the fetch, drops the pending item and removes the
                        // dialog so it is created fresh next time; with no task running the dialog
                        // just closes.
                        public void onCancel(DialogInterface dialogInterface) {
                            if (infoTask != null) {
                                infoTask.cancel(true);
                                infoTask = null;
                                pendingItem = null;
                                removeDialog(Dialog_GettingTrackInfo);
                            }
                        }
                    });
                return pd;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /* ******************************************************************** */
    /**
     * Called prior to a dialog being shown on the screen, allowing us to set
     * its contents dynamically. After this method is executed, the dialog will
     * be displayed.
     * 
     * @param id The ID of the dialog.
     * @param dialog The dialog to be operated upon.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch(id) {
            case Dialog_TrackInfo:
                // Filling is skipped when the dialog is not meant to be showing or its view is
                // missing.
                if (!showingTrackInfo ||
                    (trackInfoView == null)) {
                    break;
                }
                TextView tv;
                tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // An empty title shows the track_has_no_title text.
                    String text = ((trackTitle != null) && (trackTitle.length() > 0))
                                    ? trackTitle
                                    : getString(R.string.track_has_no_title);
                    tv.setText(text);
                }

                    // Each section (artist, album, year, shoutcast, description) shows its
                    // heading, divider and text only when its field is non-empty, and hides all
                    // three otherwise.
                    View vHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View vLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackArtist != null)
                            && (trackArtist.length() > 0)) {
                        if (vHeading != null)
                            vHeading.setVisibility(View.VISIBLE);
                        if (vLine != null)
                            vLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null)
                            vHeading.setVisibility(View.GONE);
                        if (vLine != null)
                            vLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    vHeading = trackInfoView.findViewById(R.id.album_heading);
                    vLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackAlbum != null)
                            && (trackAlbum.length() > 0))  {
                        if (vHeading != null)
                            vHeading.setVisibility(View.VISIBLE);
                        if (vLine != null)
                            vLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null)
                            vHeading.setVisibility(View.GONE);
                        if (vLine != null)
                            vLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    vHeading = trackInfoView.findViewById(R.id.year_heading);
                    vLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackYear != null)
                            && (trackYear.length() > 0)) {
                        if (vHeading != null)
                            vHeading.setVisibility(View.VISIBLE);
                        if (vLine != null)
                            vLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null)
                            vHeading.setVisibility(View.GONE);
                        if (vLine != null)
                            vLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    vHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    vLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackShoutcast != null)
                            && (trackShoutcast.length() > 0)) {
                        if (vHeading != null)
                            vHeading.setVisibility(View.VISIBLE);
                        if (vLine != null)
                            vLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (vHeading != null)
                            vHeading.setVisibility(View.GONE);
                        if (vLine != null)
                            vLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }

                    vHeading = trackInfoView.findViewById(R.id.description_heading);
                    vLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackDescription != null)
                            && (trackDescription.length() > 0)) {
                        if (vHeading != null)
                            vHeading.setVisibility(View.VISIBLE);
                        if (vLine != null)
                            vLine.setVisibility(View.VISIBLE);
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);
                            // The saved scroll offset is applied after layout by posting to the
                            // scroll view, and only when a description is present.
                            final ScrollView scrollView
                                = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(
                                    new Runnable() {
                                        public void run() {
                                            scrollView.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                            }
                        }
                    } else {
                        if (vHeading != null)
                            vHeading.setVisibility(View.GONE);
                        if (vLine != null)
                            vLine.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                break;
            case Dialog_GettingTrackInfo:
                final AudioItem aItem = pendingItem;
                // With no pending item the progress dialog is removed in a posted runnable rather
                // than during its own preparation.
                if (aItem == null) {
                    if (handler != null) {
                        handler.post(
                            new Runnable() {
                                public void run() {
                                    removeDialog(Dialog_GettingTrackInfo);
                                }
                            });
                    }
                    break;
                }
                // Live streams fetch stream metadata with StreamInfoTask2 unless the URL equals
                // lastBadHtml, in which case the result dialog opens at once with
                // ShoutcastInfo.empty().
                if (aItem.type.isLiveStream()) {
                    if (isNewBadHtml(aItem.uri)) {
                        pendingItem = aItem;
                        StreamInfoTask2.ResultListener metadataListener
                            = new Radio230585_TrackInfoResultListener(this, aItem);
                        StreamInfoTask2 metadataTask = new StreamInfoTask2(metadataListener);
                        infoTask = metadataTask;
                        metadataTask.execute(new String[] { aItem.uri });
                        break;
                    }
                    showTrackInfoDialog(aItem, ShoutcastInfo.empty());
                    break;
                }
                // Other items load tag data: assets through AssetInfoTask with an opened file
                // descriptor, everything else through StreamInfoTask on the URL, each reporting to
                // Radio230585_TrackInfoLoadCallback.
                pendingItem = aItem;
                LoadCallback listener = new Radio230585_TrackInfoLoadCallback(this, aItem);
                if (aItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    infoTask = assetTask;
                    try {
                        String assetPath = aItem.uri;
                        // Asset tracks are stored under the playlist folder when one is set. For
                        // example, folder "Radio230585" and URL "a.mp3" open "Radio230585/a.mp3".
                        // With no playlist loaded yet, no folder is used.
                        String pFolder = (playlist != null) ? playlist.folder : null;
                        if ((pFolder != null) && !"".equals(pFolder)) {
                            assetPath = pFolder + "/" + assetPath;
                        }
                        AssetFileDescriptor afd = getAssets().openFd(assetPath);
                        assetTask.execute(new AssetFileDescriptor[] { afd });
                    } catch (IOException e) {
                        e.printStackTrace();
                        infoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(
                                new Runnable() {
                                    public void run() {
                                        showTrackInfoDialog(aItem, ShoutcastInfo.empty());
                                    }
                                });
                        }
                    }
                } else {
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    infoTask = streamTask;
                    streamTask.execute(new String[] { aItem.uri });
                }
                break;
            default:
                break;
            
        }
    }

    /**
     * Set by audioConnection and cleared in onDestroy; most methods check it for null because
     * binding completes asynchronously.
     */
    private AudioService audioService;
    /**
     * serviceBound is true once the connection arrives; serviceBinding is true from bindService
     * until onStop. onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Set by cacheConnection; methods fall back to cache command intents while it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Playlist shown on this screen; replaced by manager broadcasts, or by the service's object
     * when the service already holds the same playlist.
     */
    private Playlist playlist;
    private CacheHelper playlistQueue;
    private CacheSyncTask cacheTask;
    /**
     * Player type preference, STREAM until onStart reads it.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /* ******************************************************************** */
    /**
     * Background task that brings the cache state of the playlist tracks in
     * line with the cached files and the current playback.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be assigned before execute(); every step below dereferences it.
         */
        Radio230585 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            // Walks this Activity's playlist and reconciles each tracked URL's cache record with
            // the file on disk, returning true when any record changed so onPostExecute can redraw
            // the list.
            boolean changed = false;
            if ((activity.playlist != null)
                && (activity.cacheService != null)) {
                boolean cacheReadable
                    = NetworkState.isStorageAvailable();
                boolean downloadAllowed
                    = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    Playlist currentPlaylist
                        = activity.audioService.getPlaylist();
                    boolean isMusPlaylist
                        = activity.playlist.isSamePlaylist(currentPlaylist);
                    // For another playlist the current item is AudioItem.empty(), so no row here
                    // matches the playing one.
                    AudioItem currentItem
                        = isMusPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    String url;
                    int count = activity.playlist.size();
                    // The loop checks isCancelled() on every track, so onStop's cancel ends it
                    // early.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem aItem = activity.playlist.getItem(i);
                        if (aItem == null)
                            continue;
                        url = aItem.uri;
                        boolean isItem = aItem.isSameAs(currentItem);
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem ci = activity.cacheService.getItem(url);
                            // A record marked cached loses the flag when storage is unavailable or
                            // its file name is empty or missing on disk.
                            if (ci.cached) {
                                String fileName = ci.fileName;
                                boolean fExists
                                    = cacheReadable
                                            && (activity.cacheService != null)
                                            && (fileName != null) && (fileName.length() > 0)
                                            && (new File(activity.cacheService.getPath(fileName))).exists();
                                if (!fExists) {
                                    activity.cacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                // A DOWNLOADED record becomes cached when its file exists and is
                                // reset to NONE otherwise; either way it counts as a change.
                                boolean setIsDownloaded = cacheReadable;
                                if (setIsDownloaded) {
                                    String fileName = ci.fileName;
                                    setIsDownloaded
                                        = (activity.cacheService != null)
                                                && (fileName != null) && (fileName.length() > 0)
                                                && (new File(activity.cacheService.getPath(fileName))).exists();
                                }
                                if (setIsDownloaded) {
                                    activity.cacheService.setFlag(url, true);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState cacheState = ci.state;
                            // Queued items start downloading when downloads are allowed, skipping
                            // live streams and non-downloadable items.
                            if (downloadAllowed && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (aItem.isDownloadable()) {
                                    if (!aItem.type.isLiveStream()) {
                                        activity.cacheService.download(aItem.uri);
                                    }
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING)
                                       || (cacheState == CacheItem.CacheState.STREAMING)) {
                                // If track is not the playing track
                                if (!isMusPlaylist || !isItem) {
                                    // A PLAYING or STREAMING record for any track other than the
                                    // one now playing from this playlist is set to STOPPED.
                                    activity.cacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }
                        // The playing track is then marked STREAMING or PLAYING, or PAUSED when
                        // paused, whether or not it was tracked before.
                        if (isMusPlaylist) {
                            if (isItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; playback states in the
                    // cache are left as they are.
                    int count = activity.playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem aItem = activity.playlist.getItem(i);
                        if (aItem == null)
                            continue;
                        String url = aItem.uri;
                        if (activity.cacheService.isTracked(url)) {
                            CacheItem ci = activity.cacheService.getItem(url);
                            if (ci.cached) {
                                String fileName = ci.fileName;
                                boolean fExists
                                    = cacheReadable
                                            && (activity.cacheService != null)
                                            && (fileName != null) && (fileName.length() > 0)
                                            && (new File(activity.cacheService.getPath(fileName))).exists();
                                if (!fExists) {
                                    activity.cacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean setIsDownloaded = cacheReadable;
                                if (setIsDownloaded) {
                                    String fileName = ci.fileName;
                                    setIsDownloaded
                                        = (activity.cacheService != null)
                                                && (fileName != null) && (fileName.length() > 0)
                                                && (new File(activity.cacheService.getPath(fileName))).exists();
                                }
                                if (setIsDownloaded) {
                                    activity.cacheService.setFlag(url, true);
                                } else {
                                    activity.cacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService si = activity.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Redraws only when the task finished uncancelled, something changed and the list view
            // still exists.
            if (!isCancelled() && result
                && (activity.recyclerView != null)) {
                final RecyclerView.Adapter adapter
                    = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled () {
        }

    }
    
}
