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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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
 * Acts as its own click listener for the play, pause and stop buttons and as the adapter's
 * item-click and context-menu listener, so taps and long-presses on rows arrive in onItemClick and
 * onItemContextMenu with the row's playlist index.
 */
public class Radio230613 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Extra keys read by the playlist manager service: expandPlaylist sends the four
     * resource-array ids and the save-after-expanding flag under these keys,
     * loadPlaylistWithMaxAge sends the age limit, and the download-then-play menu action sends the
     * manager prefix and a PendingIntent that loads the saved playlist.
     */
    private static final String TRACK_TYPES_RES_ID_KEY = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String SAVE_AFTER_EXPANDING_KEY = "net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String MAX_AGE_MILLISECS_KEY = "net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String PLAYLIST_MANAGER_PREFIX_KEY = "net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String PLAYLIST_LOAD_INTENT_KEY = "net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT";
    private static final String FILES_RES_ID_KEY = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID";
    private static final String TITLES_RES_ID_KEY = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID";
    private static final String DESCRIPTIONS_RES_ID_KEY = "net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static boolean flagEnabled = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached, passing the "material" tag.
     */
    private static MivorioActivity.ParentChecker helper;
    /**
     * Tied to the thread that constructs the activity; showTrackInfo and onPrepareDialog post
     * dialog changes through it, so those changes run after the current call has returned.
     */
    private final Handler handler;
    /**
     * Position loop: each run reads the service position once and reposts itself 1000 ms later
     * only while the service reports playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater;
    /**
     * Connection to the playback service; onStart and playTrack bind it, onStop unbinds it.
     */
    private ServiceConnection playerConnection;
    /**
     * Connection to the cache service; its callbacks set cacheService and cacheBound, and a
     * disconnect also drops pendingTask.
     */
    private ServiceConnection cacheConnection;
    /**
     * Blinks the current-time text; started while the service is paused on this playlist, and
     * stopped, with the text made visible again, on the Preparing, Playing and Stopped states.
     * onDestroy stops it as well.
     */
    private Blinker blinkHelper;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * -1 means unset; onCreate replaces it with AppTitles.getDefaultIndex.
     */
    int sourceId;
    /**
     * Scroll offset of the track info dialog: onSaveInstanceState reads it from the live dialog,
     * onPrepareDialog re-applies it, and showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;
    /**
     * Texts of the track info dialog, one section each; onPrepareDialog hides any section but the
     * title whose text is null or empty and shows a no-title text in place of an empty title. All
     * six survive recreation through the saved bundle.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up: the track-info menu entry
     * sets it, onPrepareDialog(3) reads it to choose a loader, and showTrackInfo, a cancel or a
     * load failure clears it. A non-null value in the saved bundle makes onCreate treat track info
     * as being restored.
     */
    AudioItem gettingTrackInfo;
    /**
     * Loader started by onPrepareDialog(3); kept so cancelling the progress dialog or onDestroy
     * can cancel it.
     */
    TrackInfoTask infoLoadTask;
    /**
     * Uri compared by isNewTrackHtml: when a live stream's uri equals it, no stream info fetch
     * starts and the dialog opens with empty stream info. Being volatile, a write from another
     * thread is seen here at once.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog should be open; set by showTrackInfo, cleared by the
     * dialog's OK button and by its cancel, and saved across recreation. onCreate uses it to
     * request a max age of 0 instead of one day for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * Sound-setting request parked while a permission dialog or the settings screen is open; -1 in
     * both means nothing is pending. The request code is 1, 2 or 3 (ringtone, notification, alarm)
     * and the index is the track's playlist position.
     */
    private int pendingRequestCode;
    private int pendingTrackIndex;
    private View trackInfoView;
    private Playlist playlist;
    /**
     * serviceBound is set only by onServiceConnected; serviceBindPending covers the gap between
     * bindService and that callback so onStart and playTrack do not bind twice, and onStop unbinds
     * when either is set.
     */
    private boolean serviceBound;
    private boolean serviceBindPending;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheHelper pendingTask;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType playerType;
    /**
     * Colour applied to the control icons and texts by applyToolbarColors; the constructor's
     * starting value stays when the theme has no toolbar theme.
     */
    private int toolbarColor;
    private int accentColor;
    private Toast toast;
    private MenuItem refreshMenuItem;
    /**
     * Last swatch colour other than -1 from onToolbarSwatchReady, used as the background of the
     * controls.
     */
    private int swatchColor;
    /**
     * True when the resource arrays describe a playlist the manager must expand; then onCreate
     * loads the saved JSON instead of building the list directly, onStop saves it, and onRestart
     * reloads or re-expands it. Saved across recreation.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the playlist and the service are available, and the
     * flag is cleared after the attempt.
     */
    private boolean autoPlayFirst;
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    private boolean shareMenuVisible;
    /**
     * Last text passed to setTrackTitle, kept even without a title view so it can be saved and
     * restored; the Stopped and now-playing handlers compare it with the no_track text.
     */
    private String statusText;
    /**
     * Keeps the refresh item in the options menu; set when the playlist is expandable, saved
     * across recreation.
     */
    private boolean needRefreshAction;
    /**
     * Set when startRefreshAnimation runs before the menu exists, so onCreateOptionsMenu starts
     * the animation once the refresh item has been created; saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Phase of the blinking time text: true means the next blink makes the text visible again.
     */
    private boolean timeBlinkOn;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean configChanging;
    /**
     * Display rotation read in onCreate; -1 until then.
     */
    private int displayRotation;
    /**
     * Track index asked for by the launching intent's AutoPlayTrack extra, -1 for none; consumed
     * once by refreshPlaylistAdapter or onServiceConnected, whichever first finds both a playlist
     * and the service.
     */
    private int autoPlayTrack;


    static {

        // Created once when the class loads and shared by every instance.
        helper = new MivorioActivity.ParentChecker();
    }

    /**
     * Sets the -1 markers for none, the permission flags (only sharing on) and the Handler, and
     * builds the two service connections, the blinker and the progress loop as inner objects that
     * read and write this activity's fields.
     */
    public Radio230613() {

        this.sourceId = -1;
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        this.toolbarColor = -536870913;
        this.accentColor = -536870913;
        this.serviceBound = false;
        this.serviceBindPending = false;
        this.ringtoneAllowed = false;
        this.notificationAllowed = false;
        this.alarmAllowed = false;
        this.shareAllowed = true;
        this.shareMenuVisible = true;
        this.timeBlinkOn = false;
        this.handler = new Handler();
        this.displayRotation = -1;
        this.autoPlayTrack = -1;
        this.playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {

                // The service is reached through the binder's serviceRef; the checks below allow
                // for it being null.
                Radio230613.this.audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
                Radio230613.this.serviceBound = true;
                Radio230613.this.updatePlaybackUi();
                // Restarts the blinking time if the service was already paused on this playlist
                // when the activity reconnected.
                if (Radio230613.this.audioService != null && Radio230613.this.isPlayingCurrentPlaylist() &&
                        Radio230613.this.audioService.getState() ==
                                AudioService.PlaybackState.Paused)
                    if (Radio230613.this.blinkHelper != null)
                        Radio230613.this.blinkHelper.start();
                // Reconcile playlists: a non-empty service playlist that is the same playlist
                // replaces the activity's own, so both share one object, current index and state;
                // an empty or missing one is replaced by the activity's; a different non-empty one
                // is left as it is.
                if (Radio230613.this.playlist != null && Radio230613.this.audioService != null) {
                    final Playlist servicePlaylist = Radio230613.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Radio230613.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Radio230613.this.playlist = servicePlaylist;
                            // Same player-type value and auto-resume setting that playTrack
                            // applies when handing this playlist to the service.
                            Radio230613.this.audioService.playerType = 3;
                            Radio230613.this.audioService.setAutoResume(false);
                            // The adapter is pointed at the adopted instance so the list draws
                            // from the same object the service updates.
                            final PlaylistAdapter adapter = (PlaylistAdapter) Radio230613.this.recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.setPlaylist(servicePlaylist);

                        }
                    } else {
                        Radio230613.this.audioService.setPlaylist(Radio230613.this.playlist);
                        Radio230613.this.audioService.playerType = 3;
                        Radio230613.this.audioService.setAutoResume(false);

                    }
                    // Auto-play waits for the service connection. A requested track takes
                    // precedence over autoPlayFirst, and both are cleared, so a later reconnect
                    // does not start playback again. As in refreshPlaylistAdapter, the requested
                    // track plays only if the service is stopped, or paused on another playlist.
                    if (Radio230613.this.autoPlayTrack >= 0) {

                        // Example: service paused on another playlist, so the requested track
                        // starts; service playing anything, or paused on this playlist, so the
                        // request is dropped without playing.
                        if (Radio230613.this.audioService.isStopped() || (Radio230613.this.audioService.isPaused()
                                && !Radio230613.this.playlist.isSamePlaylist(servicePlaylist)))
                            Radio230613.this.playTrack(Radio230613.this.autoPlayTrack);
                        Radio230613.this.autoPlayTrack = -1;
                        Radio230613.this.autoPlayFirst = false;

                    } else if (Radio230613.this.autoPlayFirst) {

                        // Unlike the requested-track branch, track 0 starts here without checking
                        // the service state.
                        Radio230613.this.playTrack(0);
                        Radio230613.this.autoPlayFirst = false;

                    }
                }
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {

                // Only the flag is cleared; audioService keeps its reference until onDestroy, so
                // null checks on it still pass after a disconnect.
                Radio230613.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {

                // The cache service comes through the same ServiceBinder type as the player
                // service.
                Radio230613.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio230613.this.cacheBound = true;
                // The shared cache file is selected first, then this screen's own cache file is
                // merged into it.
                Radio230613.this.cacheService.changeCacheFile("audio_cache.dat");
                Radio230613.this.cacheService.mergeCacheFile("Radio230613_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {

                Radio230613.this.cacheBound = false;
                // pendingTask is dropped together with the binding.
                Radio230613.this.pendingTask = null;
            }
        };
        // Each blink flips the time text between VISIBLE (0) and INVISIBLE (4); INVISIBLE keeps
        // the text's space in the layout, so neighbouring controls do not shift. Starting from
        // timeBlinkOn false, the first run hides the text.
        this.blinkHelper = new Blinker(new Runnable() {
            @Override
            public final void run() {

                if (Radio230613.this.currentTimeView != null) {
                    TextView timeView;
                    int visibility;
                    if (Radio230613.this.timeBlinkOn) {
                        timeView = Radio230613.this.currentTimeView;
                        visibility = 0;
                    } else {
                        timeView = Radio230613.this.currentTimeView;
                        visibility = 4;
                    }
                    timeView.setVisibility(visibility);
                    Radio230613.this.timeBlinkOn = !Radio230613.this.timeBlinkOn;
                }
            }
        });
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {

                // With audioService null the run does nothing and posts nothing, which ends the
                // loop.
                if (Radio230613.this.audioService != null) {
                    int currentPosition;
                    if (Radio230613.this.seekBar != null) {
                        currentPosition = Radio230613.this.audioService.getPosition();
                        // A position of -1 means the service has none; the time shows 0:00 and the
                        // seek bar receives the -1 unchanged.
                        if (currentPosition != -1) {

                            Radio230613.this.seekBar.setProgress(currentPosition);
                            Radio230613.this.setCurrentTimeText(TimeFormatter.format(currentPosition));

                        } else {

                            Radio230613.this.seekBar.setProgress(currentPosition);
                            Radio230613.this.setCurrentTimeText("0:00");

                        }
                        // Reposts on the seek bar when it exists, else on the time view;
                        // updatePlaybackUi and onStop remove the callback from both views, so
                        // either choice can be cancelled.
                        if (Radio230613.this.audioService.isPlaying()) {

                            Radio230613.this.seekBar.postDelayed(Radio230613.this.progressUpdater, 1000L);

                        }
                    } else {

                        // Without a seek bar only the time text is updated, by the same -1 rule.
                        currentPosition = Radio230613.this.audioService.getPosition();
                        if (currentPosition != -1) {

                            Radio230613.this.setCurrentTimeText(TimeFormatter.format(currentPosition));

                        } else {

                            Radio230613.this.setCurrentTimeText("0:00");

                        }
                        if (Radio230613.this.audioService.isPlaying()) {

                            Radio230613.this.currentTimeView.postDelayed(Radio230613.this.progressUpdater, 1000L);

                        }
                    }
                }
            }
        };
    }

    /**
     * Builds the "listening to" text for one item. Example: title "Song", album "A", no artist,
     * year "1999" gives "Song (A, 1999)". With a shareable uri, a space and the uri follow. An
     * empty title uses the uri alone. A null item gives an empty description. A non-empty
     * description goes through the listening_to format string; an empty one is returned as "".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String description = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;

                if ((album != null) && (album.length() > 0))
                    hasAlbum = true;
                if ((artist != null) && (artist.length() > 0))
                    hasArtist = true;
                if ((year != null) && (year.length() > 0))
                    hasYear = true;
                // The parenthesised part appears only when at least one of album, artist and year
                // is non-empty, in that order and comma-separated; e.g. artist "B" and year "2001"
                // with no album give "Song (B, 2001)".
                if (hasAlbum || hasArtist || hasYear) {

                    String text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist)
                            text += ", " + artist;
                        if (hasYear)
                            text += ", " + year;

                    } else if (hasArtist) {

                        text += artist;
                        if (hasYear)
                            text += ", " + year;

                    } else if (hasYear) {

                        text += year;

                    }

                    title = text + ")";
                }

                if (audioItem.isRemote()) {
                    // title is non-empty on this branch, so exactly one space separates it from
                    // the uri.
                    description = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    description = title;
                }
            } else {
                // A null or empty uri leaves the description empty, so the method returns "" and
                // the share callers fall back to the app title.
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0))
                    description = audioItem.uri;
            }
        }
        return description.length() > 0 ? this.getString(R.string.listening_to, description) : "";
    }

    /**
     * Entry point for setting a track as a sound once write-settings access is settled: it parks
     * the request, makes sure WRITE_EXTERNAL_STORAGE is granted, then maps request code 1, 2 or 3
     * to sound type 1, 2 or 4 for setTrackAsSoundType. When the permission is missing, the work
     * continues in onRequestPermissionsResult, which reads the parked track index.
     */
    private void setTrackAsSound(final int requestCode, final int trackIndex) {
        this.pendingRequestCode = requestCode;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when granted; any other value starts
        // the permission flow.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system advises a rationale, the explanation dialog comes first and only its
            // OK button goes on to ask for the permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {

                        // -1 is the positive (OK) button and -2 the negative one, since
                        // showPermissionDialog gives both buttons this listener; any other value
                        // also drops the parked request.
                        switch (which) {
                            default: {
                                Radio230613.this.pendingRequestCode = -1;
                                Radio230613.this.pendingTrackIndex = -1;
                                return;
                            }
                            case -1: {
                                // The parked request code is passed so onRequestPermissionsResult
                                // can tell which sound type was asked for.
                                ActivityCompat.requestPermissions(Radio230613.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio230613.this.pendingRequestCode);
                                return;
                            }
                            case -2: {
                                Radio230613.this.pendingRequestCode = -1;
                                Radio230613.this.pendingTrackIndex = -1;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {

                        Radio230613.this.pendingRequestCode = -1;
                        Radio230613.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // No rationale needed: ask straight away, keeping the parked values for the result
            // callback.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission already held. Example: request code 3 (alarm) becomes sound type 4; any code
        // other than 1, 2 or 3 only clears the parked request.
        switch (requestCode) {
            case 1: {
                this.setTrackAsSoundType(trackIndex, 1);
                break;
            }
            case 2: {
                this.setTrackAsSoundType(trackIndex, 2);
                break;
            }
            case 3: {
                this.setTrackAsSoundType(trackIndex, 4);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved Radio230613_playlist.json, passing the
     * caller's age limit in milliseconds. The outcome arrives later as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast; the latter makes the receiver expand the playlist from
     * resources instead.
     */
    private void loadPlaylistWithMaxAge(long n) {
        final Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230613.PlaylistManager.action.LOAD", null, this, Radio230613_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230613_playlist.json");
        intent.putExtra(MAX_AGE_MILLISECS_KEY, n);
        this.startService(intent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button constant; the
     * cancel listener covers a cancelled dialog, such as one closed with the back key.
     */
    private void showPermissionDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Result path of a track info load: it drops the loader references at once, then on the
     * handler closes progress dialog 3, fills the dialog fields and opens track info dialog 2,
     * whose views onPrepareDialog fills from those fields.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.infoLoadTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {

                    Radio230613.this.removeDialog(3);
                    String trackInfoShoutcast = "";
                    // ShoutcastInfo.empty() is compared by reference, so only that exact object
                    // counts as no stream info.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        final String property = System.getProperty("line.separator");
                        String string;
                        // With a current song the title becomes the item title, a blank line and
                        // the song, e.g. "Station", two line separators, then "Song".
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            string = audioItem.title + property + property + shoutcastInfo.getSongTitle();
                        } else {
                            string = audioItem.title;
                        }
                        Radio230613.this.trackInfoTitle = string;
                        // Five lines joined by the platform line separator, none after the last:
                        // online or offline by status (any non-zero value counts as online),
                        // current and unique listeners, peak, maximum and bitrate.
                        trackInfoShoutcast += Radio230613.this.getString((shoutcastInfo.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + property;
                        trackInfoShoutcast += Radio230613.this.getString(R.string.metadata_current_listeners, new Object[]{shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners}) + property;
                        trackInfoShoutcast += Radio230613.this.getString(R.string.metadata_peak_listeners, new Object[]{shoutcastInfo.peakListeners}) + property;
                        trackInfoShoutcast += Radio230613.this.getString(R.string.metadata_max_listeners, new Object[]{shoutcastInfo.maxListeners}) + property;
                        trackInfoShoutcast += Radio230613.this.getString(R.string.metadata_bitrate, new Object[]{shoutcastInfo.bitrate});
                    } else {
                        Radio230613.this.trackInfoTitle = audioItem.title;
                    }
                    Radio230613.this.trackInfoShoutcast = trackInfoShoutcast;
                    // Artist, album and year are blanked, so onPrepareDialog hides those sections
                    // for any item shown this way.
                    Radio230613.this.trackInfoArtist = "";
                    Radio230613.this.trackInfoAlbum = "";
                    Radio230613.this.trackInfoYear = "";
                    Radio230613.this.trackInfoDescription = audioItem.description;
                    // A new dialog starts scrolled to the top.
                    Radio230613.this.trackInfoScrollY = 0;
                    Radio230613.this.showingTrackInfo = true;
                    Radio230613.this.showDialog(2);
                    Radio230613.this.isNewTrackHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies a shuffle mode to the activity's playlist and to the service's playlist (which may
     * be the same object), then stores its name under PLAYLIST_MODE so getPlaybackMode and later
     * playlist builds pick it up. A null or empty message shows no toast, which is how the options
     * menu calls it.
     */
    private void setPlaylistMode(final Playlist.ShuffleMode shuffleMode, final String message) {
        if (this.playlist != null)
            this.playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist;
        if (this.audioService != null)
            servicePlaylist = this.audioService.getPlaylist();
        else
            servicePlaylist = null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously before returning.
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
            this.showToast(message);
    }

    /**
     * Sets the repeat mode on the service and on the activity's playlist and stores it under
     * REPEAT_MODE; playlists that arrive through PlaylistManagerReceiver are reset to
     * RepeatMode.OFF regardless.
     */
    private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
        if (this.audioService != null)
            this.audioService.setRepeatMode(repeatMode);
        if (this.playlist != null)
            this.playlist.repeatMode = repeatMode;
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (message != null && message.length() > 0)
            this.showToast(message);
    }

    /**
     * Exactly one of play and pause is visible: pause (0 is VISIBLE, 8 is GONE) only when the
     * caller says playing and the service is on this playlist, play otherwise. Buttons are looked
     * up lazily and skipped when the layout lacks them.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean currentPlaylist = b && this.isPlayingCurrentPlaylist();
        if (this.playButton == null)
            this.playButton = ((ImageButton) this.findViewById(R.id.play));
        if (this.playButton != null) {
            if (currentPlaylist)
                this.playButton.setVisibility(8);
            else
                this.playButton.setVisibility(0);
        }
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
        if (this.pauseButton != null) {
            if (currentPlaylist)
                this.pauseButton.setVisibility(0);
            else
                this.pauseButton.setVisibility(8);
        }
    }

    /**
     * True for a non-null uri that differs from lastBadHtml; a null uri gives false, so such a
     * stream shows empty info instead of starting a fetch.
     */
    private boolean isNewTrackHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * False without a cache service or with a null or empty name; otherwise asks the cache service
     * for the file's path and checks that file on disk.
     */
    private boolean cachedFileExists(final String fileName) {
        return this.cacheService != null && fileName != null && fileName.length() > 0 && new File(this.cacheService.getPath(fileName)).exists();
    }

    /**
     * Reuses one Toast, created on first use, and only changes its text, so back-to-back messages
     * share one toast; null or empty text shows nothing.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null)
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    /**
     * Parks the sound request and explains why settings access is needed; OK opens the system
     * write-settings screen for this package with request code 50, and onActivityResult resumes
     * the parked request when access was granted. Any other choice clears it.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingTrackIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingTrackIndex = pendingTrackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {

                switch (which) {
                    default: {
                        Radio230613.this.pendingRequestCode = -1;
                        Radio230613.this.pendingTrackIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                        Radio230613.this.startActivityForResult(intent, 50);
                        return;
                    }
                    case -2: {
                        Radio230613.this.pendingRequestCode = -1;
                        Radio230613.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {

                Radio230613.this.pendingRequestCode = -1;
                Radio230613.this.pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Looks up the time view lazily; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null)
            this.currentTimeView = ((TextView) this.findViewById(R.id.time_current));
        if (this.currentTimeView != null)
            this.currentTimeView.setText(text);
    }

    /**
     * Picks the control colour and applies it. -1 means no colour given: the text colour of the
     * toolbar theme is used, and with no toolbar theme the previous toolbarColor stays. SRC_IN
     * keeps each icon's shape and replaces its colours with the control colour; the title and time
     * texts take the same colour.
     */
    private void applyToolbarColors(int toolbarBackgroundColor) {
        if (toolbarBackgroundColor == -1) {
            final int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarBackgroundColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.toolbarColor = toolbarBackgroundColor;
            }
        } else {
            this.toolbarColor = toolbarBackgroundColor;
        }
        // The accent starts as the control colour and becomes the theme's tint of it only when a
        // toolbar theme exists.
        this.accentColor = this.toolbarColor;
        final int toolbarThemeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0)
            this.accentColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarThemeResId), this.toolbarColor);

        final ImageView play = (ImageView) this.findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        final ImageView pause = (ImageView) this.findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
        final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setTextColor(this.toolbarColor);
        final TextView currentTimeView = (TextView) this.findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setTextColor(this.toolbarColor);
        final ImageView stop = (ImageView) this.findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(this.toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Validates and hands off one sound-setting job; each failed check shows a long toast and
     * stops. Checks in order: external storage mounted, a playlist, a valid index with an item,
     * not a live stream, and for ringtones (type 1) a phone radio. On success SetRingtoneService
     * gets the item, the playlist folder and the type. soundType must be 1, 2 or 4, because
     * getSoundTypeName throws for any other value when a message names the type.
     */
    private void setTrackAsSoundType(final int n, final int soundType) {
        final String external_storage_state = Environment.getExternalStorageState();
        if (!"mounted".equals(external_storage_state)) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (this.playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(n))
            item = this.playlist.getItem(n);
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        // Live streams are refused for every sound type.
        if (item.type.isLiveStream()) {
            Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, new Object[]{this.getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
            return;
        }
        if (!this.hasTelephony() && soundType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", soundType);
        this.startService(intent);
    }

    /**
     * statusText is updated before the view lookup, so the text is saved and restored even when no
     * title view exists.
     */
    private void setTrackTitle(final String s) {
        this.statusText = s;
        if (this.trackTitleView == null)
            this.trackTitleView = ((TextView) this.findViewById(R.id.track_title));
        if (this.trackTitleView != null)
            this.trackTitleView.setText(s);
    }

    /**
     * Starts track n through the service. The current index moves first, even when the adapter has
     * no item at n and the method returns early. The playlist is handed to the service and a play
     * intent carries the index; when not bound yet, the same intent binds the service and
     * onServiceConnected updates the UI, otherwise the UI is updated at once. With no service
     * reference only the index moves.
     */
    private void playTrack(final int n) {
        if (this.playlist != null)
            this.playlist.setCurrentIndex(n);
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(n) : null) == null)
            return;
        if (this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, (Class<?>) this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", n);
            this.startService(intent);
            // Dropping the view reference makes updatePlaybackUi fetch the now-playing title
            // again, since it sets the title only when trackTitleView is null.
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindPending = true;
                // Flag 1 is BIND_AUTO_CREATE; serviceBindPending stops onStart from binding a
                // second time before the callback arrives.
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.updatePlaybackUi();
            }
        }
    }

    /**
     * Maps sound type 1, 2 or 4 to the ringtone, notification or alarm text; other values throw
     * IllegalArgumentException.
     */
    private String getSoundTypeName(final int n) {
        int resId;
        switch (n) {
            default: {
                throw new IllegalArgumentException("Invalid type: " + n);
            }
            case 1: {
                resId = R.string.ringtone;
                break;
            }
            case 2: {
                resId = R.string.notification_sound;
                break;
            }
            case 4: {
                resId = R.string.alarm_sound;
                break;
            }
        }
        return this.getString(resId);
    }

    /**
     * Returns "radio_event": the lower-cased activity type plus a suffix.
     */
    private static String getEventKey() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to build the playlist from the four resource arrays and save it to
     * Radio230613_playlist.json afterwards, seeding the manager with an empty playlist that
     * carries the same name and id as the list onCreate builds directly, the current shuffle mode
     * and repeat OFF. The refresh animation runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING
     * broadcast stops it.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230613.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio230613_PlaylistManager.class);
        final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio230613/radio_playlist_790958_260045_230613";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaybackMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = (this.getClass().getName());
        // The seed playlist is placed in the manager's shared slot before the intent is sent.
        Radio230613_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra(FILES_RES_ID_KEY, R.array.Radio230613_track_files);
        intent.putExtra(TITLES_RES_ID_KEY, R.array.Radio230613_track_titles);
        intent.putExtra(DESCRIPTIONS_RES_ID_KEY, R.array.Radio230613_track_descriptions);
        intent.putExtra(TRACK_TYPES_RES_ID_KEY, R.array.Radio230613_track_types);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230613_playlist.json");
        intent.putExtra(SAVE_AFTER_EXPANDING_KEY, true);
        this.startService(intent);
        this.startRefreshAnimation();
    }

    /**
     * Shows the activity's playlist and may start auto-play. The adapter is created once, with
     * this activity as its click and context-menu listener, and afterwards only receives the new
     * playlist. The list scrolls to the listIndex saved by savePlaybackState, 0 if none. Auto-play
     * runs only with both playlist and service present; otherwise the flags wait for
     * onServiceConnected.
     */
    private void refreshPlaylistAdapter() {
        if (this.recyclerView == null)
            return;
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio230613));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(this.playlist);

        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null)
                this.layoutManager.scrollToPosition(listIndex);

        }
        if (this.playlist != null && this.audioService != null) {
            // The request is consumed whether or not it plays, and autoPlayFirst is cleared with
            // it below.
            if (this.autoPlayTrack >= 0) {

                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
                    this.playTrack(this.autoPlayTrack);
                this.autoPlayTrack = -1;

            } else {
                // autoPlayFirst follows the same service-state rule here, whereas
                // onServiceConnected plays track 0 without it.
                if (!this.autoPlayFirst)
                    return;
                final boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !samePlaylist))
                    this.playTrack(0);
            }
            this.autoPlayFirst = false;
        }
    }

    /**
     * Private preferences file holding PLAYLIST_MODE and REPEAT_MODE, reached by name.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", 0);
    }

    /**
     * A stored PLAYLIST_MODE wins; otherwise the activity playlist's mode, then the service's,
     * then SEQUENTIAL. Enum.valueOf throws IllegalArgumentException when the stored name matches
     * no ShuffleMode.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        final SharedPreferences preferences = this.getAudioPreferences();
        final String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffle_mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        if (shuffle_mode == null) {
            if (this.playlist != null) {
                shuffle_mode = this.playlist.shuffleMode;

            } else if (this.audioService != null) {

                shuffle_mode = this.audioService.getShuffleMode();

            } else {

                shuffle_mode = Playlist.ShuffleMode.SEQUENTIAL;

            }
        }
        return shuffle_mode;
    }

    /**
     * Saves the first fully visible row, 0 when none is fully visible (-1), so
     * refreshPlaylistAdapter can scroll back to it; with a playlist it also saves the playback
     * state name and current index. Nothing is saved before the layout manager exists.
     */
    private void savePlaybackState() {
        if (this.layoutManager == null)
            return;
        int n = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (n == -1)
            n = 0;
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final SharedPreferences.Editor edit = preferences.edit();
            if (edit != null) {
                edit.putInt("listIndex", n);
                if (this.playlist != null) {
                    edit.putString("playerState", playlist.playbackState.name());
                    edit.putInt("currentTrack", playlist.getCurrentIndex());

                }
                edit.commit();
            }
        }
    }

    // Hands the playlist to the service, keeping the service's current track when it plays the same playlist.
    private void syncPlaylistWithService(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service holds something other than the activity's current playlist, it
                // must be the same playlist as newPlaylist, or nothing is handed over and the
                // service keeps its own list.
                if (!servicePlaylist.isEqualTo(this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                        return;
                    // Finds the service's current track in newPlaylist: the service index is used
                    // while it still points at the service's current item, else the item is
                    // searched, then its uri. Example: service at index 5 whose item now sits at 2
                    // gives index 2; a track not found leaves -1 and newPlaylist's index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1)
                                index = newPlaylist.indexOf(currentItem.uri);
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // newPlaylist takes the service's playback state whenever the service had a
                // playlist, before replacing that playlist in the service.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    /**
     * True when a service exists and its playlist is the same playlist as the activity's, in any
     * playback state; receivers and controls use it to tell whether the service is working on this
     * screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Before API 23 no runtime grant is needed to write system settings, and
     * Settings.System.canWrite exists only from API 23, so older versions return true without
     * calling it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as telephony present; phone type 0 (PHONE_TYPE_NONE)
     * counts as none and blocks ringtones.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Swaps the refresh item's icon for the refresh_progress layout. Before onCreateOptionsMenu
     * has created the item, only the flag is set, and that method starts the animation later.
     */
    private void startRefreshAnimation() {
        boolean startLater = false;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
        } else {
            startLater = true;
        }
        this.startProgressWhenReady = startLater;
    }

    /**
     * Restores the refresh icon and cancels any deferred start.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null)
            MenuItemCompat.setActionView(this.refreshMenuItem, (android.view.View) null);
        this.startProgressWhenReady = false;
    }

    /**
     * Brings the controls in line with the service, only when the service is on this playlist. The
     * title is fetched only while no title view is cached, so callers wanting a fresh title drop
     * trackTitleView first. While playing, the progress loop restarts; removing it from both views
     * first keeps a single chain of posts running.
     */
    private void updatePlaybackUi() {
        if (this.audioService != null && this.isPlayingCurrentPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null)
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                final int position = this.audioService.getPosition();
                if (position != -1)
                    this.setCurrentTimeText(TimeFormatter.format(position));
                else
                    this.setCurrentTimeText("0:00");
                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    if (this.seekBar != null)
                        this.seekBar.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.removeCallbacks(this.progressUpdater);
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                // No track loaded: the time shows 0:00.
                this.setCurrentTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Puts the activity's playlist in the manager's shared slot and asks the manager to save it to
     * Radio230613_playlist.json; the PLAYLIST_SAVED broadcast that follows changes nothing.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230613.PlaylistManager.action.SAVE", null, this, Radio230613_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230613_playlist.json");
        Radio230613_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(intent);
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row is
     * played.
     */
    @Override
    public final void onItemClick(final int n) {
        if (n < 0)
            return;
        this.playTrack(n);
        Radio230613.getEventKey();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for row n. Each entry's group id selects the action in
     * onContextItemSelected and its item id carries n. Track info (group 6) needs an item and
     * ringtone (1) also needs a phone radio. With the flag values the constructor sets, only track
     * info and share (4) appear.
     */
    @Override
    public final void onItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist == null || !playlist.isValidIndex(n))
            return;
        final AudioItem item = this.playlist.getItem(n);
        if (item != null) {
            contextMenu.setHeaderTitle(item.title);
            contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (this.ringtoneAllowed && this.hasTelephony())
            contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
        if (this.notificationAllowed)
            contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
        if (this.alarmAllowed)
            contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
        if (this.shareAllowed)
            contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Radio230613_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the write-settings screen opened by requestWriteSettingsPermission: with
     * access now granted the parked request continues into setTrackAsSound, which still checks
     * storage permission; without it the request is dropped.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1)
                    this.setTrackAsSound(this.pendingRequestCode, this.pendingTrackIndex);
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id; a null view is ignored.
     */
    @Override
    public void onClick(final View view) {
        if (view == null)
            return;
        final int id = view.getId();
        RecyclerView.Adapter adapter;
        // Play hands the activity's playlist to the service and resumes at its current index, 0
        // without a playlist.
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;
                final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, (Class<?>) this.audioService.getClass());
                int currentTrackIndex = 0;
                if (this.playlist != null)
                    currentTrackIndex = playlist.getCurrentIndex();
                intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", currentTrackIndex);
                intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                this.startService(intent);
                Radio230613.getEventKey();
                this.getActivityTitleForAnalytics();
            }
        } else {
            if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, (Class<?>) this.audioService.getClass()));
                    return;
                }
                return;
            }
            if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, (Class<?>) this.audioService.getClass()));
                    return;
                }
                return;
            }
            // Previous and next go to the service only when it is on this playlist; otherwise they
            // only move the playlist's cursor and redraw the list, starting nothing.
            if (id == R.id.prev) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getPreviousAction(), null, this, (Class<?>) this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            }
            if (id == R.id.next) {
                if (this.isPlayingCurrentPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, (Class<?>) this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    adapter = this.recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return;
            } else {
                // Shuffle toggles on the mode getPlaybackMode reports, so a stored preference, not
                // the playlist field, decides the next state; any mode other than SEQUENTIAL turns
                // shuffle off.
                if (id == R.id.indicator_shuffle) {
                    if (this.getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id != R.id.indicator_repeat)
                    return;
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; a missing playlist or mode counts
                // as OFF, so the first press gives ONE_TRACK.
                final Playlist.RepeatMode step = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                if (step == Playlist.RepeatMode.OFF) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                    return;
                }
                if (step == Playlist.RepeatMode.ONE_TRACK) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                    return;
                }
                if (step == Playlist.RepeatMode.ALL_TRACKS)
                    this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
            }
        }
    }

    /**
     * Runs the action chosen from a track's context menu: the group id picks the action and the
     * item id is the track's playlist index. Groups that break without acting still return true.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        // Groups 1 to 3 are ringtone, notification and alarm; the group number doubles as the
        // request code that setTrackAsSound maps to sound type 1, 2 or 4. Without write-settings
        // access the settings screen is opened first.
        switch (menuItem.getGroupId()) {
            case 1: {
                if (this.ringtoneAllowed) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsSound(1, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(1, itemId);
                    return true;
                }
                break;
            }
            case 2: {
                if (this.notificationAllowed) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsSound(2, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(2, itemId);
                    return true;
                }
                break;
            }
            case 3: {
                if (this.alarmAllowed) {
                    if (this.canWriteSettings()) {
                        this.setTrackAsSound(3, itemId);
                        return true;
                    }
                    this.requestWriteSettingsPermission(3, itemId);
                    return true;
                }
                break;
            }
            // Share sends the item's listening-to text; when the item yields no text, the
            // listening-to text with the app title for sourceId is sent instead.
            case 4: {
                if (this.shareAllowed) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            final String nowPlayingText = this.getNowPlayingText(item);
                            String string = nowPlayingText;
                            if (nowPlayingText.length() == 0)
                                string = this.getString(R.string.listening_to, new Object[]{AppTitles.getTitle(this, this.sourceId)});
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", string);

                        } else {

                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();

                        }
                    } else {

                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    }
                    if (intent != null) {
                        this.startActivity(intent);
                        return true;

                    }
                }
                break;
            }
            // Track info: storing the item and showing progress dialog 3 makes onPrepareDialog
            // start the matching loader.
            case 6: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.gettingTrackInfo = item;
                        this.showDialog(3);
                    }
                }
                break;
            }
            // Download and then play: a PLAY PendingIntent for the service carries the index,
            // player type, playlist id, manager prefix, title and a second PendingIntent that
            // loads the saved playlist. It goes to the cache service with the download, directly
            // when cacheService is set or inside a DOWNLOAD intent with AUTOPLAY true. Each
            // PendingIntent gets its own request code from RequestCodes.next().
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item == null || !item.isDownloadable() || item.type.isLiveStream())
                        break;
                    final int requestCode = RequestCodes.next();
                    final Playlist playlist = this.playlist;
                    final String title = item.title;
                    final Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", itemId);
                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                    if (playlist != null)
                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", playlist.id);
                    playIntent.putExtra(PLAYLIST_MANAGER_PREFIX_KEY, Radio230613_PlaylistManager.getPrefix());
                    if (title != null && !title.isEmpty())
                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);
                    final Intent loadIntent = Radio230613_PlaylistManager.createLoadIntent(this, "Radio230613_playlist.json");
                    playIntent.putExtra(PLAYLIST_LOAD_INTENT_KEY, PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    final PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                    // A null PendingIntent is reported as unable to start the audio service.
                    if (service != null) {
                        if (this.cacheService != null) {
                            this.cacheService.startDownload(item.uri, false, true, service);
                        } else {
                            final Intent downloadIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", service);
                            this.startService(downloadIntent);
                        }
                        Radio230613.getEventKey();
                        this.getActivityTitleForAnalytics();
                        return true;
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            // Download only: same item checks as group 11, with AUTOPLAY false when going through
            // an intent.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item.uri);
                            return true;
                        }
                        final Intent downloadIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                        this.startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            // Cancel works only through cacheService; without it nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        this.cacheService.cancelDownload(item.uri);
                        return true;
                    }
                    break;
                }
                break;
            }
            // Groups 14 and 15 both play the row.
            case 15:
            case 14: {
                this.playTrack(itemId);
                Radio230613.getEventKey();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pause and stop (16, 17) act only when the row is the current track of the playlist
            // the service is on.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, (Class<?>) this.audioService.getClass()));
                    return true;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.playerType = 3;
                    this.audioService.setAutoResume(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, (Class<?>) this.audioService.getClass()));
                    return true;
                }
                break;
            }
            // Resets the saved position to 0: for the service's current track the live position is
            // reset too, and the cache service records 0 for the uri when available. The list is
            // redrawn after either change.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean updated = false;
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.audioService.resetPosition();
                        if (this.cacheService != null)
                            this.cacheService.setValue(this.playlist.getUri(itemId), 0);
                        updated = true;
                    } else if (this.cacheService != null) {
                        this.cacheService.setValue(this.playlist.getUri(itemId), 0);
                        updated = true;
                    }
                    if (updated) {
                        final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                        break;
                    } else {
                        break;
                    }
                } else {
                    break;
                }
            }
            // Deletes the cached file, directly or through a DELETE intent to the cache service.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteItem(item.uri);
                            return true;
                        }
                        final Intent deleteIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item.uri);
                        this.startService(deleteIntent);
                        return true;
                    }
                    break;
                }
                break;
            }
            default: {
                return super.onContextItemSelected(menuItem);
            }
        }
        return true;
    }

    /**
     * Sets up views, restores saved state and starts getting a playlist. In order: inflate the
     * radio controls, wire the buttons and list, restore dialog and status fields from the bundle,
     * read the auto-play request on a fresh start, then load, build or wait for the playlist, and
     * finally set the volume stream, ad, rotation and colours.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(R.string.Radio230613_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps whatever id the inflated layout's root already has.
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null)
                viewStub.setVisibility(View.GONE);
        }
        if (this.playButton == null)
            this.playButton = ((ImageButton) this.findViewById(R.id.play));
        if (this.playButton != null)
            this.playButton.setOnClickListener(this);
        if (this.pauseButton == null)
            this.pauseButton = ((ImageButton) this.findViewById(R.id.pause));
        if (this.pauseButton != null)
            this.pauseButton.setOnClickListener(this);
        if (this.stopButton == null)
            this.stopButton = ((ImageButton) this.findViewById(R.id.stop));
        if (this.stopButton != null)
            this.stopButton.setOnClickListener(this);
        // R.id.recycler is required: recyclerView is dereferenced here and in later methods
        // without null checks.
        this.recyclerView = ((RecyclerView) this.findViewById(R.id.recycler));
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // Resolves the -1 marker to the app's default title index, used by the share fallback
        // texts.
        if (this.sourceId == -1)
            this.sourceId = AppTitles.getDefaultIndex(this);

        boolean restoringTrackInfo = false;
        if (bundle != null) {
            // Track info counts as being restored when the dialog was open or an item was being
            // fetched.
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.gettingTrackInfo = bundle.getParcelable("GettingTrackInfo");
            if (this.gettingTrackInfo != null)
                restoringTrackInfo = true;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null)
                this.setTrackTitle(this.statusText);
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        final Intent intent = this.getIntent();
        // The launching intent's auto-play request is honoured only on a fresh start, so
        // recreation after rotation does not replay it.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayFirst = false;
        // Manager idle: an expandable playlist is loaded from its saved file with a max age of one
        // day (86400000 ms), or 0 while track info is open or being restored; other playlists are
        // built straight from the resource arrays and shown at once.
        if (!Radio230613_PlaylistManager.isLoadingOrExpanding(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio230613_track_types, R.array.Radio230613_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                if (!this.showingTrackInfo && !restoringTrackInfo) {
                    n = 86400000L;
                } else {
                    n = 0L;
                }
                this.loadPlaylistWithMaxAge(n);

            } else {

                final Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio230613/radio_playlist_790958_260045_230613";
                final Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this, R.array.Radio230613_track_files, R.array.Radio230613_track_titles, R.array.Radio230613_track_descriptions, R.array.Radio230613_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = this.getPlaybackMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = (this.getClass().getName());
                this.playlist = tracksBuilder.build();
                this.refreshPlaylistAdapter();
            }
        } else {

            // Manager busy: its result arrives through the receiver registered in onStart; on a
            // fresh start only the flags are set, and the spinner resumes if it is expanding.
            if (bundle == null) {

                this.playlistExpandable = this.needRefreshAction = Playlist.isExpandable(this, R.array.Radio230613_track_types, R.array.Radio230613_track_files);

            }
            if (Radio230613_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        this.setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final WindowManager windowManager = (WindowManager) this.getSystemService(Context.WINDOW_SERVICE);
        final Display defaultDisplay = windowManager.getDefaultDisplay();
        if (defaultDisplay != null)
            this.displayRotation = defaultDisplay.getRotation();
        this.applyToolbarColors(-1);
    }

    /**
     * Creates dialog 2, the track info view, and dialog 3, the progress dialog shown while info
     * loads; onPrepareDialog fills each one on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                // The view is kept so onPrepareDialog and onSaveInstanceState can reach its
                // fields.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        Radio230613.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {

                        Radio230613.this.showingTrackInfo = false;
                    }
                }).create();
            }
            default: {
                return super.onCreateDialog(n);
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running loader and removes the dialog so the next request
                // builds a fresh one; with no loader running the cancel does nothing more.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {

                        if (Radio230613.this.infoLoadTask != null) {
                            Radio230613.this.infoLoadTask.cancel(true);
                            Radio230613.this.infoLoadTask = null;
                            Radio230613.this.gettingTrackInfo = null;
                            Radio230613.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Inflates the radio menu. Share is shown as an action with its icon (2 is
     * SHOW_AS_ACTION_ALWAYS) or removed; refresh is kept and remembered only when
     * needRefreshAction, and a deferred animation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareMenuVisible) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
            }
            if (item != null) {
                item.setShowAsAction(2);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                this.startRefreshAnimation();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Reloads the content ad into the container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info loader, stops the blinker and drops the service reference; unbinding
     * already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (this.infoLoadTask != null) {
            this.infoLoadTask.cancel(true);
            this.infoLoadTask = null;
        }
        this.gettingTrackInfo = null;
        if (this.blinkHelper != null)
            this.blinkHelper.stop();
        this.audioService = null;
        super.onDestroy();
    }

    /**
     * Handles menu choices; items it marks unhandled go on to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        boolean handled = true;
        switch (itemId) {
            default: {
                handled = false;
                break;
            }
            case R.id.share: {
                // Share text: with a service track, the service's now-playing text (skipping the
                // no_track text) plus the uri for remote items; else the playlist's current item;
                // else the app title.
                String str = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlaying = this.audioService.getNowPlayingText();
                    if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(this.getString(R.string.no_track))) {
                        str = this.getString(R.string.listening_to, new Object[]{nowPlaying});
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (str.length() > 0)
                            str += " ";
                        str += currentItem.uri;
                    }
                } else if (this.playlist != null && playlist.getCurrentIndex() != -1) {

                    str = this.getNowPlayingText(playlist.getCurrentItem());

                }
                if (str.length() == 0) {
                    str = this.getString(R.string.listening_to, new Object[]{AppTitles.getTitle(this, this.sourceId)});
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", str);
                this.startActivity(intent);
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null)
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null)
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                else
                    handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null)
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                else
                    handled = false;
                break;
            }
            // Refresh saves the scroll position before re-expanding the playlist from resources.
            case R.id.refresh: {
                this.savePlaybackState();
                this.expandPlaylist();
                Radio230613.getEventKey();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Shuffle items change the mode and still pass the item to the superclass.
            case R.id.shuffle_mode_off: {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, (Class<?>) this.audioService.getClass()));
                    break;
                }
                break;
            }
            // Answers with the no-current-track toast in every case.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            }
        }
        if (!handled)
            return super.onOptionsItemSelected(menuItem);
        return true;
    }

    /**
     * Saves scroll position and playback state each time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.configChanging = false;
    }

    /**
     * Fills dialogs each time they are shown. For dialog 2, each section but the title shows its
     * heading, line and text only when its text is non-empty. For dialog 3 it picks and starts the
     * loader whose result ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Skipped when track info should not be showing or the view was never created.
            if (!this.showingTrackInfo || this.trackInfoView == null)
                return;
            final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
            if (textView != null) {
                String text = this.trackInfoTitle;
                if (text == null || text.length() <= 0) {
                    text = this.getString(R.string.track_has_no_title);
                }
                textView.setText(text);
            }
            final View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
            final View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
            final TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
            if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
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
            final View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
            final View albumLine = this.trackInfoView.findViewById(R.id.album_line);
            final TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
            if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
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
            final View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
            final View yearLine = this.trackInfoView.findViewById(R.id.year_line);
            final TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
            if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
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
            final View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
            final View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
            final TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
            if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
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
            final View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
            final View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
            final TextView descriptionText = (TextView) this.trackInfoView.findViewById(R.id.description_text);
            if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    // Scrolling is posted so it runs after the new text is laid out;
                    // trackInfoScrollY is 0 for a new dialog or the restored offset after
                    // recreation.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {

                                scrollView.scrollTo(0, Radio230613.this.trackInfoScrollY);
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
        } else if (n == 3) {
            // No item to describe: the dialog removal and toast are posted, so they run after
            // showDialog returns.
            final AudioItem gettingTrackInfo = this.gettingTrackInfo;
            if (gettingTrackInfo == null) {
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {

                            Radio230613.this.removeDialog(3);
                            Radio230613.this.showToast(Radio230613.this.getString(R.string.no_track_info));
                        }
                    });
                    return;
                }
            } else if (gettingTrackInfo.type.isLiveStream()) {
                if (this.isNewTrackHtml(gettingTrackInfo.uri)) {
                    this.gettingTrackInfo = gettingTrackInfo;
                    final StreamInfoTask2.ResultListener taskResultListener = new Radio230613_TrackInfoResultListener(this, gettingTrackInfo);
                    final StreamInfoTask2 streamInfoTask = new StreamInfoTask2(taskResultListener);
                    this.infoLoadTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{gettingTrackInfo.uri});
                } else {
                    this.showTrackInfo(gettingTrackInfo, ShoutcastInfo.empty());
                }
            } else {
                this.gettingTrackInfo = gettingTrackInfo;
                final LoadCallback taskResultListener2 = new Radio230613_TrackInfoLoadCallback(this, gettingTrackInfo);
                // Bundled assets open from the playlist folder, e.g. folder "radio" and uri
                // "a.mp3" give "radio/a.mp3"; a null or empty folder uses the uri alone. Without a
                // playlist an IOException takes the same path as a missing asset.
                if (gettingTrackInfo.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(taskResultListener2);
                    this.infoLoadTask = assetInfoTask;
                    try {
                        final String uri = gettingTrackInfo.uri;
                        if (this.playlist == null)
                            throw new IOException("No playlist");
                        final String folder = this.playlist.folder;
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
                    } catch (IOException e) {
                        // On failure the loader and item are dropped and the progress dialog is
                        // removed, with no track info shown.
                        e.printStackTrace();
                        this.infoLoadTask = null;
                        this.gettingTrackInfo = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {

                                    Radio230613.this.removeDialog(3);
                                }
                            });
                        }
                    }
                } else {
                    // Other tracks are read from their uri by StreamInfoTask.
                    final StreamInfoTask streamInfoTask = new StreamInfoTask(taskResultListener2);
                    this.infoLoadTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{gettingTrackInfo.uri});
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Result of the storage permission request from setTrackAsSound: request codes 1, 2, 3 map to
     * sound types 1, 2, 4 when the first result is 0 (PERMISSION_GRANTED), using the parked track
     * index. A denial or empty result does nothing, and the parked request is cleared on every
     * path.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] permissions, final int[] grantResults) {
        switch (n) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSoundType(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSoundType(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    this.setTrackAsSoundType(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, permissions, grantResults);
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * For expandable playlists only: re-expands when the manager last reported EXPANDED, reloads
     * the saved file with a one-day max age when it reported SAVED, and otherwise leaves the
     * playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Radio230613_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();

            } else if (status == PlaylistStatus.SAVED) {

                this.loadPlaylistWithMaxAge(86400000L);

            }
        }
    }

    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Runs when the activity is destroyed for a configuration change, so configChanging marks that
     * case.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves dialog, status and refresh state under the keys onCreate reads back; the two must stay
     * in step.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.gettingTrackInfo != null)
            bundle.putParcelable("GettingTrackInfo", this.gettingTrackInfo);
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The live scroll offset is saved only while the dialog shows; otherwise no offset is
        // stored and onCreate restores 0.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView = this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player service with a START intent unless a bind is done or pending, registers the
     * audio, ringtone and playlist receivers once each, and syncs the controls; onStop undoes each
     * step.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBindPending) {
            this.serviceBindPending = true;
            final Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
            audioFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null)
                this.localBroadcastManager.registerReceiver(this.audioReceiver, audioFilter);

        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null)
                this.localBroadcastManager.registerReceiver(this.ringtoneReceiver, ringtoneFilter);

        }
        if (this.playlistReceiver == null) {
            final IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230613.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app790958.Radio230613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app790958.Radio230613.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app790958.Radio230613.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app790958.Radio230613.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null)
                this.localBroadcastManager.registerReceiver(this.playlistReceiver, playlistFilter);

        }
        this.updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is saving or expanding, cancels the cache
     * task, unbinds, unregisters the three receivers, stops the progress loop and spinner, and
     * drops cached view references so they are looked up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio230613_PlaylistManager.isSavingOrExpanding(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A pending bind is unbound too, since bindService has already registered the connection.
        if (this.serviceBound || this.serviceBindPending) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBindPending = false;
        }
        if (this.audioReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        if (this.currentTimeView != null)
            this.currentTimeView.removeCallbacks(this.progressUpdater);
        if (this.seekBar != null)
            this.seekBar.removeCallbacks(this.progressUpdater);
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background unchanged; textColor goes to
     * applyToolbarColors, where -1 selects the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.swatchColor);
            }
        }
        this.applyToolbarColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }

    /**
     * Mirrors the service's broadcasts into the controls and ignores every broadcast while the
     * service is not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Radio230613.this.isPlayingCurrentPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                // valueOf throws for a missing or unknown state name.
                final AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets time and seek bar.
                    case Preparing: {
                        if (Radio230613.this.audioService != null) {
                            Radio230613.this.setTrackTitle(Radio230613.this.audioService.getNowPlayingText());
                        }
                        Radio230613.this.updatePlayPauseButtons(true);
                        if (Radio230613.this.blinkHelper != null && Radio230613.this.currentTimeView != null) {
                            Radio230613.this.blinkHelper.stop();
                            Radio230613.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (Radio230613.this.seekBar != null) {
                            Radio230613.this.seekBar.setProgress(0);
                        }
                        Radio230613.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        // The seek bar is looked up only here, so the other paths use it only
                        // after a Stopped broadcast has found it.
                        if (Radio230613.this.seekBar == null) {
                            Radio230613.this.seekBar = ((SeekBar) Radio230613.this.findViewById(R.id.seekbar));
                        }
                        if (Radio230613.this.seekBar != null) {
                            Radio230613.this.seekBar.setProgress(0);
                        }
                        Radio230613.this.setCurrentTimeText("0:00");
                        Radio230613.this.updatePlayPauseButtons(false);
                        if (Radio230613.this.blinkHelper != null && Radio230613.this.currentTimeView != null) {
                            Radio230613.this.blinkHelper.stop();
                            Radio230613.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is blanked unless it already shows the no_track text.
                        if (Radio230613.this.statusText != null && !Radio230613.this.statusText.equals(Radio230613.this.getString(R.string.no_track)))
                            Radio230613.this.setTrackTitle("");
                        break;
                    }
                    case Playing: {
                        // updatePlaybackUi restarts the progress loop now that the service plays.
                        Radio230613.this.updatePlaybackUi();
                        Radio230613.this.updatePlayPauseButtons(true);
                        if (Radio230613.this.blinkHelper != null && Radio230613.this.currentTimeView != null) {
                            Radio230613.this.blinkHelper.stop();
                            Radio230613.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Paused: {
                        Radio230613.this.updatePlayPauseButtons(false);
                        if (Radio230613.this.blinkHelper != null) {
                            Radio230613.this.blinkHelper.start();
                        }
                        break;
                    }
                    default:
                        break;
                }
                // Rows are redrawn after any state change.
                final RecyclerView.Adapter adapter = Radio230613.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when missing.
                if (Radio230613.this.seekBar != null) {
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    Radio230613.this.seekBar.setProgress(position);
                    Radio230613.this.setCurrentTimeText(TimeFormatter.format(position));
                    return;
                }
                Radio230613.this.setCurrentTimeText(TimeFormatter.format(intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0)));
                return;
            } else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String s = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty one is blanked while the service is
                // stopped and the title shows something other than no_track, matching the Stopped
                // handling.
                if (s != null && s.length() != 0) {
                    if (Radio230613.this.audioService != null && Radio230613.this.audioService.getState() == AudioService.PlaybackState.Stopped &&
                            Radio230613.this.statusText != null &&
                            !Radio230613.this.statusText.equals(Radio230613.this.getString(R.string.no_track))) {
                        s = "";
                    }
                } else {
                    s = Radio230613.this.getString(R.string.no_track);
                }
                Radio230613.this.setTrackTitle(s);
                return;
            } else if (!"net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)) {
                // An error message replaces the title; TRACK_CHANGED changes nothing here.
                if ("net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                    final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                    if (stringExtra != null) {
                        Radio230613.this.setTrackTitle(stringExtra);
                    }
                }
            }
        }
    }

    /**
     * Applies the playlist manager's results to the activity and the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app790958.Radio230613.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before this.playlist is replaced: the service gets the new list again if
                // it had none or was on the old one.
                boolean serviceUsesPlaylist = false;
                if (Radio230613.this.audioService != null && (Radio230613.this.audioService.getPlaylist() == null || Radio230613.this.audioService.getPlaylist().isSamePlaylist(Radio230613.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playbackMode = Radio230613.this.getPlaybackMode();
                // The loaded list comes from the manager's shared slot, is forced to repeat OFF
                // and the stored shuffle mode, reconciled with the service, shown and saved back.
                final Playlist loadedPlaylist = Radio230613_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio230613.this.playlist = loadedPlaylist;
                    Radio230613.this.playlist.repeatMode = off;
                    Radio230613.this.playlist.shuffleMode = playbackMode;
                    Radio230613.this.syncPlaylistWithService(Radio230613.this.playlist);
                    Radio230613.this.refreshPlaylistAdapter();
                    Radio230613.this.savePlaylist();
                    if (serviceUsesPlaylist) {
                        Radio230613.this.audioService.setPlaylist(Radio230613.this.playlist);
                        Radio230613.this.audioService.playerType = 3;
                    }
                    Radio230613.this.updatePlaybackUi();
                    if (Radio230613.this.audioService != null && Radio230613.this.isPlayingCurrentPlaylist() &&
                            Radio230613.this.audioService.getState() ==
                                    AudioService.PlaybackState.Paused)
                        if (Radio230613.this.blinkHelper != null)
                            Radio230613.this.blinkHelper.start();
                }
                return;
            }
            if ("net.mivorio.dev260045.app790958.Radio230613.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: build the playlist from resources instead.
                Radio230613.this.expandPlaylist();
                return;
            }
            // Same steps as PLAYLIST_LOADED without saving, since the expand request asked the
            // manager to save; the spinner stops even when no playlist came back.
            if ("net.mivorio.dev260045.app790958.Radio230613.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = false;
                if (Radio230613.this.audioService != null && (Radio230613.this.audioService.getPlaylist() == null || Radio230613.this.audioService.getPlaylist().isSamePlaylist(Radio230613.this.playlist))) {
                    serviceUsesPlaylist = true;
                }
                final Playlist.RepeatMode off = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playbackMode = Radio230613.this.getPlaybackMode();
                final Playlist loadedPlaylist = Radio230613_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    Radio230613.this.playlist = loadedPlaylist;
                    Radio230613.this.playlist.repeatMode = off;
                    Radio230613.this.playlist.shuffleMode = playbackMode;
                    Radio230613.this.syncPlaylistWithService(Radio230613.this.playlist);
                    Radio230613.this.refreshPlaylistAdapter();
                    if (serviceUsesPlaylist) {
                        Radio230613.this.audioService.setPlaylist(Radio230613.this.playlist);
                        Radio230613.this.audioService.playerType = 3;
                    }
                }
                Radio230613.this.stopRefreshAnimation();
                return;
            }
            if ("net.mivorio.dev260045.app790958.Radio230613.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }
            // Only ERROR_EXPANDING changes anything: it stops the spinner. valueOf throws for an
            // unknown status name.
            if ("net.mivorio.dev260045.app790958.Radio230613.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        default: {
                            return;
                        }
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            Radio230613.this.stopRefreshAnimation();
                            return;
                    }
                }
            }
        }
    }

    /**
     * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts; neither changes the
     * screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app790958.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Background pass that brings the cache service's records for each playlist item in line with
     * the files on disk and with playback, returning whether anything changed so onPostExecute can
     * redraw the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; the task reads the owner's playlist and services directly.
         */
        Radio230613 owner;

        @Override
        protected final Object doInBackground(final Object[] params) {
            final Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.cacheService != null) {
                // Both checks are taken once per run, not per item.
                final boolean storageReady = NetworkState.isStorageAvailable();
                final boolean connected = NetworkState.isDownloadAllowed();
                if (this.owner.audioService != null) {
                    final boolean samePlaylist = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    AudioItem currentItem;
                    // Off this playlist, AudioItem.empty() serves as the current item, and
                    // samePlaylist false keeps the current-track step below from running.
                    if (samePlaylist) {
                        currentItem = this.owner.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    final int count = this.owner.playlist.size();
                    // The loop checks isCancelled between items, so the cancel in onStop ends it
                    // early.
                    for (int n = 0; n < count && !this.isCancelled(); n++) {
                        final AudioItem item = this.owner.playlist.getItem(n);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrent = item.isSameAs(currentItem);
                            if (this.owner.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                // A cached flag without a readable file is cleared; a DOWNLOADED
                                // record gets its flag set when the file is there and goes back to
                                // NONE otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageReady && this.owner.cachedFileExists(cacheItem.fileName))) {
                                        this.owner.cacheService.setFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.cacheService.setFlag(uri, true);
                                    } else {
                                        this.owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloads start only when downloading is allowed; a
                                // record left PLAYING or STREAMING on a track other than the
                                // service's current one becomes STOPPED.
                                if (connected && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.cacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!samePlaylist || !isCurrent)) {
                                    this.owner.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, unchanged while stopped.
                            if (samePlaylist && isCurrent) {
                                CacheItem.CacheState playState;
                                if (this.owner.audioService.isPlaying()) {
                                    if (this.owner.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.owner.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.owner.cacheService.setState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the player service only the file checks run.
                    final int count = this.owner.playlist.size();
                    for (int n = 0; n < count && !this.isCancelled(); n++) {
                        final AudioItem item = this.owner.playlist.getItem(n);
                        if (item != null) {
                            final String uri = item.uri;
                            if (this.owner.cacheService.isTracked(uri)) {
                                final CacheItem cacheItem = this.owner.cacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.owner.cacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && this.owner.cachedFileExists(cacheItem.fileName)) {
                                        this.owner.cacheService.setFlag(uri, true);
                                    } else {
                                        this.owner.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                final AudioCacheService service = this.owner.cacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean result = (Boolean) o;
            // Redraws only for a finished, uncancelled pass that changed something.
            if (!this.isCancelled() && result && this.owner.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
