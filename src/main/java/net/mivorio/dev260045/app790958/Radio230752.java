/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives an
 * AudioService by sending it start-service intents, while a bound reference to the same service
 * supplies position, state and now-playing text for the UI. The playlist is either built directly
 * from resource arrays or, when those arrays make it expandable, loaded or expanded by
 * Radio230752_PlaylistManager, whose local broadcasts replace the playlist field and hand it to
 * the service through syncServicePlaylist. onStart binds the service and registers three local
 * broadcast receivers, and onStop saves the playlist, unbinds and unregisters them, so
 * broadcast-driven updates only arrive between those two calls. Context-menu entries set a track
 * as ringtone, notification or alarm sound after write-settings and storage permission steps,
 * share a text label, fetch track details into managed dialogs, and pass cache work to
 * AudioCacheService.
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
import android.content.res.Resources;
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
 * Serves as click listener for the control buttons and as the row click and row context-menu
 * listener of PlaylistAdapter, which refreshList creates with this activity passed as its context
 * and listener arguments.
 */
public class Radio230752 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * -1 means not yet chosen; onCreate replaces it with AppTitles.getDefaultIndex, and both share
     * paths pass it to AppTitles.getTitle when no track label can be built.
     */
    int sourceIndex = -1;
    private static boolean enabled = true;

    /**
     * Gate both the entries added in onItemContextMenu and the handling in onContextItemSelected;
     * with these initial values share is the only one of the four actions offered.
     */
    private boolean ringtoneEnabled = false, notificationEnabled = false, alarmEnabled = false, shareEnabled = true;
    /**
     * When true onCreateOptionsMenu keeps the share item as an always-shown action with its icon;
     * when false the item is removed from the menu.
     */
    private boolean shareVisible = true;

    protected RecyclerView recyclerView;
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    /**
     * Track index from the launch intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means no request. refreshList or onServiceConnected consume it once, whichever first finds
     * both a playlist and a service, and reset it to -1 even when playback is not started.
     */
    private int autoPlayTrack = -1;
    private int displayRotation = -1;

    /**
     * Set in onServiceConnected and kept after onServiceDisconnected; only onDestroy drops it.
     * Most methods null-check this field rather than audioBound.
     */
    private AudioService audioService;
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop; playTrack binds
     * again while it is false.
     */
    private boolean audioBound = false;
    private boolean cacheBound;
    /**
     * pendingRingtoneType holds one of the *_REQUEST_CODE values 1 to 3, not a RINGTONE_TYPE_*
     * value, while permission dialogs or the system settings screen are open, and
     * pendingTrackIndex holds the playlist index; both are -1 when nothing waits.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;
    private AudioCacheService cacheService;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    private int toolbarColor;
    private int toolbarTextColor = -536870913;
    private int toolbarTintColor = -536870913;
    /**
     * Set before bindService so onStart does not bind twice while a connection is still on its
     * way; onStop unbinds when either this or audioBound is set and clears both.
     */
    private boolean bindRequested = false;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause resets it.
     */
    private boolean retainedForConfig;
    private CacheSyncTask cacheSyncTask;
    private TextView trackTitleText;
    private TextView timeText;
    private String statusText;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    /**
     * Visibility the next blink step applies; the blink runnable flips it after each step.
     */
    private boolean timeBlinkOn = false;
    /**
     * When true the first track is played once both the service and a playlist exist; onCreate
     * sets it false and each autoplay path clears it after running.
     */
    private boolean autoPlayFirst;
    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager;
     * onRestart and onStop only act on the playlist file when it is set.
     */
    private boolean playlistExpandable;
    /**
     * Records that the refresh spinner should run but the menu item did not exist yet;
     * onCreateOptionsMenu starts the spinner when it finds this true.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; set true for expandable
     * playlists and saved across recreation.
     */
    private boolean needRefresh;

    /**
     * Content view of the track info dialog, created in onCreateDialog and read by onPrepareDialog
     * and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * True while the track info dialog is meant to be visible; its OK and cancel handlers clear
     * it. The strings below hold the text of its rows and trackInfoScrollY the description scroll,
     * all saved in onSaveInstanceState.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the waiting dialog shows; a non-null value after
     * recreation means a fetch was interrupted, and onPrepareDialog for the waiting dialog starts
     * the fetch from it.
     */
    AudioItem trackInfoItem;
    /**
     * Running fetch task, kept so the waiting dialog's cancel handler and onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTaskRef;
    /**
     * Stream URI compared by differsFromLastHtml; when a live track's URI equals it,
     * onPrepareDialog skips the status request. It is saved and restored with the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper;
     * showTrackInfo and the asset error path use it to change dialogs after onPrepareDialog has
     * returned.
     */
    private final Handler handler = new Handler();
    /**
     * Cleared in cacheConnection.onServiceDisconnected.
     */
    private CacheHelper cacheHelperRef;
    /**
     * Refresh menu item found in onCreateOptionsMenu, or null when needRefresh removed it; the
     * spinner methods only touch it when non-null.
     */
    private MenuItem refreshMenuItem;

    /**
     * Intent extra read in onCreate to set autoPlayTrack.
     */
    private static final String EXTRA_AUTOPLAY_TRACK = "AutoPlayTrack";

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; changing a value makes
     * state saved under the old key unreadable.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String BUNDLE_TRACK_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_DESCRIPTION = "TrackInfoDescription";
    private static final String BUNDLE_TRACK_SCROLLY = "TrackInfoScrollY";
    private static final String BUNDLE_REFRESH_IN_PROGRESS = "StartProgressWhenActionReady";
    private static final String BUNDLE_NEED_REFRESH = "NeedRefreshAction";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";

    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    /**
     * These three codes double as the ringtone selector passed to applyWithPermission and as the
     * storage permission request code, so onRequestPermissionsResult can map a result straight
     * back to a ringtone type.
     */
    private static final int RINGTONE_REQUEST_CODE = 1;
    private static final int NOTIFICATION_REQUEST_CODE = 2;
    private static final int ALARM_REQUEST_CODE = 3;

    /**
     * Values sent to SetRingtoneService and getRingtoneTypeName; the request codes map onto them
     * as 1 to 1, 2 to 2 and 3 to 4, so an alarm request with code 3 launches type 4.
     */
    private static final int RINGTONE_TYPE_RINGTONE = 1;
    private static final int RINGTONE_TYPE_NOTIFICATION_SOUND = 2;
    private static final int RINGTONE_TYPE_ALARM_SOUND = 4;

    /**
     * Managed dialog ids used with showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_INFO = 3;

    /**
     * Written into audioService.playerType and into play intents each time the service is given
     * this playlist.
     */
    private static final int PLAYER_TYPE_AUDIO = 3;

    /**
     * File name sent with every load, save and expand request to the playlist manager, and used
     * for the load intent attached to the download-and-play action.
     */
    private static final String PLAYLIST_FILENAME = "Radio230752_playlist.json";
    /**
     * Used as the playlist name by both the expand builder and the resource builder in onCreate.
     */
    private static final String PLAYLIST_DIRECTORY = "Radio230752/radio_playlist_790958_260045_230752";

    /**
     * Extras attached to play intents (track index, player type) and to cache download intents
     * (source URI, autoplay flag).
     */
    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app790958.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app790958.extra.PLAYER_TYPE";
    private static final String EXTRA_FROM_URI = "net.mivorio.dev260045.app790958.extra.FROM_URI";
    private static final String EXTRA_AUTOPLAY = "net.mivorio.dev260045.app790958.extra.AUTOPLAY";

    /**
     * Broadcast actions registered in onStart and matched by AudioServiceReceiver.
     */
    private static final String ACTION_STATE_CHANGED = "net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED";
    private static final String ACTION_NOW_PLAYING_TEXT_CHANGED = "net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED";
    private static final String ACTION_POSITION_CHANGED = "net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED";
    private static final String ACTION_TRACK_CHANGED = "net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED";
    private static final String ACTION_ERROR = "net.mivorio.dev260045.app790958.broadcast.ERROR";

    /**
     * Actions registered for SetRingtoneReceiver in onStart.
     */
    private static final String ACTION_RINGTONE_SET = "net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET";
    private static final String ACTION_RINGTONE_ERROR = "net.mivorio.dev260045.app790958.SetRingtoneService.ERROR";

    /**
     * Actions from the playlist manager, registered in onStart and handled by
     * PlaylistManagerReceiver.
     */
    private static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app790958.Radio230752.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app790958.Radio230752.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app790958.Radio230752.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app790958.Radio230752.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_ERROR = "net.mivorio.dev260045.app790958.Radio230752.PlaylistManager.broadcast.ERROR";

    private static final String EXTRA_PLAYLIST_FILENAME = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";

    /**
     * Shared by all instances and used only by isParentReachable.
     */
    private static MivorioActivity.ParentChecker themeHelper = new MivorioActivity.ParentChecker();

    /**
     * Keeps the control bar in step with AudioService broadcasts: state changes switch buttons,
     * blinking time and seek bar, position updates rewrite the time, and text or error broadcasts
     * replace the title. Registered in onStart and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Drops every broadcast while the service holds another playlist, so another list's
            // playback never changes this screen.
            if (!Radio230752.this.isPlayingThisPlaylist())
                return;

            if (ACTION_STATE_CHANGED.equals(action)) {
                // The extra must hold a PlaybackState constant name; Enum.valueOf throws for an
                // unknown name and for an absent extra.
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {
                    // Preparing a track resets seek bar and time to the start, shows pause, and
                    // stops any blinking with the time forced visible, since a blink step may have
                    // left it hidden.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (timeText != null) {
                                blinkController.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // refreshPlaybackUi restarts the one-second progressUpdater loop and sets the
                    // title if the title view field was reset.
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkController != null) {
                            if (timeText != null) {
                                blinkController.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // A paused player makes the time text blink through blinkController.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    // onStop nulls seekBar, so it is looked up again before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkController != null) {
                            if (timeText != null) {
                                blinkController.stop();
                                timeText.setVisibility(View.VISIBLE);
                            }
                        }
                        // Clears the title after a stop unless it already shows the no_track text;
                        // for example "Artist - Song" becomes "" while the no_track text stays.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so per-row state follows the service.
                RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                if (rvAdapter != null) {
                    rvAdapter.notifyDataSetChanged();
                }
            } else if (ACTION_POSITION_CHANGED.equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if (ACTION_NOW_PLAYING_TEXT_CHANGED.equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                // A null or empty text is replaced with the no_track string.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    // While the service reports Stopped, a non-empty text is blanked when the
                    // title shows anything but no_track, matching the Stopped state handling
                    // above.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (ACTION_TRACK_CHANGED.equals(action)) {
            } else if (ACTION_ERROR.equals(action)) {
                // Errors go into the title slot; a broadcast without a message leaves the title
                // unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (ACTION_RINGTONE_SET.equals(action)) {
            } else if (ACTION_RINGTONE_ERROR.equals(action)) {
            }
        }
    };

    // Receives broadcasts from the playlist manager.
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Replaces the playlist field with the manager's shared current playlist on LOADED and
            // EXPANDED, falls back to expanding when nothing was loaded, and stops the refresh
            // spinner when expansion finishes or fails.
            String action = intent.getAction();
            if (ACTION_PLAYLIST_LOADED.equals(action)) {
                // Checked against the playlist shown before the new one replaces it.
                boolean expandAndPlay = false;
                // Decided before the field is replaced: the new list is given to the service only
                // when it has no playlist or holds the one this screen showed.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    expandAndPlay = true;
                }
                // Repeat is reset to OFF and shuffle taken from getDefaultPlayOrder, so the stored
                // play order overrides whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlayOrder();
                // Static slot filled by the manager; null leaves the current list and the UI
                // unchanged.
                Playlist addPlaylist = Radio230752_PlaylistManager.getCurrentPlaylist();
                if (addPlaylist != null) {
                    playlist = addPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before refreshList so the new list already carries the service's
                    // current index and playback state when rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshList();
                    // Writes the loaded list back through the manager with the order and repeat
                    // values just applied.
                    savePlaylist();
                    // expandAndPlay is only true when audioService was non-null, so these calls
                    // never run without a service.
                    if (expandAndPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                    }
                    // Same blink restart as in onServiceConnected, so a paused track still blinks
                    // after the list is replaced.
                    refreshPlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState playbackState = audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            }
            else if (ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                // No saved list could be used, so the list is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if (ACTION_PLAYLIST_EXPANDED.equals(action)) {
                // Same hand-over as LOADED without the save step, since expandPlaylist already
                // asks the manager to save after expanding; the spinner stops even when no
                // playlist came back.
                boolean expandAndPlay = false;
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    expandAndPlay = true;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getDefaultPlayOrder();
                Playlist addPlaylist = Radio230752_PlaylistManager.getCurrentPlaylist();
                if (addPlaylist != null) {
                    playlist = addPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (expandAndPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                    }
                }
                stopRefreshSpin();
            }
            else if (ACTION_PLAYLIST_SAVED.equals(action)) {
            }
            else if (ACTION_PLAYLIST_ERROR.equals(action)) {
                // The status extra names a PlaylistStatus; only ERROR_EXPANDING changes the UI, by
                // stopping the spinner, and an absent extra is ignored.
                String errorType = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (errorType != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(errorType);
                    switch (playlistStatus) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpin();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    };

    /**
     * On connection takes the service instance, refreshes the controls, and either hands this
     * playlist to an idle service or switches the UI onto the service's own list when both are the
     * same playlist, then runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {

            // We've bound to AudioService, cast the ServiceBinder and get AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            audioBound = true;
            // Fills title, time and buttons as soon as the service is known.
            refreshPlaybackUi();
            // The value taken from serviceRef.get() is null-checked here and below before use.
            if (audioService != null) {
                if (isPlayingThisPlaylist()) {
                    AudioService.PlaybackState playbackState = audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            }

            // Three cases: the service has no or an empty list, so it receives this one without
            // auto resume; it holds the same playlist, so the UI adopts the service's instance and
            // the adapter shows its state; or it holds another list, which is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_AUDIO;
                    audioService.setAutoResume(false);
                } else {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;  // Make UI use the same list.
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                        audioService.setAutoResume(false);

                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // A pending autoplay runs once, only after the service is bound and a playlist
                // exists. As in refreshList the requested track plays only when the service is
                // stopped, or paused on another list. Both requests are cleared so that a later
                // rebind does not restart playback.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst) {
                    // Unlike refreshList, this path plays track 0 without checking whether the
                    // service is stopped or paused.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its old reference, so playTrack can
            // still send intents and will bind again.
            audioBound = false;
        }
    };

    /**
     * On connection stores the cache service and calls changeCacheFile before mergeCacheFile with
     * this screen's own cache file name; disconnection clears cacheBound and cacheHelperRef but
     * leaves cacheService set.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the ServiceBinder and get AudioCacheService.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            cacheService.changeCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio230752_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheHelperRef = null;
        }
    };

    // Checks and updates the cache state of every playlist item.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * Must be assigned before execute, since doInBackground reads it without a null check.
         */
        Radio230752 activity;

        /**
         * Runs on a background thread, walking the playlist and correcting the cache service's
         * entries: flags are cleared when files are gone, DOWNLOADED entries are confirmed or
         * reset, queued items start downloading when allowed, and the service's current item is
         * marked playing, streaming or paused. Returns whether any entry changed.
         */
        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean hasItemChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // With storage unavailable every cached file counts as invalid, so all cached
                // flags are cleared and DOWNLOADED entries go back to NONE.
                boolean convertPartials = NetworkState.isStorageAvailable();
                boolean queuing = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service plays another list, AudioItem.empty() is compared instead
                    // of its current item.
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (sameList) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        // Checked on each item so cancel(true) from onStop ends the walk early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playListItem = activity.playlist.getItem(i);
                        if (playListItem != null) {
                            String fromUri = playListItem.uri;
                            boolean isThisTheCurrentItem = playListItem.isSameAs(currentItem);
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                // A cached item keeps its flag only when storage is available and
                                // its file exists.
                                if (cacheItem.cached) {
                                    boolean validCacheFile = convertPartials && activity.cacheFileExists(cacheItem.fileName);
                                    if (!validCacheFile) {
                                        activity.cacheService.setFlag(fromUri, false);
                                        hasItemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCacheFile = convertPartials && activity.cacheFileExists(cacheItem.fileName);
                                    if (!validCacheFile) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setFlag(fromUri, true);
                                    }
                                    hasItemChanged = true;
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items start downloading only when downloads are allowed
                                // and the item is downloadable and not a live stream; a PLAYING or
                                // STREAMING entry that is not the service's current item on this
                                // list is set to STOPPED.
                                if (queuing && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playListItem.isDownloadable() && !playListItem.type.isLiveStream()) {
                                        activity.cacheService.download(playListItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) &&
                                        (!sameList || !isThisTheCurrentItem)) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                    hasItemChanged = true;
                                }
                            }
                            // The service's current item gets STREAMING or PLAYING while playing
                            // and PAUSED while paused; a stopped current item is left as it is.
                            if (sameList && isThisTheCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.PLAYING);
                                    }
                                    hasItemChanged = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                    hasItemChanged = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the file checks run; queued and playing states stay
                    // untouched.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem playListItem = activity.playlist.getItem(i);
                        if (playListItem != null) {
                            String fromUri = playListItem.uri;
                            if (activity.cacheService.isTracked(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fromUri);
                                if (cacheItem.cached) {
                                    boolean partialValidated = convertPartials && activity.cacheFileExists(cacheItem.fileName);
                                    if (!partialValidated) {
                                        activity.cacheService.setFlag(fromUri, false);
                                        hasItemChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean validCacheFile = convertPartials && activity.cacheFileExists(cacheItem.fileName);
                                    if (!validCacheFile) {
                                        activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                    } else {
                                        activity.cacheService.setFlag(fromUri, true);
                                    }
                                    hasItemChanged = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                if (activity.cacheService == null) {
                }
            }

            return new Boolean(hasItemChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Boolean hasChanged)
        {
            // Runs on the main thread; a cancelled task never redraws, and rows are redrawn only
            // when some entry changed.
            if (!isCancelled()) {
                if (hasChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
    ;

    /**
     * Refreshes seek bar and time from the service and reposts itself every 1000 ms while the
     * service is playing; refreshPlaybackUi starts it and onStop removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int position = audioService.getPosition();
                // A position of -1 means none is known, shown as 0:00.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                // Post an event to be called again after a while
                if (audioService.isPlaying()) {
                    // Posted on the seek bar when it exists and on timeText otherwise; the loop
                    // ends on the first run after playback stops.
                    final long posDelay = 1000;
                    seekBar.postDelayed(progressUpdater, posDelay);
                }
            }
            else {
                // setTimeText looks timeText up when it is null, before it is used to post the
                // next run.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    final long posDelay = 1000;
                    timeText.postDelayed(progressUpdater, posDelay);
                }
            }
        }
    }
    ;

    /**
     * Each step flips the time text between visible and hidden; with timeBlinkOn starting false
     * the first step hides it. The Blinker decides when steps run; the Paused state starts it and
     * the other states stop it.
     */
    private Blinker blinkController = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeText != null) {
                timeText.setVisibility(timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Answers the storage permission request made by applyWithPermission: a grant for code 1, 2 or
     * 3 launches the matching ringtone type for pendingTrackIndex, while a denial or an empty
     * result does nothing. Other codes go to the superclass, and the pending request is cleared in
     * every case.
     */
    @Override
    public void onRequestPermissionsResult(int permissionRequestCode, String[] permissions, int[] grantResults) {
        switch (permissionRequestCode) {
            case RINGTONE_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchSetRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchSetRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                }
                break;

            case ALARM_REQUEST_CODE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    launchSetRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                }
                break;

            default:
                super.onRequestPermissionsResult(permissionRequestCode, permissions, grantResults);
                break;
        }

        // Clear pending request code and index since there is no further use.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Handles the control bar and the shuffle and repeat indicators. Play hands this list to the
     * service before sending the play action, so pressing play always moves the service onto this
     * screen's list.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_AUDIO;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays the list's current index, or 0 when there is no playlist.
                int currentTrackIndex = 0;
                if (playlist != null) {
                    currentTrackIndex = playlist.getCurrentIndex();
                }
                intent.putExtra(EXTRA_TRACK_INDEX, currentTrackIndex);
                intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);
                startService(intent);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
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
            // When the service plays this list it moves tracks itself; otherwise only the local
            // cursor moves and rows are redrawn, so the next play starts from there.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles relative to getDefaultPlayOrder, which prefers the stored preference, so the
            // indicator flips the saved order even when the list holds another value.
            if (getDefaultPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlayOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlayOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing playlist or null
            // mode counts as OFF, so the first press gives ONE_TRACK.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null) {
                repeatMode = playlist.repeatMode;
            }
            switch (repeatMode) {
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
    }

    /**
     * Preferences opened in mode 0 (private); PLAYLIST_MODE and REPEAT_MODE are stored here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", 0);
    }

    /**
     * Precedence: the stored PLAYLIST_MODE, then the playlist's own mode, then the service's, then
     * SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getDefaultPlayOrder() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            String storedMode = settings.getString("PLAYLIST_MODE", null);
            if (storedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
            }
        }

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * The argument means the player is playing; pause replaces play only when that holds and the
     * service is on this list, so a service playing another list leaves play visible.
     */
    private void updatePlayPauseButtons(boolean hide) {
        boolean hide2 = false;
        if (hide) {
            if (isPlayingThisPlaylist()) {
                hide2 = true;
            }
        }

        // Buttons are looked up when the fields are null; a button not found in the layout is
        // skipped.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(hide2 ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(hide2 ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * The view is looked up when the field is null; writes are dropped while it cannot be found.
     */
    private void setTimeText(String text) {
        if (timeText == null) {
            timeText = (TextView) findViewById(R.id.time_current);
        }
        if (timeText != null) {
            timeText.setText(text);
        }
    }

    /**
     * statusText is updated even without a view, because onSaveInstanceState stores it and the
     * Stopped handling compares it with no_track.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * One Toast instance is reused, so a new message replaces the text of the last one; null or
     * empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Takes RINGTONE_TYPE_* values only; a request code such as 3 falls through to
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int messageIndex;
        switch (ringtoneType) {
            case RINGTONE_TYPE_ALARM_SOUND:
                messageIndex = R.string.alarm_sound;
                break;
            case RINGTONE_TYPE_NOTIFICATION_SOUND:
                messageIndex = R.string.notification_sound;
                break;
            case RINGTONE_TYPE_RINGTONE:
                messageIndex = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(messageIndex);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Moves the playlist to the index, then plays it only if the adapter has an item there and a
     * service reference exists; otherwise only the cursor moves.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter rvAdapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (rvAdapter != null) {
            item = (AudioItem) rvAdapter.getItem(trackIndex);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_AUDIO;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
            startService(intent);

            // refreshPlaybackUi writes the title only while this field is null, so clearing it
            // makes the next refresh read the service's now-playing text.
            trackTitleText = null;  // Force UI to be refreshed later
            // Reached when the service disconnected but the old reference remains; binding with
            // the play intent restores the connection, and onServiceConnected refreshes the UI.
            if (!audioBound)
            {
                bindRequested = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlaybackUi();
            }
        }
    }

    /**
     * Seeds the manager's shared playlist with name, order, repeat and id, then asks the manager
     * to expand the resource arrays into it and save the result under PLAYLIST_FILENAME. The
     * outcome arrives as an EXPANDED or error broadcast, which stops the spinner started here.
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230752.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio230752_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = PLAYLIST_DIRECTORY;
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getDefaultPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio230752_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230752_track_files);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230752_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230752_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230752_track_types);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpin();
    }

    /**
     * Asks the manager to load the saved list within maxAgeMillis; onCreate passes 24 * 60 * 60 *
     * 1000 = 86,400,000 ms or 0, and onRestart passes the same 86,400,000. The answer returns as
     * LOADED or NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230752.PlaylistManager.action.LOAD",
                null, this, Radio230752_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Puts this list into the manager's shared slot before the SAVE intent, since the intent
     * carries only the file name.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230752.PlaylistManager.action.SAVE",
                null, this, Radio230752_PlaylistManager.class);
        intent.putExtra(EXTRA_PLAYLIST_FILENAME, PLAYLIST_FILENAME);
        Radio230752_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows the current playlist, creating the adapter on the first call and swapping its list
     * afterwards, scrolls to the saved position, then runs a pending autoplay once when a service
     * is known.
     */
    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230752));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        int listIndex = 0;

        // Read the list position from preferences.
        SharedPreferences settings = getPreferences(0);
        // listIndex is written by savePreferences from the first fully visible row.
        if (settings != null) {
            listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Without a service the autoplay requests stay pending for onServiceConnected.
        if (playlist != null && audioService != null)
        {
            // The requested track plays only when the service is stopped, or paused on another
            // list; the request is consumed either way, so with the service playing this list an
            // AutoPlayTrack of 3 is dropped.
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a track request only autoPlayFirst can start playback, from track 0 and
                // under the same stopped-or-paused rule.
                if (!autoPlayFirst) {
                    return;
                }
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Row taps play the tapped index; negative positions such as RecyclerView.NO_POSITION (-1) are
     * ignored.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) {
            return;
        }
        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu with the row position as every item id and a group id naming the action;
     * onContextItemSelected dispatches on those group ids.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position)
    {
        // Only valid indexes get a menu; the header is the item's title, or a generic title when
        // the item is null.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Group 6 requests track info and is offered only when the row has an item.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Ringtones additionally need a phone radio.
            if (ringtoneEnabled && hasTelephony())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);

            if (notificationEnabled)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);

            if (alarmEnabled)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);

            if (shareEnabled)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Applies the mode to the service and to the local list, which may be different instances, and
     * stores it under REPEAT_MODE with a synchronous commit.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Remember the repeat mode for next time.
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                // getDefaultPlayOrder reads only PLAYLIST_MODE; this key holds the repeat mode.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both this list and the service's list get the mode, since the service may hold another
     * instance; the mode is then stored under PLAYLIST_MODE, which getDefaultPlayOrder reads back.
     */
    private void setPlayOrder(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Remember the play order for next time.
        SharedPreferences settings = getAudioPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    // Hands a newly loaded playlist to the service, keeping the track it is currently on.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Acts only with a service and a new list; when the service has no list the new one is
        // handed over directly.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service list is not equal to the playlist field, the current index is
                // carried across; a different playlist returns early and leaves the service
                // untouched.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept if it still points at the service's current
                    // item; otherwise the new list is searched for that item, then for its URI.
                    // Example: index 4 holding the current item gives index 4 in the new list; a
                    // stale index with the item at position 2 of the new list gives 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index outside the new list, including -1, leaves its current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied onto the new list.
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service list was null, in which case no index or state is
            // copied.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_AUDIO;
        }
    }

    /**
     * Refreshes title, time and play/pause buttons only while the service holds this list;
     * otherwise the control bar is left untouched.
     */
    private void refreshPlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is re-read only when the view field was reset by onStop or playTrack.
                if (trackTitleText == null) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    setTrackTitle(nowPlayingText);
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {

                    // Post an event to be called in a second.
                    final long posDelay = 1000;
                    // Removing pending runs from both views before posting keeps a single
                    // progressUpdater loop; posting needs timeText, so without a time view the
                    // loop is not restarted here.
                    if (timeText != null) {
                        if (seekBar != null) {
                            seekBar.removeCallbacks(progressUpdater);
                        }
                        timeText.removeCallbacks(progressUpdater);
                        timeText.postDelayed(progressUpdater, posDelay);
                    }
                }
            }
            else {
                setTimeText("0:00");
            }
            // Pause is shown only while the service is playing.
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * True when the service's list is the same playlist as this screen's, whether or not audio is
     * actually playing; false without service or playlist.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = false;
        if (audioService != null) {
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the live playlist ID matches playlist.
                if (playlist.isSamePlaylist(servicePlaylist))
                    isPlaying = true;
            }
        }
        return isPlaying;
    }

    /**
     * API 23 and later need Settings.System.canWrite; earlier versions are always allowed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= 23) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * False without a cache service or a non-empty name; otherwise tests the file at the path the
     * service gives.
     */
    private boolean cacheFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Second step of the ringtone flow, after write-settings access; the first argument is a
     * request code 1 to 3. Without storage permission it shows a rationale dialog whose OK
     * requests the permission, or requests it directly, and onRequestPermissionsResult continues;
     * with permission it launches at once.
     */
    private void applyWithPermission(int ringtoneType, int trackIndex) {
        pendingRingtoneType = ringtoneType;
        pendingTrackIndex = trackIndex;

        // Check if the storage permission has been granted
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested
                // again once the user agrees.

                DialogInterface.OnClickListener onYesClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int id) {
                                switch (id) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingRingtoneType holds the same request code, so the
                                        // result maps back in onRequestPermissionsResult.
                                        ActivityCompat.requestPermissions(Radio230752.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneType);
                                        return;
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingTrackIndex = -1;
                                        return;
                                }
                            }
                        };

                DialogInterface.OnCancelListener onCancelListener =
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                            }
                        };

                // The same listener serves both dialog buttons and switches on the button id;
                // cancelling the dialog clears the pending request.
                int stringId = R.string.file_save_permission_request;
                showConfirmDialog(getString(stringId), onYesClickListener, onCancelListener);
                return;
            }
            // No explanation needed, we can request the permission.
            int requestCode = ringtoneType;
            // The request code equals the ringtone selector, e.g. ALARM_REQUEST_CODE 3, so the
            // result handler knows which type to launch.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }
        // Permission has already been granted.
        switch (ringtoneType) {
            // Maps request code to ringtone type as onRequestPermissionsResult does, e.g.
            // NOTIFICATION_REQUEST_CODE 2 to RINGTONE_TYPE_NOTIFICATION_SOUND 2.
            case RINGTONE_REQUEST_CODE:
                launchSetRingtone(pendingTrackIndex, RINGTONE_TYPE_RINGTONE);
                break;
            case NOTIFICATION_REQUEST_CODE:
                launchSetRingtone(pendingTrackIndex, RINGTONE_TYPE_NOTIFICATION_SOUND);
                break;
            case ALARM_REQUEST_CODE:
                launchSetRingtone(pendingTrackIndex, RINGTONE_TYPE_ALARM_SOUND);
                break;
            default:
                break;
        }
        // Clear pending request code and index since there is no further use.
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * PHONE_TYPE_NONE means no phone radio; without a TelephonyManager the device is treated as
     * having one.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = false;
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
            else {
                hasTelephony = true;
            }
        }
        else {
            hasTelephony = true;  // Just assume.
        }
        return hasTelephony;
    }

    /**
     * Both buttons share one click listener, which tells them apart by the button id it receives.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        android.support.v7.app.AlertDialog dialog = builder.setMessage(message).
                setPositiveButton(android.R.string.ok, onClickListener).
                setNegativeButton(android.R.string.cancel, onClickListener).
                setOnCancelListener(onCancelListener).
                create();

        dialog.show();
    }

    /**
     * Final step of the ringtone flow: requires mounted external storage and a valid index,
     * rejects live streams for any type and ringtones on devices without a phone radio, then sends
     * the item, its folder and the type to SetRingtoneService. Each failure shows a long toast.
     */
    private void launchSetRingtone(int trackIndex, int ringtoneType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String errorMessage = null;
            Playlist playlistRef = playlist;
            if (playlistRef != null) {
                AudioItem item = null;
                if (playlistRef.isValidIndex(trackIndex)) {
                    item = playlistRef.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        errorMessage = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    }
                    else if (!hasTelephony() && ringtoneType == RINGTONE_TYPE_RINGTONE) {
                        // Only the ringtone type needs a phone radio; notification and alarm
                        // sounds are allowed on any device.
                        errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
                    }
                }
                else {
                    errorMessage = getString(R.string.error_could_not_get_selected_item);
                }

                if (errorMessage != null) {
                    Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
                    return;
                }

                Intent intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                startService(intent);
            } else {
                errorMessage = getString(R.string.error_no_playlist);
                Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
            }
        }
        else {
            String errorMessage = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Dispatches row menu actions by group id, with the item id carrying the track index. Ringtone
     * kinds first check write-settings access, then storage permission; e.g. group 2 without write
     * access opens the settings request, and onActivityResult resumes with applyWithPermission(2,
     * index).
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An item id of -1 goes to the superclass untouched.
        int trackIndex = item.getItemId();  // Index of audio track.
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            case 1:  // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(RINGTONE_REQUEST_CODE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(RINGTONE_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case 2:  // Notification
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(NOTIFICATION_REQUEST_CODE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            case 3:  // Alarm
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        applyWithPermission(ALARM_REQUEST_CODE, trackIndex);
                    }
                    else {
                        requestWriteSettingsPermission(ALARM_REQUEST_CODE, trackIndex);
                    }
                }
                break;
            // Share uses formatTrackLabel and falls back to the listening_to text with the app
            // title when the label is empty.
            case 4: {  // Share.
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem playableItem = playlist.getItem(trackIndex);
                        if (playableItem != null) {
                            // formatTrackLabel already wraps the label in listening_to.
                            String shareText = formatTrackLabel(playableItem);
                            if (shareText.length() == 0) {
                                String appTitle = AppTitles.getTitle(this, sourceIndex);
                                shareText = getString(R.string.listening_to, appTitle);
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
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
            }
            // Storing the item and showing the waiting dialog triggers onPrepareDialog, which
            // starts the fetch.
            case 6: {  // Track info.
                if (playlist != null) {
                    AudioItem playableItem = playlist.getItem(trackIndex);
                    if (playableItem != null) {
                        trackInfoItem = playableItem;
                        showDialog(DIALOG_WAITING_FOR_INFO);
                    }
                }
                break;
            }
            // Starts a cached download and gives the cache service a PendingIntent that plays this
            // track in AudioService, carrying this playlist's id, the manager prefix, the title
            // and a PendingIntent that loads the saved playlist file. With a cache service
            // reference the call is direct, otherwise a DOWNLOAD intent carries the same autoplay
            // intent.
            case 11: {   // Download (and save in cache)
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        final int downloadRequestCode = RequestCodes.next();
                        final Playlist currentPlaylist = playlist;
                        final String trackTitle = trackItem.title;
                        // An explicit PLAY intent for AudioService, so it does not depend on
                        // audioService being set.
                        final Intent playTrackIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this, AudioService.class);
                        playTrackIntent.putExtra(EXTRA_TRACK_INDEX, trackIndex);
                        playTrackIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);
                        if (currentPlaylist != null) {
                            playTrackIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playTrackIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio230752_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            playTrackIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", trackTitle);
                        }
                        // createLoadIntent builds the load request for PLAYLIST_FILENAME.
                        Intent loadListIntent = Radio230752_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playTrackIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadListIntent, 0));
                        PendingIntent pendingPlayTrackIntent = PendingIntent.getService(this, downloadRequestCode, playTrackIntent, 0);
                        if (pendingPlayTrackIntent != null) {
                            if (cacheService != null) {
                                cacheService.startDownload(trackItem.uri, false, true, pendingPlayTrackIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                                intent.putExtra(EXTRA_AUTOPLAY, true);
                                intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", pendingPlayTrackIntent);
                                startService(intent);
                            }
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Downloads without autoplay; only downloadable, non-live items qualify.
            case 12: {   // Download only (do not save to cache)
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                            intent.putExtra(EXTRA_AUTOPLAY, false);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            case 13: {   // Delete cached file only
                // Calls cancelDownload for the row's URI and needs a cache service reference;
                // without one nothing happens.
                AudioCacheService cacheServiceRef = cacheService;
                if (playlist != null && cacheServiceRef != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        cacheServiceRef.cancelDownload(trackItem.uri);
                    }
                }
                break;
            }
            // Both group ids play the row's track.
            case 14:
            case 15: {   // Play track
                playTrack(trackIndex);

                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop act only when the row is the current track of the service's list, so
            // the menu on another row does nothing.
            case 16: {   // Pause
                if (audioService != null && playlist != null) {
                    boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playingSame) {
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            case 17: {   // Stop
                if (audioService != null && playlist != null) {
                    boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    if (playingSame) {
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                        audioService.setAutoResume(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
                break;
            }
            // For the current track the service rewinds and the cache value for the URI is set to
            // 0; for other rows only the cache value is reset, which needs a cache service. Rows
            // are redrawn when anything changed.
            case 18: {   // Reset playback position
                if (audioService != null && playlist != null) {
                    boolean playingSame = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex);
                    boolean refresh = false;
                    if (playingSame) {
                        audioService.playerType = PLAYER_TYPE_AUDIO;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setValue(playlist.getUri(trackIndex), 0);
                        }
                        refresh = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setValue(playlist.getUri(trackIndex), 0);
                        refresh = true;
                    }
                    if (refresh) {
                        RecyclerView.Adapter rvAdapter = recyclerView.getAdapter();
                        if (rvAdapter != null) {
                            rvAdapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }
            // Deletes the cached item through the service reference or, without one, a DELETE
            // intent.
            case 19: {   // Delete
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(trackIndex);
                    if (trackItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(trackItem.uri);
                        }
                        else {
                            Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra(EXTRA_FROM_URI, trackItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }
            // Unknown group ids go to the superclass; handled ones return true.
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Example: title "Song", artist "Band", no album and year "1999" give "Song (Band, 1999)"
     * inside the listening_to text. With no title only the URI is used, and an item with neither
     * gives "".
     */
    private String formatTrackLabel(AudioItem item) {
        String trackLabel = "";
        if (item != null) {
            String title = item.title;
            // An item without a title is labelled by its URI alone, with no details and no second
            // URI.
            if (title == null || title.length() == 0) {
                if (item.uri != null && item.uri.length() > 0) {
                    trackLabel = item.uri;
                }
            }
            else {
                trackLabel = title;
                String artist, album, year;
                artist = item.artist;
                album = item.album;
                year = item.year;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showAlbum = album != null && album.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                // Parts are joined with ", " inside parentheses in artist, album, year order,
                // skipping empty ones; only an album and a year give "(album, year)".
                if (showArtist || showAlbum || showYear) {
                    trackLabel += " (";
                    if (showArtist) {
                        trackLabel += artist;
                        if (showAlbum) {
                            trackLabel += ", ";
                            trackLabel += album;
                        }
                        if (showYear) {
                            trackLabel += ", ";
                            trackLabel += year;
                        }
                    }
                    else if (showAlbum) {
                        trackLabel += album;
                        if (showYear) {
                            trackLabel += ", ";
                            trackLabel += year;
                        }
                    }
                    else if (showYear) {
                        trackLabel += year;
                    }
                    trackLabel += ")";
                }
                // Remote items also get their URI appended after a space.
                if (item.isRemote()) {
                    if (trackLabel.length() > 0) {
                        trackLabel += " ";
                    }
                    trackLabel += item.uri;
                }
            }
        }
        // An empty label returns "", which both share paths replace with the app title.
        return trackLabel.length() > 0 ? getString(R.string.listening_to, trackLabel) : "";
    }

    /**
     * Removes the spinner view and clears the deferred flag, so a later onCreateOptionsMenu does
     * not restart it.
     */
    private void stopRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        refreshInProgress = false;
    }

    /**
     * Shows the spinner when the menu item exists; otherwise records the wish for
     * onCreateOptionsMenu.
     */
    private void startRefreshSpin() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshInProgress = false;
        }
        else {
            // Start spinning once the menu item exists.
            refreshInProgress = true;
        }
    }

    /**
     * Builds the control bar and list, restores track info and refresh state, reads a one-time
     * autoplay request, and then either waits for a manager already working, asks it to load the
     * saved list, or builds the list from resource arrays straight away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio230752_activity_title);
        // The control layout is inflated into the music_controls stub; NO_ID makes the inflated
        // view keep the id it has in radio_controls rather than take one from the stub.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(View.NO_ID);
            View inflated = viewStub.inflate();
            if (inflated == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        // Each control button gets this activity as click listener; a button not found in the
        // layout is skipped.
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

        // The layout must contain the recycler, since it is used without a null check here and in
        // several methods.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True on every new instance, since the field starts at -1.
        if (sourceIndex == -1) {
            sourceIndex = AppTitles.getDefaultIndex(this);
        }

        boolean isShowingTrackInfo = false;

        // A non-null trackInfoItem means a fetch was interrupted; it counts as showing info, which
        // makes the load below skip the saved list.
        if (savedInstanceState != null) {
            isShowingTrackInfo = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = isShowingTrackInfo;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACK_INFO);
            if (trackInfoItem != null) {
                isShowingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_SCROLLY, 0);
            // The saved title is put back before any service broadcast arrives.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The spinner flag is restored here and picked up by onCreateOptionsMenu.
            refreshInProgress = savedInstanceState.getBoolean(BUNDLE_REFRESH_IN_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so recreation after rotation does not replay the track.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(EXTRA_AUTOPLAY_TRACK, -1);
        }

        // autoPlayFirst starts false on every creation.
        autoPlayFirst = false;

        // When the manager is already loading or expanding, no new request is sent and its
        // broadcast delivers the list; only a fresh start recomputes the expandable and refresh
        // flags.
        if (Radio230752_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio230752_track_types,
                        R.array.Radio230752_track_files);
            }

            // In progress.
            if (Radio230752_PlaylistManager.isExpanding(this)) {
                // Loading alone shows no spinner; only expansion does.
                startRefreshSpin();
            }
        }
        else {

            // Otherwise expandable lists are loaded from the saved file and non-expandable ones
            // are built from the resources here.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio230752_track_types,
                    R.array.Radio230752_track_files);

            if (playlistExpandable) {
                needRefresh = true;

                // Load cached playlist if less than a day old.
                long maxAgeMillis;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms; with the track info dialog shown or pending
                // the age limit is 0.
                if (!showingTrackInfo && !isShowingTrackInfo) {
                    maxAgeMillis = 24 * 60 * 60 * 1000;  // 24 hours.
                }
                else {
                    maxAgeMillis = 0;  // Always expand list.
                }
                loadPlaylist(maxAgeMillis);
            }
            else {
                // Built with the same name and id that expandPlaylist uses, shuffle from
                // getDefaultPlayOrder and repeat OFF.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = PLAYLIST_DIRECTORY;
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio230752_track_files,
                        R.array.Radio230752_track_titles,
                        R.array.Radio230752_track_descriptions,
                        R.array.Radio230752_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getDefaultPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();

                // audioService is still null during onCreate of a new instance, so refreshList
                // only sets up adapter and scroll, and any autoplay waits for onServiceConnected.
                refreshList();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // displayRotation records the rotation at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the text color come from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Keeps or removes the share and refresh items according to shareVisible and needRefresh, and
     * starts a spinner deferred by startRefreshSpin.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
            MenuItem mi = menu.findItem(R.id.share);
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (mi != null) {
                mi.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                mi.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // needRefresh keeps the refresh item and its reference for the spinner methods; otherwise
        // the item is removed and the reference cleared.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshSpin();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass variant receives the inflater and false; its result is returned.
        boolean result = super.onCreateOptionsMenu(inflater, menu, false);
        return result;
    }

    /**
     * Share, order, repeat, stop and refresh are handled here; unhandled items go to the
     * superclass, whose answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id;
        boolean handled = false;
        id = item.getItemId();

        if (id == R.id.share) {
            String itemText = "";
            // While the service has a track, its now-playing text (unless it is the no_track text)
            // plus a remote item's URI forms the message; otherwise the list's current item goes
            // through formatTrackLabel, and an empty result becomes the listening_to text with the
            // app title.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                        !nowPlayingText.equals(getString(R.string.no_track))) {
                    itemText = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                itemText = formatTrackLabel(audioItem);
            }
            if (itemText.length() == 0) {
                String appTitle = AppTitles.getTitle(this, sourceIndex);
                itemText = getString(R.string.listening_to, appTitle);
            }
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, itemText);
            startActivity(shareIntent);
            handled = true;
        }
        else if (id == R.id.shuffle_mode_off) {
            // The shuffle items do not set handled, so the superclass also receives them after the
            // order is stored.
            Playlist.ShuffleMode order = Playlist.ShuffleMode.SEQUENTIAL;
            setPlayOrder(order, null);
        }
        else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode order = Playlist.ShuffleMode.SHUFFLE;
            setPlayOrder(order, null);
        }
        else if (id == R.id.repeat_mode_off) {
            // Repeat items count as handled only when a playlist exists.
            if (playlist != null) {
                Playlist.RepeatMode order = Playlist.RepeatMode.OFF;
                setRepeatMode(order, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                Playlist.RepeatMode order = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(order, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                Playlist.RepeatMode order = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(order, null);
                handled = true;
            }
        }
        else if (id == R.id.goto_current_track) {
            // Always reports that there is no current track.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            handled = true;
        } else if (id == R.id.refresh) {
            // Stores the scroll position first, then rebuilds the list from the resources with the
            // spinner running.
            savePreferences();
            expandPlaylist();

            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();

            handled = true;
        }
        if (!handled) {
            boolean superProcessed = super.onOptionsItemSelected(item);
            if (superProcessed) {
                return true;
            }
            else {
                return false;
            }
        }
        else {
            return true;
        }
    }

    /**
     * Stores the first fully visible row, the list's playback state and its current index in the
     * activity's own preferences; nothing is stored without a layout manager.
     */
    private void savePreferences() {
        int firstItem = 0;
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition gives -1 when no row is fully visible, stored
            // as 0.
            firstItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstItem == -1) {
                firstItem = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItem);
                    if (playlist != null) {
                        // currentTrack is -1 when the list has no current index.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A color of -1 leaves the control background alone; the text color is applied either way, -1
     * again meaning the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(textColor);
    }

    // A text color of -1 means the color is taken from the toolbar theme.
    private void applyToolbarColor(int textColor) {
        // The tint is derived from the text color and the toolbar theme when the theme attribute
        // resolves to a non-zero id.
        if (textColor == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
            }
        }
        else {
            toolbarTextColor = textColor;
        }
        toolbarTintColor = toolbarTextColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            toolbarTintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), toolbarTextColor);
        }

        // Local views shadow the button fields; the fields are not touched.
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTextColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarTextColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    // ================
    // Activity Methods
    // ================

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230752_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    /**
     * After the write-settings screen, a grant continues the pending ringtone request with the
     * storage check, and anything else clears it; the superclass is called for every code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                boolean canWriteSettings = canWriteSettings();
                if (canWriteSettings) {
                    // Both values must still be set; a cancel in between leaves nothing to
                    // continue.
                    if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                        applyWithPermission(pendingRingtoneType, pendingTrackIndex);
                    }
                }
                else {
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds the two managed dialogs; showDialog reuses them until removeDialog discards one, and
     * onPrepareDialog fills or starts them on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
                trackInfoView = LayoutInflater.from(this).
                        inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(final DialogInterface dialog, final int id) {
                            // Clearing the flag stops onPrepareDialog and onSaveInstanceState from
                            // treating the dialog as open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;
            case DIALOG_WAITING_FOR_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Acts only while a task runs: cancels it with interruption, drops the
                        // item and removes the dialog so a later request builds a fresh one.
                        if (trackInfoTaskRef != null) {
                            trackInfoTaskRef.cancel(true);
                            trackInfoTaskRef = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAITING_FOR_INFO);
                        }
                    }

                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    // Fills the track info fields from the item and, for live streams, from the server status.
    private void setTrackInfo(AudioItem item, ShoutcastInfo status) {
        String shoutcastInfo;
        // The status is compared by identity with ShoutcastInfo.empty(), so only a distinct
        // instance adds server lines.
        if (status != null && status != ShoutcastInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // A non-empty song title is appended after a blank line, e.g. item "Station" with song
            // "Tune" gives "Station", two line separators, then "Tune".
            trackInfoTitle = status.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + status.getSongTitle() : item.title;
            // Status 0 shows offline and any other value online, followed by current and unique
            // listeners, peak, maximum and bitrate, one per line.
            shoutcastInfo = getString(status.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator
                    + getString(R.string.metadata_current_listeners,
                            Integer.valueOf(status.currentListeners), Integer.valueOf(status.uniqueListeners)) + lineSeparator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(status.peakListeners)) + lineSeparator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(status.maxListeners)) + lineSeparator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(status.bitrate));
        }
        else {
            trackInfoTitle = item.title;
            shoutcastInfo = "";
        }
        trackInfoShoutcast = shoutcastInfo;
        // Artist, album and year are emptied so onPrepareDialog hides their rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called with the fetched status; clears the task state at once and posts the dialog swap to
     * the handler, so the waiting dialog is replaced by the info dialog on the main thread with
     * the scroll position reset.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo status) {
        trackInfoTaskRef = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_WAITING_FOR_INFO);
                    setTrackInfo(item, status);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * For the info dialog fills each row from the stored strings; for the waiting dialog starts
     * the fetch that later opens the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case DIALOG_TRACK_INFO:
                // Nothing is filled unless the info dialog is flagged as showing and its view
                // exists.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView;
                    View label;
                    View value;
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String text = trackInfoTitle;
                        // An empty title shows track_has_no_title.
                        if (text == null || text.length() == 0) {
                            text = getString(R.string.track_has_no_title);
                        }
                        textView.setText(text);
                    }
                    label = (View) trackInfoView.findViewById(R.id.artist_heading);
                    value = (View) trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each detail row hides its heading, line and text when the value is null or
                    // empty, and shows them with the value otherwise; the same pattern repeats for
                    // album, year, status and description.
                    if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    label = (View) trackInfoView.findViewById(R.id.album_heading);
                    value = (View) trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    label = (View) trackInfoView.findViewById(R.id.year_heading);
                    value = (View) trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear == null || trackInfoYear.length() == 0) {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    label = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                    value = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    }
                    label = (View) trackInfoView.findViewById(R.id.description_heading);
                    value = (View) trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
                        if (label != null) {
                            label.setVisibility(View.GONE);
                        }
                        if (value != null) {
                            value.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    else {
                        if (label != null) {
                            label.setVisibility(View.VISIBLE);
                        }
                        if (value != null) {
                            value.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // Only the description row restores the saved scroll; posting defers
                            // scrollTo until after the current dialog setup.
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
                    }
                }
                break;
            case DIALOG_WAITING_FOR_INFO: {
                // Copied to a final local for use inside the callbacks.
                final AudioItem trackItem = trackInfoItem;
                if (trackItem != null) {
                    // Live streams ask for server status unless their URI equals lastBadHtml.
                    if (trackItem.type.isLiveStream()) {
                        // Skip the status request for a stream that failed before.
                        if (differsFromLastHtml(trackItem.uri)) {
                            trackInfoItem = trackItem;
                            // The result listener receives this activity and the item.
                            StreamInfoTask2 shoutcastInfoTask = new StreamInfoTask2(new Radio230752_TrackInfoResultListener(this, trackItem));
                            trackInfoTaskRef = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{trackItem.uri});
                            return;
                        }
                        // With a URI equal to lastBadHtml the dialog opens straight away with
                        // ShoutcastInfo.empty(), so no server lines are added.
                        showTrackInfo(trackItem, ShoutcastInfo.empty());
                        return;
                    }
                    // Non-live items read tag info: assets from an asset file descriptor, anything
                    // else from the URI; the callback fills the rows from the tags, falling back
                    // to the item's own title.
                    trackInfoItem = trackItem;
                    LoadCallback trackInfoListener = new LoadCallback() {
                        @Override
                        public void onLoaded(TrackInfo info) {
                            trackInfoTaskRef = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_WAITING_FOR_INFO);
                            // A tag title "" with item title "Song" shows "Song"; with no info at
                            // all, album, artist and year become "".
                            trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : trackItem.title;
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackItem.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };
                    // Assets go through AssetInfoTask with a descriptor from getAssets().openFd.
                    if (trackItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoListener);
                        trackInfoTaskRef = assetInfoTask;
                        try {
                            String assetName = trackItem.uri;
                            String path = playlist != null ? playlist.folder : null;
                            // The asset path is folder + "/" + uri when the playlist has a
                            // non-empty folder, else the uri alone; folder "music" and "a.mp3"
                            // give "music/a.mp3".
                            String assetPath = path != null && !"".equals(path) ? path + "/" + assetName : assetName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                            return;
                        }
                        catch (IOException x) {
                            x.printStackTrace();
                            // An unreadable asset still opens the info dialog with the item's own
                            // title and description.
                            trackInfoTaskRef = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_WAITING_FOR_INFO);
                                        setTrackInfo(trackItem, null);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Remaining non-asset items are read from their URI.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoListener);
                    trackInfoTaskRef = streamInfoTask;
                    streamInfoTask.execute(new String[]{trackItem.uri});
                    return;
                }
                // With no item the waiting dialog is removed through a post, after onPrepareDialog
                // returns.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_WAITING_FOR_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * False for a null URI; with lastBadHtml "x", "x" gives false and "y" gives true.
     */
    private boolean differsFromLastHtml(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Cancels a running fetch, stops blinking and drops the service reference before the
     * superclass tears the activity down.
     */
    @Override
    protected void onDestroy()
    {
        if (trackInfoTaskRef != null) {
            trackInfoTaskRef.cancel(true);
            trackInfoTaskRef = null;
        }
        trackInfoItem = null;
        if (blinkController != null) {
            blinkController.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * First step of the ringtone flow, reached only when canWriteSettings is false: records the
     * request, then asks the user to open the system write-settings screen for this package;
     * onActivityResult picks it up with REQUEST_CODE_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        // Overwrites any earlier pending request.
        pendingRingtoneType = requestCode;
        pendingTrackIndex = trackIndex;
        DialogInterface.OnClickListener onClickListener =
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                                // The result returns to onActivityResult whatever the user did
                                // there, and that method checks the permission itself.
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                return;
                            default:
                                pendingRingtoneType = -1;
                                pendingTrackIndex = -1;
                                return;
                        }
                    }
                };

        DialogInterface.OnCancelListener onCancelListener =
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };

        int stringId = R.string.write_settings_permission_request;
        showConfirmDialog(getString(stringId), onClickListener, onCancelListener);
    }

    /**
     * Coming back after a stop, an expandable list follows the manager's last status: EXPANDED
     * triggers a new expansion, SAVED a load with the 86,400,000 ms limit, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio230752_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (playlistStatus == PlaylistStatus.SAVED) {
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

    /**
     * List position and playback state are saved on every pause, keeping listIndex current for the
     * next refreshList.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePreferences();
        retainedForConfig = false;
    }

    /**
     * Marks a configuration-change recreation; the next onPause resets it.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Stores the fetch in progress, the track info strings, the refresh flags and the title text;
     * the description scroll is read from the live view only while the dialog shows.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable(BUNDLE_GETTING_TRACK_INFO, trackInfoItem);
        }
        savedInstanceState.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        savedInstanceState.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt(BUNDLE_TRACK_SCROLLY, trackInfoScrollY);
            }
        }
        savedInstanceState.putString(BUNDLE_TRACK_TITLE, trackInfoTitle);
        savedInstanceState.putString(BUNDLE_TRACK_ALBUM, trackInfoAlbum);
        savedInstanceState.putString(BUNDLE_TRACK_ARTIST, trackInfoArtist);
        savedInstanceState.putString(BUNDLE_TRACK_YEAR, trackInfoYear);
        savedInstanceState.putString(BUNDLE_TRACK_SHOUTCAST, trackInfoShoutcast);
        savedInstanceState.putString(BUNDLE_TRACK_DESCRIPTION, trackInfoDescription);
        savedInstanceState.putBoolean(BUNDLE_REFRESH_IN_PROGRESS, refreshInProgress);
        savedInstanceState.putBoolean(BUNDLE_NEED_REFRESH, needRefresh);
        savedInstanceState.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type preference, binds AudioService once, registers the three local
     * receivers if not yet registered, and refreshes the controls from any service already known.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        // In case audio was already started.
        if (!audioBound && !bindRequested)
        {
            // Set before binding so a second onStart before the connection arrives does not bind
            // again.
            bindRequested = true;

            Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, this, AudioService.class);
            intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE_AUDIO);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only while its field is null; onStop unregisters
        // and nulls it, keeping the pair balanced.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_STATE_CHANGED);
            filter.addAction(ACTION_NOW_PLAYING_TEXT_CHANGED);
            filter.addAction(ACTION_POSITION_CHANGED);
            filter.addAction(ACTION_TRACK_CHANGED);
            filter.addAction(ACTION_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_RINGTONE_SET);
            filter.addAction(ACTION_RINGTONE_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(ACTION_PLAYLIST_LOADED);
            filter.addAction(ACTION_PLAYLIST_NOT_LOADED);
            filter.addAction(ACTION_PLAYLIST_SAVED);
            filter.addAction(ACTION_PLAYLIST_EXPANDED);
            filter.addAction(ACTION_PLAYLIST_ERROR);
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // After a restart audioService may still hold the previous reference, so the controls
        // refresh before the new connection arrives.
        refreshPlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager reports saving or expanding, cancels the cache
     * task, unbinds, unregisters receivers, stops the progress loop and drops view fields so they
     * are looked up again.
     */
    @Override
    protected void onStop() {

        super.onStop();

        if (playlistExpandable && !Radio230752_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // cancel(true) stops the sync walk at its next isCancelled check and keeps onPostExecute
        // from redrawing.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when a bind was requested even if no connection has arrived yet.
        if (audioBound || bindRequested)
        {
            unbindService(audioConnection);
            audioBound = false;
            bindRequested = false;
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
        // Pending progressUpdater runs are removed from both views, ending the loop until
        // refreshPlaybackUi restarts it.
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Nulling the title field makes the next refreshPlaybackUi re-read the now-playing text.
        trackTitleText = null;
        seekBar = null;

        // Also clears refreshInProgress.
        stopRefreshSpin();
    }

    /**
     * Uses the shared themeHelper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeHelper.isReachable(this, "material");
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Loads the content ad again into the same container used in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {
    }
}
