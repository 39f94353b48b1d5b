/*
 * Shows an audio playlist in a list with play, pause and stop controls, and drives playback by
 * sending intents to a bound AudioService while mirroring its state through local broadcasts.
 * onStart binds the service and registers receivers for playback, ringtone and playlist-manager
 * broadcasts, and onStop saves the playlist, unbinds and unregisters them again. The playlist is
 * either built at once from resource arrays or loaded and expanded by Radio230550_PlaylistManager.
 * The manager hands it back through a static slot and a broadcast, which PlaylistManagerReceiver
 * turns into adapter and service updates. Row context menus carry the track index as item id and
 * the action as group id, leading to track-info lookups, sharing, ringtone setting behind runtime
 * permissions, and cache downloads. Track info uses two managed dialogs: a progress dialog whose
 * preparation starts an async lookup, and an info dialog filled from the trackInfo fields, which
 * survive recreation in the instance bundle.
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
 * Serves as the click listener for the control buttons and as the PlaylistAdapter's row listeners;
 * updateAdapter hands this activity to the PlaylistAdapter constructor three times.
 */
public class Radio230550
        extends MivorioActivity
        implements View.OnClickListener,
                   PlaylistAdapter.ItemClickListener,
                   PlaylistAdapter.OnItemContextMenuListener {
    private static boolean flag = true;

    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Bundle keys for the track-info state written in onSaveInstanceState and read back in
     * onCreate; the other dialog fields are stored under literal keys.
     */
    private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
    private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";

    /**
     * Request codes for the storage-permission prompt. They double as pendingRequestType values,
     * and setAsSoundWithPermission and onRequestPermissionsResult map each one to a
     * RingtoneManager type.
     */
    private static final int PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; when a result with this code arrives and
     * writing is now allowed, onActivityResult retries the pending ringtone action.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog. DIALOG_BAD7
     * shows the collected track info; DIALOG_PROGRESS waits while a lookup runs, and its
     * preparation is what starts the lookup.
     */
    private static final int DIALOG_BAD7 = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Extras of the launching intent, read in onCreate only when there is no saved state.
     */
    private static final String FROM_NOTIFICATION = "fromNotification";
    private static final String AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Keys in this activity's private preferences, all written by savePlaybackState; updateAdapter
     * reads the list index back to restore the scroll position.
     */
    private static final String PREFS_LIST_INDEX = "listIndex";
    private static final String PREFS_PLAYER_STATE = "playerState";
    private static final String PREFS_CURRENT_TRACK = "currentTrack";

    /**
     * Group ids of context menu items. The group picks the action in onContextItemSelected, while
     * the item id carries the track index.
     */
    private static final byte MENU_GROUP_COPY_TO_RINGTONE = 1;
    private static final byte MENU_GROUP_COPY_TO_NOTIFICATION = 2;
    private static final byte MENU_GROUP_COPY_TO_ALARM = 3;
    private static final byte MENU_GROUP_SHARE = 4;
    private static final byte MENU_GROUP_TRACK_INFO_SELECTED = 6;
    private static final byte MENU_GROUP_QUEUE_DOWNLOAD = 11;
    private static final byte MENU_GROUP_DOWNLOAD = 12;
    private static final byte MENU_GROUP_FORGET_DOWNLOAD = 13;
    private static final byte MENU_GROUP_TRACK_SELECTED_BY_LONG_PRESS = 14;
    private static final byte MENU_GROUP_TRACK_SELECTED_BY_MENU = 15;
    private static final byte MENU_GROUP_PAUSE = 16;
    private static final byte MENU_GROUP_STOP = 17;
    private static final byte MENU_GROUP_RESET = 18;
    private static final byte MENU_GROUP_DELETE_DOWNLOAD = 19;

    /**
     * Toolbar background colour reported to onToolbarSwatchReady, which also paints it on the
     * music control bar.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing.
     * onSaveInstanceState stores it, and the service receiver compares it with the no_track
     * string.
     */
    private String statusText;

    // Playback Service
    private AudioService audioService;

    // Receive messages from Service
    private AudioServiceReceiver audioServiceReceiver;

    // Caching Service
    private boolean cacheServiceBound;
    /**
     * Set once cacheServiceConnection connects. While it is null, the download and delete actions
     * fall back to sending intents to AudioCacheService, and forgetting a download is skipped.
     */
    private AudioCacheService audioCacheService;

    /**
     * Each receiver is registered in onStart only while null, and is unregistered and nulled in
     * onStop, so it is registered at most once per start.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Cancelled and dropped in onStop; see CacheSyncTask.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Inflated by onCreateDialog for DIALOG_BAD7 and searched by onPrepareDialog and
     * onSaveInstanceState; null until that dialog has been created.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from the view
     * while the dialog is up, onPrepareDialog reapplies it after layout, and a new lookup resets
     * it to 0.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by the info dialog, set by showTrackInfo for streams or by the metadata callback
     * for files. A null or empty value hides its whole section, and all six are saved in the
     * bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a lookup is pending. It is saved in the
     * bundle, and onCreate treats a restored value as a lookup that was in progress.
     */
    AudioItem trackInfoItem;
    /**
     * The running lookup task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when a result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewHtml with a stream's uri: a stream whose uri equals it skips the network
     * lookup and gets empty stream info. Saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track list needs expanding by the playlist manager. It makes onCreate
     * load rather than build the list, and it gates the status check in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    /**
     * When true, the first track is played once both the service and the playlist exist, by
     * whichever of onServiceConnected and updateAdapter sees that first.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action item while the options menu keeps it, otherwise null;
     * updateRefreshProgress swaps its action view for a spinner.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can show
     * it; saved in the bundle.
     */
    private boolean startProgressWhenActionReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; onCreate sets it from
     * playlistExpandable, or it is restored from the bundle.
     */
    private boolean needRefreshAction;

    /**
     * True while the info dialog is meant to be on screen. The dialog's OK and cancel clear it,
     * and a restored true makes onCreate load the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * The activity's playlist. When the service already holds the same playlist,
     * onServiceConnected swaps in the service's object, so both sides share one instance and its
     * current index.
     */
    private Playlist playlist;
    private CacheHelper cacheTracker;

    /**
     * Views found lazily with findViewById. onStop nulls seekBar and trackTitleView, and playTrack
     * nulls trackTitleView so that updateUiFromService sets the title again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate fills it from AppTitles.getDefaultIndex; passed to AppTitles.getTitle for
     * the fallback share text.
     */
    int defaultColor = -1;
    /**
     * Ringtone type code and track index of a sound action waiting on a permission or settings
     * result. Both are -1 when nothing is pending, and every refusal, dismissal or completion
     * resets them.
     */
    private int pendingRequestType = -1;
    private int pendingRequestCode = -1;

    // Streaming
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * One toast reused by showToast, so successive messages go through a single instance.
     */
    private Toast toast = null;

    /**
     * Overwritten by applyToolbarColors, which onCreate calls. themeColorBase tints the controls;
     * toolbarTextColor is its variant tinted by the toolbar theme.
     */
    private int themeColorBase = -536870913;
    private int toolbarTextColor = -536870913;

    /**
     * serviceBound is true from onServiceConnected until onStop or a disconnect.
     * serviceBindRequested is set when bindService is called and cleared in onStop, so onStart and
     * playTrack do not bind twice, and onStop unbinds even before the connection arrives.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * Gates for the ringtone, notification, alarm and share entries, checked both when building
     * the context menu and when handling a selection. With these values and no other assignment
     * here, rows offer only track info and share.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = true;
    /**
     * While true, onCreateOptionsMenu keeps the share action and shows it as an always-visible
     * icon.
     */
    private boolean shareMenuVisible = true;
    /**
     * Toggled by the blink runnable to alternate the time display's visibility.
     */
    private boolean blinkVisible = false;

    /**
     * Created on the thread that constructs the activity, so runnables posted from lookup
     * callbacks run on the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, -1 for none. The first of onServiceConnected and
     * updateAdapter to see both service and playlist consumes it and resets it to -1.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the AudioService binder and reconciles playlists. The service's copy is adopted
     * when it holds the same playlist, or the service is given this activity's list when it has
     * none; any pending autoplay then runs.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;

            // Shows title, time and button state right away; it does nothing unless the service
            // holds this playlist.
            updateUiFromService();

            // Reconnecting to a paused track restarts the blinking time display that marks the
            // pause.
            if ((audioService != null) &&
                isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinkTask != null) {
                    blinkTask.start();
                }
            }

            if ((playlist != null) && (audioService != null)) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                if ((audioServicePlaylist != null) && (audioServicePlaylist.size() != 0)) {
                    // Sharing the service's instance makes index and state changes made by the
                    // service visible to the adapter without copying.
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Use copy in audioService
                        playlist = audioServicePlaylist;
                        // The same player type value, with auto-resume off, goes with each
                        // hand-over of a playlist here and in playTrack.
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist or an empty one, so it takes this one. A service
                    // holding a different non-empty list keeps it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // A track index from the launching intent wins over plain autoplay. As in
                // updateAdapter it plays only when the service is stopped, or paused on another
                // list. The early return keeps the first-track autoplay below from also firing.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(audioServicePlaylist))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                    return;
                }

                // Reached only without an intent track index; track 0 plays whatever the service's
                // state, unlike the stopped-or-paused check in updateAdapter.
                if (autoPlayPending) {
                    // Play first track
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Called when the connection with the service disconnects
        // unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared here; audioService keeps its last value.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // Called when the connection with the service is established
        @Override
        public final void onServiceConnected(ComponentName componentName,
                                             IBinder iBinder) {
            // The cache service is reached through the binder's serviceRef, the same way as the
            // playback service.
            ServiceBinder binder = (ServiceBinder) iBinder;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheServiceBound = true;

            // Right after connecting, the service is switched to audio_cache.dat, and then
            // Radio230550_cache.dat is merged into it.
            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio230550_cache.dat");
        }

        // Called when the connection with the service disconnects
        // unexpectedly
        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            cacheTracker = null;
        }
    };

    // Toggles the time display while playback is paused
    private Blinker blinkTask =
            new Blinker(
                    new Runnable() {

                        // Each run shows the time view if it was hidden and hides it otherwise.
                        // blinkTask is started for the Paused state and stopped for the other
                        // states, with the view made visible again.
                        @Override
                        public void run() {
                            if (timeCurrentView != null) {
                                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                                blinkVisible = !blinkVisible;
                            }
                        }
                    }
            );

    /**
     * Polls the service once a second: each run shows the current position and reposts itself 1000
     * ms later only while the service is playing, so the loop ends by itself when playback stops.
     * It posts on the seek bar when there is one, otherwise on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) return;

            if (seekBar != null) {
                int position = audioService.getPosition();

                // A position of -1 means none is known, and the time then reads 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                int position = audioService.getPosition();

                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Builds the share text for a track as "title (artist, album, year)" using only the parts
     * present. Remote items get their uri appended, and untitled items fall back to the uri alone.
     */
    private String getShareText(AudioItem item) {
        String text = "";

        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);

                // Example: title "Song", no artist, album "Live" and year "1999" take the album
                // branch and yield "Song (Live, 1999)". With only the year it is "Song (1999)",
                // and with nothing but the title it stays "Song".
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }

                // The title is non-empty in this branch, so a remote item always gets a space and
                // its uri after the title; a local item shares the title alone.
                text = item.isRemote() ?
                        (title.length() > 0 ? title + " " : title) + item.uri :
                        title;
            }
            else {
                // Without a title the uri is shared as is; an item with neither leaves the text
                // empty.
                String url = item.uri;
                if ((url != null) && (url.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to string. An empty one stays empty, so the
        // callers share the app title instead.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * Runs a ringtone-type action once storage permission is granted. The request code and track
     * index are stored first so onRequestPermissionsResult and the dialog listeners can finish or
     * drop the action. Without permission it shows a rationale dialog or asks directly; with
     * permission it acts at once.
     */
    private void setAsSoundWithPermission(
        int ringtonePermissionRequestCode,
        final int trackIndex
    ) {
        pendingRequestType = ringtonePermissionRequestCode;
        pendingRequestCode = trackIndex;

        if (ContextCompat.checkSelfPermission(
                this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK asks the system using the stored pendingRequestType as the
                                // request code, which onRequestPermissionsResult maps back to a
                                // ringtone type.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Radio230550.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                },
                                                pendingRequestType
                                        );
                                        break;

                                    // Cancel, any other button and dismissal clear the pending
                                    // action, so a later permission result cannot replay it.
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        pendingRequestType = -1;
                                        pendingRequestCode = -1;
                                    }
                                    break;

                                    default: {
                                        pendingRequestType = -1;
                                        pendingRequestCode = -1;
                                    }
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingRequestCode = -1;
                            }
                        }
                );
            }
            else {
                // No explanation needed, we can request the missing permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtonePermissionRequestCode);
            }
        }
        else {
            // Codes 1 to 3 choose ringtone, notification or alarm. Any other code does nothing,
            // and the pending state is cleared either way.
            switch (ringtonePermissionRequestCode) {
                case PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // Permission has already been granted
            pendingRequestType = -1;
            pendingRequestCode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Radio230550_playlist.json, passing validTime as
     * the maximum age in milliseconds. The outcome arrives by broadcast to
     * PlaylistManagerReceiver, which rebuilds from resources on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long validTime) {
        final Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230550.PlaylistManager.action.LOAD", null, this, Radio230550_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230550_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", validTime);
        startService(intent);
    }

    /**
     * Both buttons share one click listener that tells them apart by its which argument; the
     * cancel listener covers dismissals such as the back key.
     */
    private void showPermissionDialog(
            String message,
            DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener
    ) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Fills the info dialog from a stream lookup. The pending task and item are cleared first, and
     * the dialog work is posted to the handler. The posted run closes the progress dialog and
     * opens DIALOG_BAD7.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_PROGRESS);

                    // With no stream info, or the shared empty instance, only the item title is
                    // shown, and the empty stream text hides that section in onPrepareDialog.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else {
                        String newLine = System.getProperty("line.separator");

                        // A song title from the stream is added below the item title after a blank
                        // line.
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + newLine + newLine + info.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }

                        // Five lines: online or offline (a status of 0 reads offline), current and
                        // unique listeners, peak listeners, maximum listeners and bitrate.
                        trackInfoShoutcast =
                                getString(
                                        info.status != 0 ?
                                                R.string.metadata_status_online :
                                                R.string.metadata_status_offline
                                ) + newLine +
                                getString(
                                        R.string.metadata_current_listeners,
                                        info.currentListeners,
                                        info.uniqueListeners
                                ) + newLine +
                                getString(
                                        R.string.metadata_peak_listeners,
                                        info.peakListeners
                                ) + newLine +
                                getString(
                                        R.string.metadata_max_listeners,
                                        info.maxListeners
                                ) + newLine +
                                getString(
                                        R.string.metadata_bitrate,
                                        info.bitrate
                                );
                    }

                    // Stream info carries no artist, album or year, so those sections are hidden;
                    // the description comes from the playlist item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    // A new dialog starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_BAD7);
                    hasNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the mode both to the activity's playlist and to the service's playlist, which can be
     * separate objects. It stores the mode's name under PLAYLIST_MODE so getPlaylistMode returns
     * it later, and shows a non-empty message as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getSettingsPrefs();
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
     * Same pattern for repeat mode: the service gets it through setRepeatMode, and the name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getSettingsPrefs();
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
     * The pause button shows only while the service plays this playlist; playback of another list
     * shows the play button.
     */
    void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = ((isPlaying) && isPlayingThisPlaylist());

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
     * True for a non-null uri that differs from lastBadHtml. A null uri gives false, so such a
     * stream skips the lookup.
     */
    private boolean hasNewHtml(String html) {
        return((html != null) && !html.equals(lastBadHtml));
    }

    // Checks that a cached file is present in the cache folder
    boolean cachedFileExists(String filename) {
        // False without a bound cache service or with a null or empty name; otherwise the name is
        // resolved by the cache service's getPath and checked on disk.
        return (audioCacheService != null) &&
                (filename != null) &&
                (filename.length() > 0) &&
                (new File(audioCacheService.getPath(filename))).exists();
    }

    /**
     * Records the pending action, then offers to open the system write-settings screen for this
     * package. OK starts that screen for a result handled in onActivityResult; cancel, any other
     * button or dismissal drops the pending action.
     */
    private void showWriteSettingsDialog(int ringtonePermissionRequestCode, int trackIndex) {
        pendingRequestType = ringtonePermissionRequestCode;
        pendingRequestCode = trackIndex;

        DialogInterface.OnClickListener clickListener;

        clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                    break;

                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                    }
                    break;

                    default: {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                    break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestCode = -1;
                    }
                };

        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                clickListener,
                cancelListener
        );
    }

    // Show a message that disappears
    private void showToast(String s) {
        // Null or empty messages are ignored.
        if ((s != null) && (s.length() > 0)) {
            if (toast == null) {
                // Created once with empty text and a short duration; later calls only change its
                // text and show it again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(s);
                toast.show();
            }
        }
    }

    // Adopts the newly loaded playlist in the service, keeping the current track if possible
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands a newly loaded playlist to the service while keeping the service's current track.
        // Both callers have already stored newPlaylist in the playlist field, so the isEqualTo
        // check compares the service's list with the new one. When they differ and are not the
        // same playlist, the method returns before the service is touched.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is reused if its list still holds the current item
                    // there. Otherwise the item is searched in the new list, first as an item and
                    // then by uri; for example, a track at index 3 that a refresh moved to 5 ends
                    // up as index 5.
                    int index = audioServicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                            !AudioItem.areSame(
                                    audioServicePlaylist.getItem(index),
                                    audioService.getCurrentItem()
                            )
                    ) {
                        // Current track has changed
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }

                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as built.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list takes over the service's playback state before the service adopts
                // it.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Works out the control colour and applies it. An argument of -1 means no suggestion, so the
     * text colour of the toolbar theme is used when that attribute resolves; any other value is
     * used directly. If -1 arrives and no theme is found, the previous base colour stays.
     */
    private void applyToolbarColors(int suggestedTextColor) {
        if (suggestedTextColor == -1) {
            int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                suggestedTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                themeColorBase = suggestedTextColor;
            }
        }
        else {
            themeColorBase = suggestedTextColor;
        }

        // toolbarTextColor starts as the base colour and is tinted by the toolbar theme when there
        // is one.
        toolbarTextColor = themeColorBase;

        int toolbarThemeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            toolbarTextColor =
                    ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeId), themeColorBase);
        }

        // These local lookups shadow the cached button and text fields, so the calls below leave
        // those fields unchanged.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(themeColorBase, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(themeColorBase, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(themeColorBase);
        }

        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(themeColorBase);
        }

        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(themeColorBase, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a playlist, a valid index, a non-stream item
     * and, for ringtones only, telephony; each failure shows a long toast. Otherwise
     * SetRingtoneService is started with the item, the playlist folder and the type.
     */
    private void setRingtoneFromItem(int trackIndex, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem =
                        (playlist.isValidIndex(trackIndex) ?
                                playlist.getItem(trackIndex) :
                                null);

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasTelephony() &&
                        (ringtoneType == RingtoneManager.TYPE_RINGTONE)
                    ) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Makes trackIndex current, takes its item from the adapter and, when both the item and the
     * service exist, hands the playlist to the service and starts it with the play action and the
     * index. Nothing is sent without an adapter item or a service.
     */
    private void playTrack(final int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter =
                (PlaylistAdapter)
                        recyclerView.getAdapter();

        AudioItem audioItem = null;

        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(trackIndex);
        }

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent =
                    new Intent(
                            audioService.getPlayAction(),
                            null,
                            this,
                            audioService.getClass()
                    );

            intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", trackIndex);
            // The cached title view is cleared next, because updateUiFromService sets the title
            // only while that view is null; that makes it read the now-playing text again.
            startService(intent);

            // Remove saved info
            trackTitleView = null;

            // Without a binding, the same play intent is used to bind. onServiceConnected then
            // refreshes the UI, and the early return skips doing it here.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(
                        intent,
                        audioServiceConnection,
                        Context.BIND_AUTO_CREATE
                );
                return;
            }

            updateUiFromService();
        }
    }

    /**
     * statusText is updated even when no title view is found, so the saved state still holds the
     * text.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the three RingtoneManager types have names; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return(getString(resId));
    }

    /**
     * Lower-cases the prefix and appends "_event", giving "radio_event".
     */
    private static String getEventName () {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to expand the resource track arrays into a playlist and then save
     * it. A playlist carrying only name, source, modes and id is handed over through the static
     * slot before the EXPAND intent is sent. The refresh spinner runs until PLAYLIST_EXPANDED or
     * an expanding error hides it.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230550.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio230550_PlaylistManager.class);

        Playlist.PlaylistBuilder startList = new Playlist.PlaylistBuilder(this);
        startList.name = "Radio230550/radio_playlist_790958_260045_230550";
        startList.source = Playlist.PlaylistSource.AUTOMATIC;
        startList.shuffleMode = getPlaylistMode();
        startList.repeatMode = Playlist.RepeatMode.OFF;
        startList.id = getClass().getName();

        Radio230550_PlaylistManager.setLoadedPlaylist(startList.build());

        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230550_track_files);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230550_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230550_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230550_track_types);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230550_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshProgress();
    }

    /**
     * Creates the list adapter on first use, or gives the existing one the current playlist. It
     * then scrolls to the saved first row and runs any pending autoplay.
     */
    private void updateAdapter() {
        if (recyclerView == null) return;

        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_radio230550
                    )
            );
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREFS_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if ((playlist != null) && (audioService != null))  {
            // Because && binds tighter than ||, this plays when the service is stopped, or when it
            // is paused on another list. A service that is playing, or paused on this list, is
            // left alone, and the index is dropped either way.
            if (autoPlayTrackIndex >= 0) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            }
            else {
                // Without a pending autoplay, nothing more is done.
                if (!autoPlayPending) {
                    return;
                }

                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameList) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    private SharedPreferences getSettingsPrefs() {
        // Mode 0 is MODE_PRIVATE. This file is shared by name, unlike getPreferences, whose file
        // belongs to this activity.
        return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", 0);
    }

    /**
     * A stored mode wins; without one, the activity's playlist decides, then the service, then
     * SEQUENTIAL. The stored value must be an enum name, as setShuffleMode writes, since valueOf
     * rejects anything else.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getSettingsPrefs();
        String stored = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;

        if (mode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }

            if (audioService != null) {
                return audioService.getShuffleMode();
            }

            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * Stores the first completely visible row, or 0 when none is. With a playlist, it also stores
     * the playback state name and the current index. Nothing is stored before the layout manager
     * exists.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == -1) firstVisibleItem = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if(null != editor) {
                    editor.putInt(PREFS_LIST_INDEX, firstVisibleItem);

                    if (playlist != null) {
                        editor.putString(PREFS_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds the same playlist as this activity, whatever its playback
     * state.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null) &&
                (playlist != null) &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Below API 23 there is no runtime check for writing system settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }

        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE reports a device
     * without a phone radio.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        return (telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * Shows the spinner in the refresh action when the menu exists; otherwise it sets
     * startProgressWhenActionReady so onCreateOptionsMenu can show it later.
     */
    private void updateRefreshProgress() {
        boolean needsInitialize;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needsInitialize = false;
        }
        else {
            needsInitialize = true;
        }

        startProgressWhenActionReady = needsInitialize;
    }

    /**
     * Restores the plain refresh action and drops any deferred spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }

        startProgressWhenActionReady = false;
    }

    /**
     * Refreshes title, time and buttons from the service, but only while it holds this playlist.
     */
    private void updateUiFromService() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is set only while the cached view is null, that is after playTrack or
                // onStop cleared it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");

                // While playing, the update loop is removed from both views and reposted on the
                // time view, so repeated calls keep a single loop.
                if (audioService.isPlaying() && (timeCurrentView != null)) {
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressUpdater);
                    }
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist over through the manager's static slot, then sends the SAVE
     * intent for Radio230550_playlist.json.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230550.PlaylistManager.action.SAVE", null, this, Radio230550_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230550_playlist.json");
        Radio230550_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int trackIndex) {
        // Each entry uses the action as its group id and the track index as its item id, which
        // onContextItemSelected decodes. An invalid index leaves the menu empty, and a null item
        // gets the generic title and no track-info entry.
        if ((playlist != null) && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(
                        MENU_GROUP_TRACK_INFO_SELECTED,
                        trackIndex,
                        0,
                        R.string.audio_context_menu_track_info
                );
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(MENU_GROUP_COPY_TO_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationSoundAllowed) {
                menu.add(MENU_GROUP_COPY_TO_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmSoundAllowed) {
                menu.add(MENU_GROUP_COPY_TO_ALARM, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230550_activity_title);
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
        // Parent screen class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected void onActivityResult (int requestCode, int resultCode, Intent data) {
        // Only the write-settings result is handled here; every result also goes to the
        // superclass.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                // The retry still checks storage permission, so a second prompt can follow.
                if ((pendingRequestType != -1) && (pendingRequestCode != -1)) {
                    // Try again now that we have permission
                    setAsSoundWithPermission(pendingRequestType, pendingRequestCode);
                }
            }
            else {
                pendingRequestType = -1;
                pendingRequestCode = -1;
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
        if (view == null) return;

        // Handle music controls
        int id = view.getId();

        // Play hands this playlist to the service and asks it to play the playlist's current
        // index, or 0 without a playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent =
                        new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass()
                        );

                int index = playlist != null ? playlist.getCurrentIndex() : 0;

                intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            // Pause and stop go to the service without checking which playlist it holds.
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()
                        );

                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent =
                        new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()
                        );

                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // With the service on this playlist, previous and next go to the service. Otherwise
            // only the local current index moves and the list redraws, without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent intent =
                        new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()
                        );

                startService(intent);
            }
            else if (playlist != null) {
                RecyclerView.Adapter adapter;
                playlist.previous();
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent =
                        new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()
                        );

                startService(intent);
            }
            else if (playlist != null) {
                RecyclerView.Adapter adapter;
                playlist.next(Playlist.AdvanceReason.MANUAL);
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(
                        Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on)
                );
            }
            else {
                setShuffleMode(
                        Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off)
                );
            }
        }
        else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
            // as OFF.
            Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(
                            Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song)
                    );
                    break;

                case ONE_TRACK:
                    setRepeatMode(
                            Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs)
                    );
                    break;

                case ALL_TRACKS:
                    setRepeatMode(
                            Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off)
                    );
                    break;

                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The context menu stores the track index as the item id and the action as the group id
        // (see onItemContextMenu). An id of -1 therefore marks an item this activity did not
        // add.
        int trackIndex = item.getItemId();

        if (trackIndex == -1) {
            return(super.onContextItemSelected(item));
        }

        int groupId = item.getGroupId();

        // Only records the item and opens the progress dialog; onPrepareDialog then starts the
        // lookup for trackInfoItem.
        if (groupId == MENU_GROUP_TRACK_INFO_SELECTED) {
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(trackIndex);

                if (audioItem != null) {
                    trackInfoItem = audioItem;

                    if (audioItem.type.isLiveStream()) {
                        showDialog(DIALOG_PROGRESS);
                    }
                    else {
                        showDialog(DIALOG_PROGRESS);
                    }
                }
            }

            // The track-info selection is consumed even when the playlist or item is missing.
            return true;
        }

        switch (groupId) {
            case MENU_GROUP_COPY_TO_RINGTONE:
                // Permission to write system settings is checked before storage permission.
                // Without it the settings screen is offered, and onActivityResult resumes this
                // path.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                    }
                    else {
                        showWriteSettingsDialog(PERMISSION_REQUEST_SET_RINGTONE, trackIndex);
                    }
                }
                break;

            case MENU_GROUP_COPY_TO_NOTIFICATION:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                    else {
                        showWriteSettingsDialog(PERMISSION_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;

            case MENU_GROUP_COPY_TO_ALARM:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        setAsSoundWithPermission(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                    else {
                        showWriteSettingsDialog(PERMISSION_REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;

                    // Uses the same fallback as the options-menu share: the app title when the
                    // track yields no text.
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(trackIndex);
                        if (audioItem != null) {
                            String nowPlayingText = getShareText(audioItem);
                            String shareText = nowPlayingText.length() == 0 ?
                                    getString(R.string.listening_to, AppTitles.getTitle(this, defaultColor)) :
                                    nowPlayingText;

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(
                                    this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Starts a download and hands over a play intent for the cache service to fire when it
            // completes. The play intent names the track index, playlist id, manager prefix and
            // title, and carries a PendingIntent for the manager's load intent.
            case MENU_GROUP_QUEUE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if ((audioItem != null) &&
                        audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream()
                    ) {
                        // Fresh request codes keep the PendingIntents apart, since
                        // PendingIntent.getService with flags 0 would otherwise return an earlier
                        // matching one that still holds its old extras.
                        final int requestCode = RequestCodes.next();

                        Playlist currentPlaylist = playlist;
                        String currentTitle = audioItem.title;

                        // Intent to play the track when the download completes
                        final Intent intent =
                                new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class
                                );

                        intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);

                        if (currentPlaylist != null) {
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", currentPlaylist.id);
                        }

                        intent.putExtra(
                                "net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio230550_PlaylistManager.getActionPrefix()
                        );

                        if ((currentTitle != null) && !currentTitle.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", currentTitle);
                        }

                        Intent loadIntent =
                                Radio230550_PlaylistManager.createLoadIntent(
                                        this,
                                        "Radio230550_playlist.json"
                                );

                        intent.putExtra(
                                "net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this,
                                        RequestCodes.next(),
                                        loadIntent,
                                        0
                                )
                        );

                        final PendingIntent autoPlayPendingIntent =
                                PendingIntent.getService(this, requestCode, intent, 0);

                        if (autoPlayPendingIntent == null) {
                            Toast.makeText(
                                    this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                            return true;
                        }

                        // A bound cache service starts the download directly; otherwise the same
                        // request goes by intent with AUTOPLAY set.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(
                                    audioItem.uri, false, true, autoPlayPendingIntent
                            );
                        }
                        else {
                            Intent queueIntent =
                                    new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );

                            queueIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                            queueIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                            queueIntent.putExtra(
                                    "net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT",
                                    autoPlayPendingIntent
                            );

                            startService(queueIntent);
                        }

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }

            case MENU_GROUP_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if ((audioItem != null) &&
                            audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()
                            ) {
                        // A plain download calls the bound service directly, or sends an intent
                        // with AUTOPLAY false.
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        }
                        else {
                            Intent queueIntent =
                                    new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );

                            queueIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                            queueIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                            startService(queueIntent);
                        }
                    }
                }
                break;
            }

            // Forgetting needs the bound cache service; without it nothing is done.
            case MENU_GROUP_FORGET_DOWNLOAD: {
                if ((playlist != null) &&
                    (audioCacheService != null)
                ) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            case MENU_GROUP_TRACK_SELECTED_BY_LONG_PRESS:
            case MENU_GROUP_TRACK_SELECTED_BY_MENU: {
                playTrack(trackIndex);

                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop apply only to the row that is the current track of the playlist the
            // service holds.
            case MENU_GROUP_PAUSE: {
                if ((audioService != null) &&
                    (playlist != null) &&
                    isPlayingThisPlaylist() &&
                    playlist.isCurrentIndex(trackIndex)
                ) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    // Pause track that is playing
                    Intent pauseIntent =
                            new Intent(audioService.getPauseAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );

                    startService(pauseIntent);
                }
                break;
            }

            case MENU_GROUP_STOP: {
                if ((audioService != null) &&
                    (playlist != null) &&
                    isPlayingThisPlaylist() &&
                    playlist.isCurrentIndex(trackIndex)
                ) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    // Stop track that is playing
                    Intent stopIntent =
                            new Intent(audioService.getStopAction(),
                                    null,
                                    this,
                                    audioService.getClass()
                            );

                    startService(stopIntent);
                }
                break;
            }

            // For the current track of this playlist, the service rewinds and the stored cache
            // value drops to 0. For any other row only the stored value is reset, which needs the
            // cache service. The list redraws only when something changed.
            case MENU_GROUP_RESET: {
                if ((audioService != null) &&
                    (playlist != null)
                ) {
                    boolean needRedisplay = false;

                    if (isPlayingThisPlaylist() &&
                        playlist.isCurrentIndex(trackIndex)
                    ) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        // Reset playback
                        audioService.resetPosition();

                        if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUri(trackIndex), 0);
                        }

                        needRedisplay = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setValue(playlist.getUri(trackIndex), 0);
                        needRedisplay = true;
                    }

                    if (needRedisplay) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deleting calls the cache service directly when it is bound, and sends a DELETE
            // intent otherwise.
            case MENU_GROUP_DELETE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        }
                        else {
                            Intent queueIntent =
                                    new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class
                                    );

                            queueIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                            startService(queueIntent);
                        }
                    }
                }
                break;
            }

            // Other groups belong to the superclass.
            default:
                return super.onContextItemSelected(item);
        }

        // Return true to consume the click event.
        return(true);
    }

    /**
     * Builds the screen, restores dialog and menu state, and reads the autoplay extra on a fresh
     * start. It then gets the playlist: loaded by the manager when expandable, built from
     * resources otherwise, or left to a manager job already running.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Receive messages from service
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio230550_activity_title);

        // The control layout is inflated into the stub, and NO_ID keeps the inflated view's own
        // id; the stub is hidden if inflation returns nothing.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultColor == -1) {
            defaultColor = AppTitles.getDefaultIndex(this);
        }

        boolean restoredShowingDialog = false;
        // A restored trackInfoItem means a lookup was pending, which makes the playlist load below
        // use a maximum age of 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
            lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
            if (null != trackInfoItem) {
                restoredShowingDialog = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so recreation does not replay an autoplay.
        if ((intent != null) && (savedInstanceState == null)) {
            autoPlayTrackIndex = intent.getIntExtra(AUTOPLAY_TRACK, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION, false);
        }

        autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded with a maximum age of one day,
        // 86400000 ms, or 0 while a track-info dialog is being restored. A list that needs no
        // expanding is built directly from the resource arrays and shown.
        if (!Radio230550_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(
                            this,
                            R.array.Radio230550_track_types,
                            R.array.Radio230550_track_files
                    );
            if (playlistExpandable) {
                needRefreshAction = true;

                // Load playlist, refreshing it if it is more than a day old
                loadPlaylist(restoredShowingDialog || showingTrackInfo ? 0L : 86400000L);
            } else {
                // All tracks are local, not streaming
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio230550/radio_playlist_790958_260045_230550";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(
                        this,
                        R.array.Radio230550_track_files,
                        R.array.Radio230550_track_titles,
                        R.array.Radio230550_track_descriptions,
                        R.array.Radio230550_track_types
                );
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();

                updateAdapter();
            }
        } else {
            // While the manager is busy, its result comes by broadcast; only the refresh item and
            // the spinner are set up here.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(
                                this,
                                R.array.Radio230550_track_types,
                                R.array.Radio230550_track_files
                        );
                needRefreshAction = playlistExpandable;
            }

            if (Radio230550_PlaylistManager.isExpanding(this)) {
                updateRefreshProgress();
            }
        }

        // The hardware volume keys then control the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Theme colours apply until onToolbarSwatchReady reports the swatch.
        applyToolbarColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // The info dialog's view is kept in trackInfoView so onPrepareDialog can fill it; OK
            // and cancel clear showingTrackInfo.
            case DIALOG_BAD7: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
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
            }

            case DIALOG_PROGRESS: {
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                // Cancelling the wait cancels the running lookup and removes the dialog, and
                // clears trackInfoItem so it is no longer saved as pending.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel retrieval request
                        if(null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;

                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
                return dialog;
            }

            default: {
                return super.onCreateDialog(id);
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an always-visible icon; without shareMenuVisible it is
        // removed.
        if (shareMenuVisible) {
            MenuItem shareItem =
                    menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept for expandable playlists, and a spinner requested before the
        // menu existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenActionReady) {
                updateRefreshProgress();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return(super.onCreateOptionsMenu(inflater, menu, false));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels any lookup, clears the pending item, stops the blink and drops the service
        // reference before the superclass tears down.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        if (blinkTask != null) {
            blinkTask.stop();
        }
        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            // Going to the current track only shows the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // Scroll position and playback state are saved before the refresh replaces the
                // list.
                savePlaybackState();
                refreshPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            // Repeat items count as handled only with a playlist; otherwise the superclass gets
            // them.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share: {
                String nowPlayingText = "";

                // The service's now-playing text is used unless it is empty or equal to the
                // no_track string, and a remote item's uri follows it after a space. Without a
                // service track, the playlist's current item goes through getShareText.
                if ((audioService != null) && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText = nowPlayingText + " ";
                        }
                        nowPlayingText = nowPlayingText + currentItem.uri;
                    }
                }
                else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = getShareText(playlist.getCurrentItem());
                }

                // With no text at all, the share names the app title instead.
                String shareText = nowPlayingText.length() == 0 ?
                        getString(R.string.listening_to, AppTitles.getTitle(this, defaultColor)) :
                        nowPlayingText;

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // Shuffle choices are applied but reported as unhandled, so the superclass also
            // receives them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Save current position
        savePlaybackState();

        retainedForConfigChange = false;
    }

    // Shows or hides one heading/line/text group of the track info dialog
    private boolean showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        // Shows or hides heading, divider and text together. It returns true only when the value
        // is non-empty and the text view exists, which onPrepareDialog uses to decide whether to
        // restore the scroll.
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView text = (TextView) trackInfoView.findViewById(textId);

        boolean hasValue = (value != null) && (value.length() > 0);
        int visibility = hasValue ? View.VISIBLE : View.GONE;

        if (heading != null) {
            heading.setVisibility(visibility);
        }

        if (line != null) {
            line.setVisibility(visibility);
        }

        if (text != null) {
            if (hasValue) {
                text.setText(value);
            }
            text.setVisibility(visibility);
        }

        return hasValue && (text != null);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_BAD7) {
            // A missing or empty title shows the track_has_no_title string.
            if (showingTrackInfo && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                            trackInfoTitle :
                            getString(R.string.track_has_no_title));
                }

                showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);

                if (showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription)) {
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the dialog has laid out its content.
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
        else if (id == DIALOG_PROGRESS) {
            // Starts the lookup for trackInfoItem; its result later closes this dialog and opens
            // the info dialog.
            final AudioItem item = trackInfoItem;

            if (item != null) {
                // A stream whose uri differs from lastBadHtml is queried by StreamInfoTask2 with a
                // result listener bound to this activity; any other stream gets empty stream info
                // at once.
                if (item.type.isLiveStream()) {
                    if (hasNewHtml(item.uri)) {
                        trackInfoItem = item;

                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(
                                new Radio230550_TrackInfoResultListener(this, item));
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                trackInfoItem = item;

                // Shared by the asset and URL lookups: it clears the pending state, closes the
                // progress dialog and fills the fields. It uses the item's title when the lookup
                // has none, and blanks for artist, album and year when info is null.
                LoadCallback metadataListener = new LoadCallback() {
                    @Override
                    public void onLoaded(TrackInfo info) {
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_PROGRESS);

                        trackInfoTitle = (info != null) && (info.title != null) && (info.title.length() > 0) ? info.title : item.title;
                        trackInfoArtist = (info != null) ? info.artist : "";
                        trackInfoAlbum = (info != null) ? info.album : "";
                        trackInfoYear = (info != null) ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;

                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DIALOG_BAD7);
                    }
                };

                // Assets are opened relative to the playlist folder: folder "tracks" with uri
                // "a.mp3" opens "tracks/a.mp3", and a null or empty folder uses the uri alone.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    trackInfoTask = assetTask;

                    try {
                        String url = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        String path = (folder != null) && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e) {
                        // If the asset cannot be opened, the dialog still appears, with the item's
                        // title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfo(item, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is looked up by its uri.
                StreamInfoTask urlTask = new StreamInfoTask(metadataListener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }

            // Without an item there is nothing to fetch, and the removal is posted so it runs
            // after this preparation ends.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_PROGRESS);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A grant finishes the stored action for pendingRequestCode, while a denial or an empty
        // result does nothing more. The pending pair is cleared afterwards in every case.
        switch (requestCode) {
            case PERMISSION_REQUEST_SET_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestCode, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestCode, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_SET_ALARM_SOUND:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingRequestCode, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingRequestType = -1;
        pendingRequestCode = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists check the manager's saved status. EXPANDED expands again,
        // SAVED reloads with a one-day maximum age, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdHelper.reset();

            PlaylistStatus status = Radio230550_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylist();
                return;
            }

            if (status == PlaylistStatus.SAVED) {
                // Load playlist, refreshing it if it is more than a day old
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // trackInfoItem is stored only while a lookup is pending, and its presence is what
        // onCreate reads.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(
                    STATE_GETTING_TRACK_INFO,
                    trackInfoItem
            );
        }

        savedInstanceState.putString(
                STATE_LAST_BAD7_HTML,
                lastBadHtml
        );
        savedInstanceState.putBoolean(
                STATE_SHOWING_TRACK_INFO,
                showingTrackInfo
        );

        // The scroll offset is read from the view only while the info dialog shows; otherwise the
        // key is absent and onCreate falls back to 0.
        if (showingTrackInfo) {
            if(null != trackInfoView) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();

                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to AudioService
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;

            // The bind uses the START action with the same player type value, and
            // serviceBindRequested prevents a second bind while the first is pending.
            Intent intent =
                    new Intent("net.mivorio.dev260045.app790958.audio.action.START",
                            null,
                            this,
                            AudioService.class
                    );
            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register to messages from AudioService
        if (audioServiceReceiver == null) {
            // Covers state, now-playing text, position, track changes and errors; the receiver
            // ignores all of them unless the service holds this playlist.
            IntentFilter serviceFilter =
                    new IntentFilter(
                            "net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED"
                    );
            serviceFilter.addAction(
                    "net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED"
            );
            serviceFilter.addAction(
                    "net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED"
            );
            serviceFilter.addAction(
                    "net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED"
            );
            serviceFilter.addAction(
                    "net.mivorio.dev260045.app790958.broadcast.ERROR"
            );
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioServiceReceiver,
                        serviceFilter
                );
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter serviceFilter =
                    new IntentFilter(
                            "net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET"
                    );
            serviceFilter.addAction(
                    "net.mivorio.dev260045.app790958.SetRingtoneService.ERROR"
            );
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        setRingtoneReceiver,
                        serviceFilter
                );
            }
        }

        // Playlist manager results for load, failed load, save, expand and errors.
        if (playlistManagerReceiver == null) {
            IntentFilter serviceFilter =
                    new IntentFilter(
                            "net.mivorio.dev260045.app790958.Radio230550.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    );
            serviceFilter.addAction(
                    "net.mivorio.dev260045.app790958.Radio230550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
            );
            serviceFilter.addAction(
                    "net.mivorio.dev260045.app790958.Radio230550.PlaylistManager.broadcast.PLAYLIST_SAVED"
            );
            serviceFilter.addAction(
                    "net.mivorio.dev260045.app790958.Radio230550.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
            );
            serviceFilter.addAction(
                    "net.mivorio.dev260045.app790958.Radio230550.PlaylistManager.broadcast.ERROR"
            );
            serviceFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistManagerReceiver,
                        serviceFilter
                );
            }
        }

        updateUiFromService();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Radio230550_PlaylistManager.isSavingOrExpanding(this)) {
            // Make sure playlist is saved
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even if the connection never arrived, since bindService was already called.
        if (serviceBound || serviceBindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // Stops the progress loop on both views it may be posted to.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Use cached values next time
        trackTitleView = null;
        seekBar = null;

        hideRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        // A background of -1 means none was reported, leaving the control bar unchanged. The text
        // colour goes on to applyToolbarColors, where -1 selects the theme colour.
        int defaultValue = -1;
        if (backgroundColor != defaultValue) {
            toolbarColor = backgroundColor;

            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app790958.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Turns playlist manager broadcasts into adapter, service and spinner updates; the new
     * playlist comes from the manager's static slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // sameList is computed before the field is replaced, so it tells whether the service
            // held no list or the previous one; only then is the new list forced onto it below.
            if ("net.mivorio.dev260045.app790958.Radio230550.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Playlist found and loaded or expanded or created successfully
                boolean sameList =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                // A loaded list always starts with repeat OFF and the stored or current shuffle
                // mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist serviceList = Radio230550_PlaylistManager.getLoadedPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();
                    // The loaded list is saved back right away.
                    savePlaylist();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateUiFromService();

                    if ((audioService != null) &&
                            isPlayingThisPlaylist() && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinkTask != null) {
                            blinkTask.start();
                        }
                    }
                }
                return;
            }

            // With no usable saved list, the list is rebuilt by expanding the resource arrays.
            if ("net.mivorio.dev260045.app790958.Radio230550.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                refreshPlaylist();
                return;
            }

            // Same adoption as a load, with no save here, since refreshPlaylist's request already
            // sets SAVE_AFTER_EXPANDING; the spinner is hidden afterwards.
            if ("net.mivorio.dev260045.app790958.Radio230550.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList =
                        (audioService != null) &&
                                ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist serviceList = Radio230550_PlaylistManager.getLoadedPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    updateAdapter();

                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshProgress();
                return;
            }

            // Only ERROR broadcasts with a status extra are examined: ERROR_EXPANDING hides the
            // spinner, while saving and loading errors change nothing. The status must be a
            // PlaylistStatus name.
            if (!"net.mivorio.dev260045.app790958.Radio230550.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) &&
                    "net.mivorio.dev260045.app790958.Radio230550.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Handle the service requests
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Mirrors the service's broadcasts in the controls, ignoring all of them while the service
         * holds another playlist.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) return;

            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, stops the blink, and
                    // resets the time to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if ((blinkTask != null) && (timeCurrentView != null)) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");

                        break;

                    // Stopped resets the seek bar and time, shows play, stops the blink, and
                    // blanks the title unless it is the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if ((blinkTask != null) && (timeCurrentView != null)) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if ((statusText != null) && !(statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }

                        break;

                    // Playing refreshes from the service, which also restarts the once-a-second
                    // update loop.
                    case Playing:
                        updateUiFromService();

                        updatePlayPauseButtons(true);

                        if ((blinkTask != null) && (timeCurrentView != null)) {
                            blinkTask.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);

                        if (blinkTask != null) {
                            blinkTask.start();
                        }

                        break;

                    default:
                        break;
                }

                // The list redraws after every state change so that rows can reflect the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position extra counts as 0.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
                else {
                    int progress = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            }
            else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingTextMessage = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track string. While the service is stopped and a
                // title other than no_track is shown, the new text is replaced by a blank title.
                if ((nowPlayingTextMessage == null) || (nowPlayingTextMessage.length() == 0)) {
                    nowPlayingTextMessage = getString(R.string.no_track);
                }
                else if((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !(statusText.equals(getString(R.string.no_track)))
                        ){
                    nowPlayingTextMessage = "";
                }

                setTrackTitle(nowPlayingTextMessage);
            }
            else if (!"net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action) &&
                    "net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                // Errors replace the title with their message when one is given.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Brings the cache state of the playlist's tracks up to date
    final class CacheSyncTask extends AsyncTask {
        /**
         * The activity whose playlist and services the task reads; it must be assigned before
         * execute.
         */
        Radio230550 activity;

        /**
         * Reconciles each tracked cache entry of the playlist with the files on disk and, when the
         * playback service exists, with what it is playing. It returns whether any entry changed,
         * so onPostExecute knows to redraw, and the loops stop early once the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean playlistModified = false;

            if ((currentPlaylist != null) && (activity.audioCacheService != null)) {
                // The first flag decides whether cached files may be kept, the second whether
                // queued downloads may start.
                boolean onWifi = NetworkState.isStorageAvailable();
                boolean onMobile = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean sameList =
                            activity.playlist.isSamePlaylist(
                                    activity.audioService.getPlaylist()
                            );

                    // With the service on another list, rows are compared with AudioItem.empty(),
                    // and sameList being false already keeps every row from being treated as
                    // current.
                    AudioItem currentItem =
                            (sameList ?
                                    activity.audioService.getCurrentItem() :
                                    AudioItem.empty());

                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null) {
                            String uri = item.uri;
                            boolean sameItem = item.isSameAs(currentItem);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A flagged entry loses its flag when its file is missing or
                                // keeping is not allowed. A downloaded but unflagged entry is
                                // flagged when its file exists and keeping is allowed, and is
                                // otherwise reset to NONE.
                                if (cacheItem.cached) {
                                    if (!(onWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        // Unflag
                                        activity.audioCacheService.setFlag(uri, false);
                                        playlistModified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Flag cached file to be kept
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        // Mark as not cached
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    playlistModified = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;

                                // Queued entries start downloading when the second flag allows it
                                // and the item is a downloadable non-stream. Entries marked
                                // PLAYING or STREAMING that are not the service's current item
                                // become STOPPED.
                                if (onMobile && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (item.isDownloadable() &&
                                            !item.type.isLiveStream()
                                            ) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!sameList || !sameItem)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    playlistModified = true;
                                }
                            }

                            // The current track's entry copies the service state: STREAMING or
                            // PLAYING while playing, PAUSED while paused. Any other service state
                            // leaves the entry untouched.
                            if (sameList && sameItem) {
                                // We are showing current track
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    cacheState =
                                            activity.audioService.isStreaming() ?
                                                    CacheItem.CacheState.STREAMING :
                                                    CacheItem.CacheState.PLAYING;
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setState(uri, cacheState);
                                playlistModified = true;
                            }
                        }
                    }
                }
                else {
                    // Without the playback service, only the flag and file checks run.
                    int size = activity.playlist.size();
                    for (int i = 0; (i < size) && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    // Unflag
                                    activity.audioCacheService.setFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        // Flag cached file to be kept
                                        activity.audioCacheService.setFlag(uri, true);
                                    }
                                    else {
                                        // Mark as not cached
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                playlistModified = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return(new Boolean(playlistModified));
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only for an uncancelled task that changed something, and only while the list
            // exists.
            Boolean playlistModified = (Boolean) result;

            if (!isCancelled() && playlistModified && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
