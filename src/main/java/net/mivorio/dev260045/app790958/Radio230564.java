/*
 * Shows one radio playlist as a scrolling list with play, pause, stop, previous and next controls,
 * and drives playback through a bound AudioService by sending it action intents. The playlist is
 * either built straight from resource arrays in onCreate or, when it is expandable, obtained from
 * a playlist manager service that loads, expands and saves a JSON file and reports back through
 * local broadcasts. onStart binds the player and registers three local receivers, and onStop
 * undoes both, so service calls and UI updates assume that window. Per-row context menus set
 * sounds, share, show a track-info dialog or manage cached downloads, and pendingPermRequest with
 * pendingPermType carries a sound request across permission dialogs and the system settings
 * screen.
 */
package net.mivorio.dev260045.app790958;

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
 * Implements the button click listener and both PlaylistAdapter callbacks itself, so the adapter
 * created in refreshList passes row taps to onItemClick and row long-presses to onItemContextMenu
 * on this activity, and the control buttons found in onCreate route to onClick.
 */
public class Radio230564 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Dialog ids for the managed-dialog calls: showDialog(DIALOG_GETTING_TRACK_INFO) shows a
     * spinner whose onPrepareDialog starts the info fetch, and showTrackInfo later removes it and
     * shows DIALOG_TRACK_INFO, which onPrepareDialog fills from the trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Request codes for the storage permission; the same values pick the RingtoneManager type in
     * setAsSoundWithPermission and onRequestPermissionsResult, so 1 maps to ringtone, 2 to
     * notification sound and 3 to alarm sound.
     */
    private static final int PERM_REQUEST_SET_AS_RINGTONE = 1;
    private static final int PERM_REQUEST_SET_AS_NOTIFICATION = 2;
    private static final int PERM_REQUEST_SET_AS_ALARM = 3;

    /**
     * Request code for the system write-settings screen; onActivityResult matches it and retries
     * the stored sound request.
     */
    private static final int WRITE_SETTINGS_PERM_REQUEST = 50;

    /**
     * Compared in setAsSound with the RingtoneManager type, whose TYPE_RINGTONE value is also 1,
     * so only ringtone requests are refused on devices without a phone radio.
     */
    private static final int SET_AS_RINGTONE = 1;

    /**
     * File name given to every load, expand and save request sent to the playlist manager service,
     * so all three act on the same stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio230564_playlist.json";

    /**
     * Static, so it is shared by every instance of this activity; isParentReachable asks it
     * whether the parent activity can be reached.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    private static boolean isFirstRun = true;

    /**
     * Last swatch color received in onToolbarSwatchReady, painted behind the music controls.
     */
    private int toolbarColor;
    /**
     * Set and cleared by cacheConnection as the cache service binds and unbinds.
     */
    private boolean cacheBound;
    /**
     * Cancelled and dropped in onStop, so its onPostExecute sees the cancellation and returns
     * without redrawing the list of a stopped activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once in onCreateDialog for DIALOG_TRACK_INFO; onPrepareDialog fills its children
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the track-info text, saved and restored across recreation and applied after
     * layout in onPrepareDialog; showTrackInfo resets it to 0 for each newly fetched track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are written by showTrackInfo, saved in onSaveInstanceState and read
     * back in onCreate; onPrepareDialog hides each section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value makes onPrepareDialog start a fetch, and
     * it is saved as a parcelable so a fetch interrupted by recreation starts again in the new
     * instance.
     */
    AudioItem pendingItem;
    /**
     * Background fetch started in onPrepareDialog; cancelling the progress dialog or destroying
     * the activity cancels it with interruption.
     */
    TrackInfoTask infoTask;
    /* Keep track of bad html */
    volatile String lastBadHtml;
    /**
     * True when the resource track types make the playlist expandable, meaning it comes from the
     * manager's saved file instead of being built here; it decides the refresh menu entry, the
     * reload in onRestart and the save in onStop, and is saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshList and onServiceConnected start track 0 if the service is free; onCreate
     * clears it on every creation.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item found in onCreateOptionsMenu; null before the menu is built or when the
     * refresh entry was removed, in which case showRefreshIndicator defers through
     * refreshSpinning.
     */
    private MenuItem refreshItem;
    /**
     * Deferred spinner request: set when a refresh starts before the menu item exists, consumed by
     * onCreateOptionsMenu, and saved across recreation so a rotation during an expansion keeps the
     * spinner.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh entry in the options menu; only expandable playlists set it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; its OK and cancel handlers clear it, and a restored
     * true value makes onCreate load the playlist with an age allowance of 0.
     */
    boolean showingTrackInfo;

    /**
     * Current list contents; replaced by the resource-built playlist in onCreate, by the manager's
     * last playlist after a load or expand broadcast, or by the service's own copy in
     * onServiceConnected when both hold the same playlist.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper pendingLoadTask;

    /**
     * Looked up lazily by the Stopped broadcast handler; onStop drops it so the next lookup finds
     * the view of the current layout.
     */
    private SeekBar seekBar;
    /**
     * Found on first use by setTimeText and kept; progressUpdater and syncPlaybackUi post their
     * one-second updates on it.
     */
    private TextView timeCurrentView;

    /** Player type read from the podcast preferences */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One reused Toast, so rapid shuffle or repeat changes replace the shown text instead of
     * queueing several toasts one after another.
     */
    private Toast toast = null;

    /**
     * Index passed to AppTitles for the share fallback text; -1 until onCreate sets the default
     * index.
     */
    int appIconColor = -1;

    /**
     * Sound request waiting on a dialog, the permission prompt or the settings screen; -1 means
     * none, and each path that ends the request resets both fields.
     */
    private int pendingPermRequest = -1;
    /**
     * Despite the name, this holds the list position of the track, passed along as the second
     * argument of setAsSoundWithPermission and requestWriteSettingsPermission.
     */
    private int pendingPermType = -1;

    // GUI
    private boolean notificationEnabled = false;
    /**
     * Feature switches read by onItemContextMenu and onContextItemSelected; while one is false its
     * entry is left out of the context menu and its action group does nothing.
     */
    private boolean ringtoneEnabled = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    private boolean alarmEnabled = false;
    /**
     * Flipped on each blinker tick so the time view alternates between visible and invisible.
     */
    private boolean marqueeVisible = false;

    /**
     * Each receiver is registered in onStart and unregistered and cleared in onStop; the null
     * checks keep each one registered at most once.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Local broadcast manager used for all three receivers, so these broadcasts stay inside this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Last text given to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether a stop should blank the title.
     */
    private String statusText;

    /**
     * Initial title color until applyToolbarColors replaces it with the theme or swatch text
     * color.
     */
    private int titleTextColor = -536870913;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Tint derived in applyToolbarColors from the toolbar theme and the title color.
     */
    private int tintColor = -536870913;

    /**
     * serviceBound is set by the connection callback; serviceStarting is set before bindService so
     * onStart does not bind a second time while the connection is pending, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceStarting = false;
    /**
     * Player service reference set by playerConnection; every use checks it for null because
     * binding completes asynchronously after onStart.
     */
    private AudioService audioService;
    /**
     * Cache service reference set by cacheConnection; when it is null, download and delete
     * requests go out as startService intents with the same data instead.
     */
    private AudioCacheService audioCacheService;

    /**
     * Display rotation read in onCreate; -1 until then or when no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launch extra AutoPlayTrack; -1 means none, and refreshList or
     * onServiceConnected consume it once.
     */
    private int autoPlayTrack = -1;

    /**
     * Finishes a sound request once storage permission is granted, otherwise asks for it first.
     * The second parameter carries the list position chosen in the context menu, while the request
     * code picks the sound type. Example: request 2 with position 5 and the permission already
     * held calls setAsSound(5, TYPE_NOTIFICATION) and clears the pending fields.
     */
    private void setAsSoundWithPermission(int ringtonePermRequest, int ringtoneType)
    {
        // Stored before any dialog appears so the asynchronous dialog buttons,
        // onRequestPermissionsResult and onActivityResult can all read the request back.
        pendingPermRequest = ringtonePermRequest;
        pendingPermType = ringtoneType;

        // Without the permission it either explains first, when the platform says a rationale
        // should be shown, or requests directly; either way the answer arrives in
        // onRequestPermissionsResult under the same request code.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.

                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {

                            // Both dialog buttons share this listener, so the which argument tells
                            // OK from cancel.
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored field rather than the method parameter;
                                        // the two hold the same value unless another request
                                        // replaced it while the dialog was open.
                                        ActivityCompat.requestPermissions(Radio230564.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequest);
                                        break;
                                    // The negative button drops the request so a later return from
                                    // the settings screen does not retry it.
                                    default:
                                        pendingPermRequest = -1;
                                        pendingPermType = -1;
                                        break;
                                }

                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            // Back or touching outside also drops the request.
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                            }
                        });

            }
            else
            {
                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtonePermRequest);
            }
        }
        else
        {

            // Permission has already been granted
            switch (ringtonePermRequest)
            {
                // Maps the request code to a RingtoneManager type; an unknown code does nothing
                // here but still clears the pending fields below.
                case PERM_REQUEST_SET_AS_RINGTONE:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERM_REQUEST_SET_AS_NOTIFICATION:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERM_REQUEST_SET_AS_ALARM:
                    setAsSound(ringtoneType, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request finished synchronously, so nothing is left pending.
            pendingPermRequest = -1;
            pendingPermType = -1;
        }
    }

    private void startPlaylistLoad(long maxAge)
    {
        // LOAD action for the playlist manager; maxAge is its age allowance in milliseconds, 0
        // from onCreate when track-info state is being restored and 86400000, one day, otherwise.
        // The outcome comes back as a PlaylistManagerReceiver broadcast, not as a return value.
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230564.PlaylistManager.action.LOAD", null, this,
                Radio230564_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // Both buttons get the same click listener, which must inspect which; the cancel listener
        // covers back and outside touches, which fire no button.
        android.support.v7.app.AlertDialog ad = new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        ad.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults)
    {
        // For the three sound codes a grant finishes the stored request with pendingPermType as
        // the list position; an empty grantResults array, which the platform gives when the
        // request is interrupted, leaves it unfinished.
        switch (requestCode)
        {
            case PERM_REQUEST_SET_AS_RINGTONE:
            {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermType, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            }
            case PERM_REQUEST_SET_AS_NOTIFICATION:
            {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            }
            case PERM_REQUEST_SET_AS_ALARM:
            {

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingPermType, RingtoneManager.TYPE_ALARM);
                }
                break;

            }

            // Other codes go to the superclass; the pending fields are still cleared below.
            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
            }
        }
        // Cleared for every code, granted or not, so a denied request is not retried later from
        // onActivityResult.
        pendingPermRequest = -1;
        pendingPermType = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the write-settings screen is handled here; resultCode is ignored because the
        // permission is read again through canWriteSettings.
        switch (requestCode)
        {
            case WRITE_SETTINGS_PERM_REQUEST:
                if (canWriteSettings())
                {
                    // The permission was granted, retry the pending request
                    if (pendingPermRequest != -1 && pendingPermType != -1)
                    {
                        // Restarts from the storage-permission step, so granting write settings
                        // can lead straight into the storage permission prompt before the sound is
                        // set.
                        setAsSoundWithPermission(pendingPermRequest, pendingPermType);
                    }
                }
                else
                {
                    pendingPermRequest = -1;
                    pendingPermType = -1;
                }
                break;
        }
        // Always forwarded to the superclass, including for the handled code.
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void requestWriteSettingsPermission(int ringtonePermRequest, int ringtoneType)
    {
        pendingPermRequest = ringtonePermRequest;
        pendingPermType = ringtoneType;
        // Asks the user to allow changing system settings; OK opens the system screen for this
        // package, and the answer is read in onActivityResult under WRITE_SETTINGS_PERM_REQUEST.
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package scheme with this app's package name makes the
                                // settings screen open on this app's own entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                                startActivityForResult(intent, WRITE_SETTINGS_PERM_REQUEST);
                                break;
                            default:
                                pendingPermRequest = -1;
                                pendingPermType = -1;
                                break;
                        }

                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermRequest = -1;
                        pendingPermType = -1;
                    }
                });
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // onItemContextMenu stores the list position as the item id and the action as the group
        // id, so both come back here.
        final int position = item.getItemId();

        if (position != -1)
        {
            // A disabled feature in groups 1 to 4 breaks out of the switch and still returns true,
            // consuming the selection without any action.
            switch (item.getGroupId())
            {
                case 1:
                    if (ringtoneEnabled)
                    {
                        // Sound groups check write-settings access first and storage permission
                        // second; each missing step records the request and resumes it from its
                        // own callback.
                        if (canWriteSettings())
                        {
                            setAsSoundWithPermission(PERM_REQUEST_SET_AS_RINGTONE, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERM_REQUEST_SET_AS_RINGTONE, position);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAsSoundWithPermission(PERM_REQUEST_SET_AS_NOTIFICATION, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERM_REQUEST_SET_AS_NOTIFICATION, position);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            setAsSoundWithPermission(PERM_REQUEST_SET_AS_ALARM, position);
                        }
                        else
                        {
                            requestWriteSettingsPermission(PERM_REQUEST_SET_AS_ALARM, position);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled)
                    {
                        Intent shareIntent = null;
                        if (playlist != null)
                        {
                            final AudioItem item1 = playlist.getItem(position);
                            if (item1 != null)
                            {
                                // buildNowPlayingText returns text already wrapped in
                                // listening_to, or an empty string, in which case the share falls
                                // back to listening_to with the app title.
                                String nowPlaying = buildNowPlayingText(item1);
                                String shareText = nowPlaying;
                                if (nowPlaying.length() == 0)
                                {
                                    shareText = getString(R.string.listening_to,
                                            AppTitles.getTitle(this, appIconColor));
                                }
                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        // A missing playlist or item leaves this null after its toast, and the
                        // break below still reports the selection as handled.
                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null)
                    {
                        final AudioItem item1 = playlist.getItem(position);
                        if (item1 != null)
                        {
                            item1.type.isLiveStream();
                            // Get the data for the track info box
                            pendingItem = item1;
                            // pendingItem must be set before showDialog, because onPrepareDialog
                            // for this id reads it to start the fetch.
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    break;
                // Builds a play request for AudioService wrapped in a PendingIntent and hands it
                // to the cache service together with the download, marked for autoplay. Live
                // streams and items that are not downloadable are skipped.
                case 11:
                    // Download, then play
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream())
                        {
                            // Separate request codes keep the PendingIntents created here from
                            // matching each other or earlier ones, since PendingIntent matching
                            // ignores extras and would otherwise reuse an old intent.
                            int autoPlayId = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = item1.title;
                            Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", position);
                            // Player type 3 is the value this activity sends on its play requests
                            // and sets on the service.
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null)
                            {
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio230564_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty())
                            {
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);
                            }
                            // Nested PendingIntent that lets the receiver of the play request
                            // reload the same playlist file through the manager.
                            Intent loadIntent = Radio230564_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent autoPlayPi = PendingIntent.getService(this, autoPlayId, autoPlayIntent, 0);
                            if (autoPlayPi == null)
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                                return true;
                            }
                            // Uses the bound cache service when present, otherwise starts it with
                            // the same download and autoplay data as intent extras.
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(item1.uri,
                                        false, true, autoPlayPi);
                            }
                            else
                            {
                                Intent i = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item1.uri);
                                i.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                                i.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", autoPlayPi);
                                startService(i);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    // The download-and-play group reports the selection handled even when nothing
                    // was started.
                    return true;
                case 12:
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null)
                        {
                            // Only downloadable, non-live items are queued; the bound service is
                            // used directly when available, else a DOWNLOAD intent without
                            // autoplay.
                            if (item1.isDownloadable() &&
                                    !item1.type.isLiveStream())
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(item1.uri);
                                }
                                else
                                {
                                    Intent i = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    i.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item1.uri);
                                    i.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                                    startService(i);
                                }
                            }
                        }
                    }
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; without it the selection is
                    // consumed with no effect.
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null)
                        {
                            audioCacheService.cancelDownload(item1.uri);
                        }
                    }
                    return true;
                // Both groups play the chosen row through the same path as a tap on it.
                case 14:
                case 15:
                    playTrack(position);
                    buildEventName();
                    getActivityTitleForAnalytics();
                    return true;
                case 16:
                    if (audioService != null && playlist != null)
                    {
                        // Acts only when the row is the service's current track in this same
                        // playlist; otherwise the selection is consumed with no effect.
                        // Auto-resume is turned off before the pause so the player does not
                        // restart on its own.
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
                                    audioService.getClass());
                            startService(pauseIntent);
                        }
                    }
                    return true;
                case 17:
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                                    audioService.getClass());
                            startService(stopIntent);
                        }
                    }
                    return true;
                // For the service's current track the player position is reset too; in both cases
                // the stored cache value for the row's uri becomes 0, and the list is redrawn when
                // the track was current or the cache service took the new value.
                case 18:
                    // Clear/reset progress
                    if (audioService != null && playlist != null)
                    {
                        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(position);
                        boolean updateList = false;
                        if (isCurrent)
                        {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPosition();
                            if (audioCacheService != null)
                            {
                                audioCacheService.setValue(playlist.getUri(position), 0);
                            }
                            updateList = true;
                        }
                        else
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.setValue(playlist.getUri(position), 0);
                                updateList = true;
                            }
                        }
                        if (updateList)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    return true;
                case 19:
                    // Clear Cache for Offline Playback
                    if (playlist != null)
                    {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteItem(item1.uri);
                            }
                            else
                            {
                                Intent i = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item1.uri);
                                startService(i);
                            }
                        }
                    }
                    return true;
                // Unknown groups go to the superclass.
                default:
                    return super.onContextItemSelected(item);
            }
            // Reached by the break of a disabled sound or share group, or a share with nothing to
            // send.
            return true;
        }
        // Items with id -1 carry no position and go to the superclass.
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0)
        {
            return;
        }
        playTrack(position);
        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio230564_activity_title);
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
        // Parent activity class names come from a string-array resource.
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
        // Delegates to the shared static helper with the key material.
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        // Dispatches on view id; a null view or an unknown id is ignored.
        if (v != null)
        {
            int vId = v.getId();
            if (vId == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this playlist before PLAY so the track index refers to it;
                    // with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int playIdx = playlist != null ? playlist.getCurrentIndex() : 0;
                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", playIdx);
                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    buildEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (vId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            }
            else if (vId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(stopIntent);
                }
            }
            else if (vId == R.id.prev)
            {
                // When the service plays this playlist it moves the track itself; otherwise only
                // the local playlist cursor moves and the list is redrawn to show it, without
                // starting playback.
                if (isPlayingThisPlaylist())
                {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
                            audioService.getClass());
                    startService(prevIntent);
                }
                else
                {
                    if (playlist != null)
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (vId == R.id.next)
            {
                if (isPlayingThisPlaylist())
                {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass());
                    startService(nextIntent);
                }
                else
                {
                    if (playlist != null)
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
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (vId == R.id.indicator_shuffle)
            {
                // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
                Playlist.ShuffleMode mode = currentShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (vId == R.id.indicator_repeat)
            {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS to OFF; no playlist or a null mode counts
                // as OFF, so the first press then gives ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Obtained before onStart registers the receivers with it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio230564_activity_title);

        // Replaces the stub with the radio controls layout; setInflatedId(-1) leaves the inflated
        // root with the id from its own layout.
        ViewStub v = (ViewStub)findViewById(R.id.music_controls);
        if (v != null)
        {
            v.setLayoutResource(R.layout.radio_controls);
            v.setInflatedId(-1);
            if (v.inflate() == null)
            {
                // Failed to inflate view
                v.setVisibility(View.GONE);
            }
        }

        // Buttons are looked up only if not yet found, and all route their clicks to onClick.
        if (playButton == null)
        {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null)
        {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null)
        {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null)
        {
            stopButton.setOnClickListener(this);
        }

        // Use a recycler view
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // Adapter changes do not alter the RecyclerView's own size, which lets it skip
        // re-measuring itself on updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Default icon index, needed by the share fallback text.
        if (appIconColor == -1)
        {
            appIconColor = AppTitles.getDefaultIndex(this);
        }

        // getContent becomes true when the track-info dialog was showing or a fetch was pending,
        // which makes the load below use an age allowance of 0.
        boolean getContent = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            getContent = showingTrackInfo;
            // Keys match those written in onSaveInstanceState; a missing key gives null, false or
            // the given default.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) getContent = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back in the title view.
            if (statusText != null) setTrackTitle(statusText);
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so a recreated activity does not repeat
        // the requested autoplay.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;
        // If the manager is already loading, no second load starts; the running one delivers the
        // playlist through a broadcast.
        if (!Radio230564_PlaylistManager.isLoading(this))
        {
            // Allow reloading for URL playlists
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio230564_track_types, R.array.Radio230564_track_files);
            // Expandable playlists come from the manager: needRefreshAction keeps the refresh
            // item, and the load gets a one-day age allowance unless track-info state is being
            // restored.
            if (playlistExpandable)
            {
                // Load the saved playlist
                needRefreshAction = true;
                startPlaylistLoad((showingTrackInfo || getContent) ? 0L : 86400000L);
            }
            else
            {
                // No need to expand, build it from the resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Built with the same name, source, repeat mode and id as refreshPlaylist uses;
                // shuffle comes from preferences through currentShuffleMode.
                builder.name = "Radio230564/radio_playlist_790958_260045_230564";
                builder = builder.fromResources(this, R.array.Radio230564_track_files,
                        R.array.Radio230564_track_titles,
                        R.array.Radio230564_track_descriptions,
                        R.array.Radio230564_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                // Shows the list right away, since no manager broadcast follows on this path.
                refreshList();
            }
        }
        else
        {
            // On recreation the restored flags stand; only a fresh start recomputes them.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio230564_track_types, R.array.Radio230564_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner when an expansion started earlier is still running.
            if (Radio230564_PlaylistManager.isExpanding(this))
            {
                // Show spinner
                showRefreshIndicator();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // The ad container is filled here and again in onDelayedAdLoad.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Prepare to handle rotations
        WindowManager mgr = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display defaultDisplay = mgr.getDefaultDisplay();
        if (defaultDisplay != null)
        {
            // Rotation is read only when a display is returned; otherwise it stays -1.
            rotation = defaultDisplay.getRotation();
        }

        // -1 makes applyToolbarColors read the text color from the toolbar theme.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        // Managed dialogs are created once per id and reused until removeDialog; onPrepareDialog
        // runs before each show to refresh contents.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView because onPrepareDialog and
                // onSaveInstanceState both look up its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                // Both closing paths clear showingTrackInfo so a later save does
                                // not record the dialog as open.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Indeterminate, since the fetch reports no measurable progress.
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                // Cancel stops the fetch and removes the dialog so the next show builds a fresh
                // one; pendingItem is cleared only when a task exists.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {

                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancel the getinfo task
                        if (infoTask != null)
                        {
                            // cancel(true) also interrupts the running background work.
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            default:
                return super.onCreateDialog(id);
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Shown as an action icon when sharing is enabled, otherwise removed from the menu.
        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            // Make sure the item is an icon
            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning)
            {
                showRefreshIndicator();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // Superclass overload that takes the inflater, the menu and a flag.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position)
    {
        // Context menu
        if (playlist != null)
        {
            // Entries are added only for a valid index; each uses the action as group id and the
            // position as item id, which onContextItemSelected reads back.
            if (playlist.isValidIndex(position))
            {
                final AudioItem item = playlist.getItem(position);
                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    // The track-info entry appears only for a non-null item, whose title becomes
                    // the header.
                    menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }
                // The ringtone entry also needs a phone radio.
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
        }
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        // Interrupts any running info fetch; unbinding happens in onStop, so here only the service
        // reference is dropped.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinkHelper != null)
        {
            blinkHelper.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handled stays false for the shuffle items, so those also reach the superclass.
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.refresh:
                // Saves scroll position and playback state before the refresh replaces the
                // playlist.
                savePlaybackState();
                refreshPlaylist();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.stop:
                // Stop needs a service but is consumed either way.
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            // This screen answers with the no_current_track toast.
            case R.id.goto_current_track:
                // There is no current track, so we don't need to handle this
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they fall through to the superclass.
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String nowPlaying = "";
                // Prefers the service's now-playing text, skipping a title equal to no_track, and
                // a remote current item appends its uri. Example: title Song on a remote item with
                // uri U gives listening_to applied to Song, then a space, then U.
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track)))
                    {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null)
                    {
                        if (item1.isRemote())
                        {
                            if (nowPlaying.length() > 0)
                            {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + item1.uri;
                        }
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // Otherwise describes the playlist's current item, which buildNowPlayingText
                    // already wraps in listening_to.
                    AudioItem item1 = playlist.getCurrentItem();
                    nowPlaying = buildNowPlayingText(item1);
                }
                String shareText = nowPlaying;
                // Empty text falls back to listening_to with the app title.
                if (nowPlaying.length() == 0)
                {
                    shareText = getString(R.string.listening_to, AppTitles.getTitle(this, appIconColor));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);

                handled = true;
                break;
        }

        // Unhandled items go to the superclass, whose result is returned.
        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
            {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        // Runs on every pause so the scroll position and current track are stored whenever the
        // screen is left.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        boolean prepared = super.onPrepareOptionsMenu(menu);

        return prepared;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        // Runs before each show of a managed dialog.
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Fills each section from the trackInfo fields; a missing title shows
                // track_has_no_title, and each other section shows heading, divider and text only
                // when its string is non-empty, hiding all three otherwise.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null)
                    {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                        {
                            titleText.setText(trackInfoTitle);
                        }
                        else
                        {
                            titleText.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    // Add Artist
                    View artistHeadingText = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album and year all test for a non-empty value first.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeadingText != null)
                        {
                            artistHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeadingText != null)
                        {
                            artistHeadingText.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    // Add Album
                    View albumHeadingText = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeadingText != null)
                        {
                            albumHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeadingText != null)
                        {
                            albumHeadingText.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    // Add Year
                    View yearHeadingText = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeadingText != null)
                        {
                            yearHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeadingText != null)
                        {
                            yearHeadingText.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeadingText = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    // Shoutcast and description test for the empty case first, with the same
                    // show-or-hide rule.
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0)
                    {
                        if (shoutcastHeadingText != null)
                        {
                            shoutcastHeadingText.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeadingText != null)
                        {
                            shoutcastHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }

                    View descriptionHeadingText = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0)
                    {
                        if (descriptionHeadingText != null)
                        {
                            descriptionHeadingText.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        if (descriptionHeadingText != null)
                        {
                            descriptionHeadingText.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            // Restores the scroll offset in a posted runnable so it runs after
                            // layout, when the text has been measured and the view can scroll.
                            final ScrollView scroll = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null)
                            {
                                scroll.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // Starts the fetch for pendingItem: live streams use StreamInfoTask2 unless the
                // uri equals lastBadHtml, assets use AssetInfoTask on an asset file descriptor,
                // and other items use StreamInfoTask on the uri. Each callback object gets this
                // activity and the item.
                if (pendingItem != null)
                {
                    // Do the task in the background
                    final AudioItem trackItem = pendingItem;
                    if (trackItem.type.isLiveStream())
                    {
                        // Could be a shoutcast item. First, check to see if we have a new
                        // location to check
                        if (isNewTrackHtml(trackItem.uri))
                        {
                            pendingItem = trackItem;

                            final StreamInfoTask2.ResultListener listener2 = new Radio230564_TrackInfoResultListener(this, trackItem);

                            final StreamInfoTask2 task = new StreamInfoTask2(listener2);
                            infoTask = task;
                            // Runs in the background; infoTask keeps it so cancel and onDestroy
                            // can reach it.
                            task.execute(trackItem.uri);
                        }
                        else
                        {
                            // No new streaming data to get
                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                        }
                    }
                    else
                    {
                        pendingItem = trackItem;

                        final LoadCallback listener2 = new Radio230564_TrackInfoLoadCallback(this, trackItem);

                        if (trackItem.isAsset())
                        {
                            final AssetInfoTask streamInfoTask = new AssetInfoTask(listener2);
                            infoTask = streamInfoTask;
                            AssetFileDescriptor afd = null;
                            try
                            {
                                // Asset paths are relative to the playlist folder when one is set;
                                // example: folder radio and uri a.mp3 give radio/a.mp3.
                                String assetFileRef = trackItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if (folder != null && !"".equals(folder))
                                {
                                    assetFileRef = folder + "/" + assetFileRef;
                                }
                                afd = getAssets().openFd(assetFileRef);
                                streamInfoTask.execute(afd);
                            }
                            catch (IOException e)
                            {
                                // A missing asset clears the fetch state and shows the info dialog
                                // with empty stream data through the handler.
                                e.printStackTrace();
                                infoTask = null;
                                pendingItem = null;
                                if (handler != null)
                                {
                                    handler.post(new Runnable()
                                    {
                                        public void run()
                                        {
                                            showTrackInfo(trackItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            final StreamInfoTask streamInfoTask = new StreamInfoTask(listener2);
                            infoTask = streamInfoTask;
                            streamInfoTask.execute(trackItem.uri);
                        }
                    }
                }
                else
                {
                    // We probably don't have the dialog. Just report unable to get info
                    if (handler != null)
                    {
                        // With nothing pending, as when a progress dialog is shown again without
                        // an item, it removes the dialog and reports the failure.
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                Radio230564.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                String message = getString(R.string.unable_to_get_track_info);
                                Toast.makeText(Radio230564.this, message, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable playlists react: an EXPANDED status starts another expansion, SAVED
        // reloads with a one-day age allowance, and other statuses do nothing.
        if (playlistExpandable)
        {
            AdHelper.reset();
            PlaylistStatus status = Radio230564_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                refreshPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                // Playlist is saved, reload it
                startPlaylistLoad(86400000L);
            }
        }
    }

    /**
     * Restoration happens in onCreate; this only calls the superclass.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        // Records that a configuration change is retaining state; onPause clears it.
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // pendingItem is saved only when a fetch is pending, so onCreate reads null otherwise.
        if (pendingItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog shows; otherwise the
        // key is not written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null)
            {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Player type from the podcast preferences, read again on each start.
        streamMode = PodcastPreferences.getPlayerType(this);
        // Binds to AudioService with a START action; serviceStarting blocks a second bind until
        // onStop resets it.
        if (!serviceBound && !serviceStarting)
        {
            serviceStarting = true;
            Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, this,
                    AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if it is not already running.
            bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when absent; onStop unregisters and nulls
        // it, so a start after a stop registers it again.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter(AudioServiceReceiver.ACTION_STATE_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_POSITION_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_TRACK_CHANGED);
            filter.addAction(AudioServiceReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter(SetRingtoneReceiver.ACTION_RINGTONE_SET);
            filter.addAction(SetRingtoneReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter(PlaylistManagerReceiver.ACTION_PLAYLIST_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_SAVED);
            filter.addAction(PlaylistManagerReceiver.ACTION_PLAYLIST_EXPANDED);
            filter.addAction(PlaylistManagerReceiver.ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Updates the controls with any service reference still held; onServiceConnected repeats
        // the sync once binding completes.
        syncPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // Saves the expandable playlist unless the manager is busy with another request.
        if (playlistExpandable && !Radio230564_PlaylistManager.isBusy(this))
        {
            savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding while only starting also withdraws the pending bind.
        if (serviceBound || serviceStarting)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceStarting = false;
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

        // Stops the one-second progress updates whichever view they were posted on.
        if (timeCurrentView != null)
        {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null)
        {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Dropped so they are looked up again; a null trackTitleView also makes syncPlaybackUi
        // fetch the title from the service.
        trackTitleView = null;
        seekBar = null;
        // Clears the spinner; refreshSpinning goes false too.
        hideRefreshIndicator();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor)
    {
        // -1 means no swatch, so the controls keep their background, but the text colors are still
        // applied.
        if (swatchColor != -1)
        {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(textColor);
    }

    /**
     * Overrides with an empty body, so no superclass work runs when the user leaves the screen.
     */
    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Refresh the playlist file in the background.
     */
    private void refreshPlaylist()
    {
        // Sends an EXPAND request carrying the resource array ids and the file name, with saving
        // after expansion; the manager answers with ACTION_PLAYLIST_EXPANDED, and the spinner
        // stays until then or an expansion error.
        final Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230564.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio230564_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio230564/radio_playlist_790958_260045_230564";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // A playlist with the same identity fields as the one built in onCreate is placed in the
        // manager's static slot before the request is sent.
        Playlist currPlaylist = builder.build();
        Radio230564_PlaylistManager.setLastPlaylist(currPlaylist);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio230564_track_files);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio230564_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio230564_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio230564_track_types);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshIndicator();
    }

    /**
     * Refresh the list of files to match the playlist. The playlist doesn't have to change.
     */
    private void refreshList()
    {
        // Creates the adapter on first use and otherwise swaps its playlist, then scrolls to the
        // saved listIndex. With both playlist and service present it also handles autoplay.
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio230564));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null)
        {
            // A requested track plays when the service is stopped, or paused on another playlist.
            // Example: autoPlayTrack 2 with the service paused on this playlist or playing does
            // not play, and the request is consumed in every case.
            if (autoPlayTrack >= 0)
            {
                // Force playback
                boolean forcePlay = false;
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    forcePlay = true;
                }
                else if (audioService.isPaused())
                {
                    // Only force play if not current
                    if (!isCurrent)
                    {
                        forcePlay = true;
                    }
                }
                if (forcePlay)
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else
            {
                // Without a pending autoplay it returns here, skipping the flag reset below.
                if (!autoPlayPending)
                {
                    return;
                }
                boolean doPlay = false;
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped())
                {
                    doPlay = true;
                }
                else if (audioService.isPaused())
                {
                    // Only play if not current
                    if (!isCurrent)
                    {
                        doPlay = true;
                    }
                }
                // Same rule as above, but always for track 0.
                if (doPlay)
                {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences()
    {
        // Named preferences holding REPEAT_MODE and PLAYLIST_MODE, separate from the
        // activity-private preferences used for listIndex.
        return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", Context.MODE_PRIVATE);
    }

    private void setAsSound(int audioPosition, int ringtoneType)
    {
        // Requires mounted external storage, a playlist, a valid index and a non-live item, and a
        // ringtone also needs a phone radio; each failure shows a toast, naming the sound type
        // through soundTypeName where relevant.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                // Get the audio item
                AudioItem item = null;
                if (playlist.isValidIndex(audioPosition))
                {
                    item = playlist.getItem(audioPosition);
                }
                if (item != null)
                {
                    // A live stream cannot become a sound; the toast names the requested type.
                    if (item.type.isLiveStream())
                    {
                        String text = getString(R.string.unable_to_set_live_stream, soundTypeName(ringtoneType));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ringtones need a phone radio
                    if (!hasPhoneRadio())
                    {
                        // Only the ringtone type is refused without a radio; notification and
                        // alarm sounds proceed.
                        if (ringtoneType == SET_AS_RINGTONE)
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                            return;
                        }
                    }

                    // Build intent and send it to the service
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    // The item, playlist folder and type go to SetRingtoneService; its outcome
                    // arrives as a SetRingtoneReceiver broadcast.
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            // Unmounted storage ends the request with a toast naming the type.
            String text = getString(R.string.unable_to_set_no_external_storage, soundTypeName(ringtoneType));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Set the time text.
     */
    private void setTimeText(String time)
    {
        // Looks the view up on first use and keeps it; nothing happens if the layout has no time
        // view.
        if (timeCurrentView == null)
        {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null)
        {
            timeCurrentView.setText(time);
        }
    }

    /**
     * May be called off the UI thread by fetch callbacks, so the dialog work is posted to the
     * handler, while the fetch state is cleared at once. Example: item title Radio with song title
     * Song gives Radio, two line separators, then Song, with status, listener, peak, maximum and
     * bitrate lines in the shoutcast section.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        infoTask = null;
        pendingItem = null;
        if (handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    Radio230564.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                    String currentTitle = "";
                    String currentInfo = "";
                    // Null or empty info shows only the item title and description; the empty
                    // shoutcast text hides its section.
                    if (info == null || info == ShoutcastInfo.empty())
                    {
                        // We have parsing error, or didn't get any info
                        currentTitle = item.title;
                        currentInfo = "";
                    }
                    else
                    {
                        // We have the info
                        String nl = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0)
                        {
                            currentTitle = item.title + nl + nl + info.getSongTitle();
                        }
                        else
                        {
                            currentTitle = item.title;
                        }
                        // A nonzero status reads as online, zero as offline.
                        currentInfo = getString(info.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl;
                        currentInfo = currentInfo + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + nl;
                        currentInfo = currentInfo + getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + nl;
                        currentInfo = currentInfo + getString(R.string.metadata_max_listeners,
                                info.maxListeners) + nl;
                        currentInfo = currentInfo + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Album, artist and year are blanked so onPrepareDialog hides those sections
                    // for these items.
                    trackInfoTitle = currentTitle;
                    trackInfoAlbum = "";
                    trackInfoArtist = "";
                    trackInfoYear = "";
                    trackInfoShoutcast = currentInfo;
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // DIALOG_TRACK_INFO's onPrepareDialog reads the fields just set.
                    showDialog(DIALOG_TRACK_INFO);

                    isNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Example: title "T", artist "A", album "B" gives "T (A, B)"; with only a year Y it gives "T
     * (Y)". Remote items add a space and their uri. An item without a title falls back to its uri.
     * A non-empty result is formatted through the listening_to string; an empty one stays "".
     */
    private String buildNowPlayingText(AudioItem item)
    {
        // Starts empty and stays empty for a null item or an item with neither title nor uri.
        // Example: title T with only album B and year Y gives T (B, Y).
        String nowPlaying = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    // Append the metadata in brackets
                    String newTitle = title + " (";
                    // Artist leads, then album, then year, each later part after a comma and a
                    // space.
                    if (hasArtist)
                    {
                        newTitle = newTitle + artist;
                        if (hasAlbum)
                        {
                            newTitle = newTitle + ", " + album;
                        }
                        if (hasYear)
                        {
                            newTitle = newTitle + ", " + year;
                        }
                    }
                    else if (hasAlbum)
                    {
                        newTitle = newTitle + album;
                        if (hasYear)
                        {
                            newTitle = newTitle + ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        newTitle = newTitle + year;
                    }
                    title = newTitle + ")";
                }
                // Remote items append a space and their uri after the title.
                if (item.isRemote())
                {
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    nowPlaying = title;
                }
            }
            else
            {
                // No title, use the location
                if (item.uri != null && item.uri.length() > 0)
                {
                    nowPlaying = item.uri;
                }
            }
        }
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    private boolean isNewTrackHtml(String trackUrl)
    {
        // A null uri counts as not new, so such live streams show empty stream info without a
        // fetch.
        return (trackUrl != null && !trackUrl.equals(lastBadHtml));
    }

    private boolean isCachedFile(String fileName)
    {
        // False without the bound cache service or a file name; otherwise checks that a file
        // exists at the service's path for that name.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
                new File(audioCacheService.getPath(fileName)).exists();
    }

    /**
     * Hand the newly loaded playlist to the service, keeping the service's current track.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        // Does nothing without the service or a new playlist; a service with no playlist takes the
        // new one directly.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();
                // When the service playlist equals this.playlist no index carry-over is done; a
                // different playlist identity returns before anything is handed over.
                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }
                    // Keeps the service's index while its item still matches the service's current
                    // item; otherwise searches the new list for that item and then for its uri,
                    // ending at -1 when neither is found.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null)
                        {
                            // Search for the same track in the new list
                            index = newPlaylist.indexOf(serviceItem);
                            if (index == -1)
                            {
                                index = newPlaylist.indexOf(serviceItem.uri);
                            }
                        }
                        else
                        {
                            index = -1;
                        }
                    }
                    // An invalid index leaves the new playlist's own current index in place.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the rows show the right state.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // First fully visible row; NO_POSITION, as with an empty list, is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        // Stores the state name and current index; commit writes synchronously
                        // before returning.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void updatePlayControls(boolean playing)
    {
        // A playing service shows the pause button only when it plays this playlist; otherwise the
        // play button shows.
        boolean isPlaying = (playing && isPlayingThisPlaylist());
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isPlayingThisPlaylist()
    {
        // True whenever the service holds this same playlist, whatever its playback state.
        return (audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private boolean canWriteSettings()
    {
        // Write-settings access needs an explicit grant only from API 23 on; older versions report
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneRadio()
    {
        // Without a telephony service we assume a phone radio
        TelephonyManager telephony = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        // Without a telephony service the device is treated as having a radio; only
        // PHONE_TYPE_NONE counts as none.
        if (telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        }
        return false;
    }

    private void showRefreshIndicator()
    {
        // With the menu item present the progress layout replaces its icon; otherwise
        // refreshSpinning makes onCreateOptionsMenu start it later.
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
        {
            // Start it once the menu item exists
            refreshSpinning = true;
        }
    }

    private void hideRefreshIndicator()
    {
        if (refreshItem != null)
        {
            // A null action view restores the item's normal icon.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Synchronize the GUI with player state.
     */
    private void syncPlaybackUi()
    {
        // Update the GUI to show what is playing
        if (audioService != null && isPlayingThisPlaylist())
        {
            // Update minutes and seconds
            int position;
            // Runs only when the service plays this playlist. It shows the position, 0:00 when
            // unknown or when no track is loaded, restarts the one-second updates while playing,
            // and updates the play and pause buttons.
            if (audioService.hasTrack())
            {
                // trackTitleView is null right after playTrack or onStop, which is when the title
                // is fetched from the service again.
                if (trackTitleView == null)
                {
                    // Most likely not created yet
                    setTrackTitle(audioService.getNowPlayingText());
                }
                position = audioService.getPosition();
                if (position != -1)
                {
                    String positionString = TimeFormatter.format(position);
                    setTimeText(positionString);
                }
                else
                {
                    setTimeText("0:00");
                }
                // Removes the updater from both views before posting, so only one update chain
                // runs at a time.
                if (audioService.isPlaying() && timeCurrentView != null)
                {
                    if (seekBar != null)
                    {
                        seekBar.removeCallbacks(progressUpdater);
                    }
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else
            {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    private void playTrack(int trackIndex)
    {
        // Moves the playlist cursor first, then reads the item from the adapter; a missing adapter
        // or item, or no service, leaves only the cursor moved.
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        final AudioItem trackItem = adapter != null ?
                (AudioItem)adapter.getItem(trackIndex) : null;
        if (trackItem != null)
        {
            if (audioService != null)
            {
                // The service gets this playlist and the index, with auto-resume off.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                // We send the track index
                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", trackIndex);
                startService(playIntent);
                // When we send track, we invalidate track title
                trackTitleView = null;
                // If the service is not bound, binding with the play intent lets
                // onServiceConnected sync the UI later; otherwise the UI syncs now.
                if (!serviceBound)
                {
                    // Bind the service, it will start fresh
                    serviceStarting = true;
                    bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
                }
                else
                {
                    syncPlaybackUi();
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Applies to the service, this playlist and the stored REPEAT_MODE; a null message, as
        // from the options menu, shows no toast.
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        showToast(message);
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Changes both this playlist and the service's playlist object, then stores PLAYLIST_MODE,
        // which currentShuffleMode reads first.
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        showToast(message);
    }

    private void showToast(String text)
    {
        // Ignores null or empty text; the toast is created once and reused.
        if (text != null && text.length() > 0)
        {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    private Playlist.ShuffleMode currentShuffleMode()
    {
        SharedPreferences prefs = getAudioPreferences();
        // A stored name wins; without one it falls back to this playlist's mode, then the
        // service's, then SEQUENTIAL.
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null)
        {
            if (playlist != null)
            {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                mode = audioService.getShuffleMode();
            }
            else
            {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void setTrackTitle(String title)
    {
        // Recorded even when no title view exists, so onSaveInstanceState still keeps it.
        statusText = title;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(title);
        }
    }

    private String soundTypeName(int type)
    {
        int resId = 0;
        // Only the three RingtoneManager types have names; any other value throws
        // IllegalArgumentException.
        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void applyToolbarColors(int textColor)
    {
        // -1 reads the text color from the toolbar theme attribute when one is defined, keeping
        // the previous color otherwise; any other value is used directly.
        if (textColor == -1)
        {
            // Look for the defined toolbar theme, and use the text color
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0)
            {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            titleTextColor = textColor;
        }

        // Set the tintColor, this is used in places where a tint needs to be displayed.
        tintColor = titleTextColor;
        // The tint starts from the title color and is adjusted by the toolbar theme when one is
        // defined.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), titleTextColor);
        }

        ImageView view = (ImageView)findViewById(R.id.play);
        if (view != null)
        {
            // SRC_IN recolors the icon's opaque pixels with the title color, keeping its shape.
            view.setColorFilter(titleTextColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView)findViewById(R.id.pause);
        if (view != null)
        {
            view.setColorFilter(titleTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView)findViewById(R.id.track_title);
        if (textView != null) textView.setTextColor(titleTextColor);
        textView = (TextView)findViewById(R.id.time_current);
        if (textView != null) textView.setTextColor(titleTextColor);
        view = (ImageView)findViewById(R.id.stop);
        if (view != null)
        {
            view.setColorFilter(titleTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Uses audio_main, the layout that supplies the music_controls stub, the recycler and the ad
     * container looked up in onCreate.
     */
    @Override
    protected void setContentView()
    {
        // Setup the GUI
        setContentView(R.layout.audio_main);
    }

    private static String buildEventName()
    {
        // Gives radio_event: the lower-cased word followed by the suffix.
        return "Radio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {

        }
    }

    /**
     * Inner class, so it reads and updates the activity's views and service reference directly;
     * registered in onStart.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Action names of the player broadcasts; onStart registers all five.
         */
        public static final String ACTION_STATE_CHANGED = "net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED";
        public static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED";
        public static final String ACTION_POSITION_CHANGED = "net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED";
        public static final String ACTION_TRACK_CHANGED = "net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED";
        public static final String ACTION_ERROR = "net.mivorio.dev260045.app790958.broadcast.ERROR";

        /**
         * Extra keys read from those broadcasts; the player type key is the same one this activity
         * puts in its own play requests.
         */
        public static final String EXTRA_STATE = "net.mivorio.dev260045.app790958.extra.STATE";
        public static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app790958.extra.PLAYER_TYPE";
        public static final String EXTRA_NOW_PLAYING_TEXT = "net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT";
        public static final String EXTRA_SEEK_POSITION = "net.mivorio.dev260045.app790958.extra.SEEK_POSITION";
        public static final String EXTRA_ERROR_MESSAGE = "net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Broadcasts are ignored unless the service plays this playlist.
            String action = intent.getAction();

            /* Handle a broadcast from the player (the service) */
            if (!isPlayingThisPlaylist()) return;

            if (ACTION_STATE_CHANGED.equals(action))
            {
                /* Update UI based on the service state */
                String stateName = intent.getStringExtra(EXTRA_STATE);
                // Each state maps to button, blinker and time updates; afterwards the list is
                // redrawn so row states follow.
                intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                    case Paused:
                        /* Show "Play" button */
                        updatePlayControls(false);
                        // Paused blinks the time view.
                        if (blinkHelper != null) blinkHelper.start();
                        break;
                    case Preparing:
                        if (audioService != null)
                        {
                            // Preparing shows the new title and the pause button, stops blinking
                            // and resets the progress to 0:00.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        /* Show "Pause" button */
                        updatePlayControls(true);
                        /* Set solid time view if available */
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        /* Set the progress to 0:00 */
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Playing goes through syncPlaybackUi, which restarts the updates, and
                    // replaces blinking with a solid time view.
                    case Playing:
                        /* Show "Pause" button */
                        syncPlaybackUi();
                        updatePlayControls(true);
                        /* Set solid time view if available */
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:
                        /* Set the progress to 0:00 */
                        if (seekBar == null)
                        {
                            // Looked up here because onStop drops it.
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        /* Show "Play" button */
                        updatePlayControls(false);
                        /* Set solid time view if available */
                        if (blinkHelper != null && timeCurrentView != null)
                        {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title on stop unless it already shows no_track.
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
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
            else if (ACTION_POSITION_CHANGED.equals(action))
            {
                /* Track playback positions like a progress bar */
                if (seekBar != null)
                {
                    // Shown on the seek bar when present and always as text.
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    String positionString = TimeFormatter.format(seekPosition);
                    seekBar.setProgress(seekPosition);
                    setTimeText(positionString);
                }
                else
                {
                    int seekPosition = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);
                    String positionString = TimeFormatter.format(seekPosition);
                    setTimeText(positionString);
                }
            }
            else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action))
            {
                /* Show the location/title, even with streams. */
                String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);
                // Empty text becomes no_track. Example: with the service stopped and statusText
                // Song, any non-empty text is replaced by an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        // Reset the onscreen title
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if (!ACTION_TRACK_CHANGED.equals(action) && ACTION_ERROR.equals(action))
            {
                /* Show error message */
                String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                // Error text replaces the title; track-changed broadcasts reach no branch and do
                // nothing.
                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public static final String ACTION_RINGTONE_SET = "net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET";
        public static final String ACTION_ERROR = "net.mivorio.dev260045.app790958.SetRingtoneService.ERROR";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!ACTION_RINGTONE_SET.equals(action))
            {
                ACTION_ERROR.equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Outcome broadcasts from the playlist manager, all registered in onStart.
         */
        public static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app790958.Radio230564.PlaylistManager.broadcast.PLAYLIST_LOADED";
        public static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app790958.Radio230564.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
        public static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app790958.Radio230564.PlaylistManager.broadcast.PLAYLIST_SAVED";
        public static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app790958.Radio230564.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
        public static final String ACTION_ERROR = "net.mivorio.dev260045.app790958.Radio230564.PlaylistManager.broadcast.ERROR";

        public static final String EXTRA_STATUS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS";

        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Loaded: sameSong is decided before the playlist is replaced, against the old one,
            // and is also true when the service holds no playlist.
            if (ACTION_PLAYLIST_LOADED.equals(action))
            {
                boolean sameSong = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                // Repeat is reset to OFF and shuffle taken from preferences on each load.
                Playlist.RepeatMode loadRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadShuffle = currentShuffleMode();
                Playlist loadedPlaylist = Radio230564_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Used stored repeat mode after loading
                    playlist.repeatMode = loadRepeat;
                    // Use stored shuffle mode after loading too
                    playlist.shuffleMode = loadShuffle;

                    // The service gets the new list with its current track carried over, then the
                    // list is redrawn and the playlist saved back through the manager.
                    syncServicePlaylist(playlist);

                    refreshList();

                    savePlaylist();

                    if (sameSong)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // The controls then sync, and a player paused on this playlist starts the
                    // blinker.
                    syncPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        /* Blink if we are paused */
                        if (blinkHelper != null)
                        {
                            blinkHelper.start();
                        }
                    }
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action))
            {
                // Force playlist refresh
                refreshPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action))
            {
                // Expanded: same handover as a load but without a save here, since the expand
                // request already asked the manager to save; the spinner is hidden whether or not
                // a playlist arrived.
                boolean sameSong = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode loadRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode loadShuffle = currentShuffleMode();
                Playlist loadedPlaylist = Radio230564_PlaylistManager.getLastPlaylist();
                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    // Used stored repeat mode after loading
                    playlist.repeatMode = loadRepeat;
                    // Use stored shuffle mode after loading too
                    playlist.shuffleMode = loadShuffle;

                    syncServicePlaylist(playlist);

                    refreshList();

                    if (sameSong)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshIndicator();
            }
            else if (ACTION_PLAYLIST_SAVED.equals(action))
            {
                // Nothing to do
            }
            else if (ACTION_ERROR.equals(action))
            {
                // Only an expansion error needs action, hiding the spinner; save and load errors
                // are left alone, and a missing status does nothing.
                String statusString = intent.getStringExtra(EXTRA_STATUS);
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_EXPANDING:
                            hideRefreshIndicator();
                            break;
                        default:
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                    }
                }
            }
        }
    }

    private ServiceConnection playerConnection = new ServiceConnection()
    {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder holds a reference to the service, read here.
            ServiceBinder binder = (ServiceBinder)service;
            //get service
            audioService = (AudioService)binder.serviceRef.get();
            // serviceStarting stays set until onStop clears it.
            serviceBound = true;

            // Syncs the UI and starts blinking when this playlist is paused.
            syncPlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == AudioService.PlaybackState.Paused)
            {
                /* Blink if we are paused */
                if (blinkHelper != null)
                {
                    blinkHelper.start();
                }
            }

            // An empty service takes this playlist; a service holding the same playlist has its
            // copy adopted here and by the adapter, keeping its index and state; a different
            // playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist unplayed = audioService.getPlaylist();
                if (unplayed == null || unplayed.size() == 0)
                {
                    // Need to copy ours, no tracks yet
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                else
                {
                    // We have tracks in the service
                    boolean sameTracks = playlist.isSamePlaylist(unplayed);
                    if (sameTracks)
                    {
                        // Use the service's copy
                        playlist = unplayed;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(unplayed);
                        }
                    }
                }

                // Play a track?
                if (autoPlayTrack >= 0)
                {
                    // A requested track wins over the generic autoplay of track 0, and both
                    // requests are used up. As in refreshList it plays only when the service is
                    // stopped, or paused on another playlist.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(unplayed)))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    // The generic autoplay starts track 0 without checking the player state.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag changes; the service reference stays until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            //get service
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            // Switches the service to the shared cache file before merging this activity's own
            // cache file into it.
            cacheBound = true;

            audioCacheService.changeCacheFile("audio_cache.dat");
            // Now that it is bound, tell it to load its cache
            audioCacheService.mergeCacheFile("Radio230564_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Any pending load task is dropped with the connection.
            pendingLoadTask = null;
        }
    };

    /**
     * Background pass that brings the cache record of each playlist track in line with the files
     * on disk and the player; host must be set before execute, and the loop stops once cancelled.
     * With the service it also marks the current track; without it, only the flags are repaired.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio230564 host;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            // Sync the cache with the playlist
            boolean updated = false;
            // No playlist or no cache service gives false.
            if (host.playlist != null && host.audioCacheService != null)
            {
                // Storage and download availability are read once per pass.
                boolean cacheAny = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();

                if (host.audioService != null)
                {
                    // Determine if current playlist is the one playing
                    boolean isCurrent = host.playlist.isSamePlaylist(host.audioService.getPlaylist());
                    // Get current track
                    AudioItem currentPlaylistItem = isCurrent ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int len = host.playlist.size();

                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) continue;
                        String fromFile = item.uri;
                        boolean isTrackToCheck = item.isSameAs(currentPlaylistItem);

                        if (host.audioCacheService.isTracked(fromFile))
                        {
                            final CacheItem cacheItem =
                                    host.audioCacheService.getItem(fromFile);

                            // A flagged item keeps its flag only if storage is available and the
                            // file exists.
                            if (cacheItem.cached)
                            {
                                // The user selected this item, ensure the file is good
                                if (!(cacheAny && host.isCachedFile(cacheItem.fileName)))
                                {
                                    // User flagged, remove the flag
                                    host.audioCacheService.setFlag(fromFile, false);
                                    updated = true;
                                }
                            }
                            else
                            {
                                // An unflagged download becomes flagged when its file is present,
                                // otherwise its state goes back to NONE.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Flag downloaded items that are still valid
                                    if (cacheAny && host.isCachedFile(cacheItem.fileName))
                                    {
                                        host.audioCacheService.setFlag(fromFile, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setState(fromFile, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // Queued items start downloading when downloads are allowed and the
                            // item is downloadable and not live.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED)
                            {
                                // Start downloading if enabled
                                if (item.isDownloadable() &&
                                        !item.type.isLiveStream())
                                {
                                    host.audioCacheService.download(item.uri);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                            {
                                // A PLAYING or STREAMING record on any row other than the
                                // service's current track is reset to STOPPED.
                                if (!isCurrent || !isTrackToCheck)
                                {
                                    host.audioCacheService.setState(fromFile, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // Mark the current track with the player state
                        if (isCurrent && isTrackToCheck)
                        {
                            // The current track gets STREAMING, PLAYING or PAUSED from the
                            // service; a stopped player leaves it unchanged.
                            if (host.audioService.isPlaying())
                            {
                                if (host.audioService.isStreaming())
                                {
                                    host.audioCacheService.setState(fromFile, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    host.audioCacheService.setState(fromFile, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            }
                            else if (host.audioService.isPaused())
                            {
                                host.audioCacheService.setState(fromFile, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service only the flag repair runs, since no row can be current.
                    int len = host.playlist.size();

                    for (int i = 0; i < len && !isCancelled(); i++)
                    {
                        AudioItem item = host.playlist.getItem(i);
                        if (item == null) continue;
                        String fromFile = item.uri;

                        if (host.audioCacheService.isTracked(fromFile))
                        {
                            final CacheItem cacheItem =
                                    host.audioCacheService.getItem(fromFile);

                            if (cacheItem.cached)
                            {
                                // The user selected this item, ensure the file is good
                                if (!(cacheAny && host.isCachedFile(cacheItem.fileName)))
                                {
                                    // User flagged, remove the flag
                                    host.audioCacheService.setFlag(fromFile, false);
                                    updated = true;
                                }
                            }
                            else
                            {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // Flag downloaded items that are still valid
                                    if (cacheAny && host.isCachedFile(cacheItem.fileName))
                                    {
                                        host.audioCacheService.setFlag(fromFile, true);
                                    }
                                    else
                                    {
                                        host.audioCacheService.setState(fromFile, CacheItem.CacheState.NONE);
                                    }
                                    updated = true;
                                }
                            }
                        }
                    }
                }
            }
            // Boxed result read by onPostExecute.
            return new Boolean(updated);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object arg0)
        {
            Boolean updated = (Boolean)arg0;
            // A cancelled task leaves the list alone; otherwise a change redraws it.
            if (isCancelled()) return;

            if (updated && host.recyclerView != null)
            {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    private void savePlaylist()
    {
        // The manager reads the playlist from its static slot, so it is set before the SAVE
        // request goes out.
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230564.PlaylistManager.action.SAVE", null, this,
                Radio230564_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio230564_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Updates the seek bar and time text from the service position, showing 0:00 for -1.
            // It reposts itself after 1000 ms only while playing, on the seek bar when present,
            // else on the time view.
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        String positionString = TimeFormatter.format(position);
                        seekBar.setProgress(position);
                        setTimeText(positionString);
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Call again to update the display
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    // Same as above without a seek bar; the repost goes to the time view.
                    int position = audioService.getPosition();
                    if (position != -1)
                    {
                        String positionString = TimeFormatter.format(position);
                        setTimeText(positionString);
                    }
                    else
                    {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying())
                    {
                        // Call again to update the display
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Created during construction on the main thread, so runnables posted to it run on the UI
     * thread.
     */
    private final Handler handler = new Handler();

    /**
     * Each tick shows or hides the time view according to marqueeVisible and then flips it;
     * started on pause and stopped by preparing, playing, stopping and onDestroy.
     */
    private Blinker blinkHelper = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(marqueeVisible ? View.VISIBLE : View.INVISIBLE);
                marqueeVisible = !marqueeVisible;
            }
        }
    });
}
