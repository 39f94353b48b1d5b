/*
 * Runs a radio playlist screen: it builds or loads a playlist, shows it in a RecyclerView, and
 * controls playback by sending intents to a bound AudioService. The service's local broadcasts
 * come back through inner receivers that update the title, elapsed time, seek bar and play/pause
 * buttons. onStart binds the player service and registers three receivers, and onStop undoes each
 * of these, so playback updates only arrive between the two calls. Expandable playlists are
 * loaded, expanded and saved by Radio230722_PlaylistManager, which hands playlists back and forth
 * through a static slot. Context-menu actions cover track info dialogs, sharing, cache downloads
 * and setting ringtones after write-settings and storage permission checks.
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
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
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
 * The activity serves as the click listener for its own transport buttons and, through
 * refreshList, as both the item-click and the item-context-menu listener of the PlaylistAdapter.
 */
public class Radio230722
        extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
            PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * One instance is shared by every instance of this screen; isParentReachable asks it with the
     * key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Context-menu group ids. The ringtone, notification and alarm ids also serve as the request
     * codes for permission requests, so onRequestPermissionsResult and checkStoragePermission
     * switch on the same three values to choose the ringtone type.
     */
    private static final int CONTEXT_RINGTONE_ID = 1;
    private static final int CONTEXT_NOTIFICATION_ID = 2;
    private static final int CONTEXT_ALARM_ID = 3;
    private static final int CONTEXT_SHARE_ID = 4;
    private static final int CONTEXT_TRACK_INFO_ID = 6;

    // DIALOG_IDS
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Ids of the two managed dialogs. onCreateDialog builds them, and onPrepareDialog fills the
     * info dialog or starts the lookup each time the progress dialog is shown.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Item whose info is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is shown, saved
     * in onSaveInstanceState so a recreated screen can resume the lookup, and cleared when the
     * result is shown or the lookup is cancelled.
     */
    AudioItem pendingItem;
    /**
     * Text shown in the track info dialog. fillTrackInfo sets these fields, and they are saved and
     * restored so the dialog can be filled again after recreation.
     */
    String trackInfoTitle, trackInfoDescription;
    String trackInfoArtist, trackInfoAlbum, trackInfoYear;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the info dialog's ScrollView. It is captured in onSaveInstanceState,
     * reapplied after the description is set, and reset to 0 for each newly fetched item.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is meant to be visible. onPrepareDialog fills the dialog
     * only when this is set, and both the OK handler and the cancel handler clear it.
     */
    boolean showingTrackInfo;

    /**
     * Root view inflated for DIALOG_TRACK_INFO. onPrepareDialog and onSaveInstanceState look up
     * its children, so it stays null until that dialog has been created once.
     */
    private View trackInfoView;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The seek bar is looked up lazily in resetProgress and dropped in onStop. The progress code
     * therefore checks it for null and, when it is absent, updates only the time text.
     */
    private SeekBar seekBar;
    /**
     * Both views are found lazily by setCurrentTimeText and setTrackTitle. Setting trackTitleView
     * to null is how playTrack and onStop make updatePlayerUi write the title again.
     */
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means unset. onCreate replaces it with AppTitles.getDefaultIndex, and the value is passed
     * to AppTitles.getTitle for the fallback share text.
     */
    int accentColor = -1;
    private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * The pending ringtone request: the menu group id and the track index. They are kept while the
     * permission dialogs or the write-settings screen are open, and -1 in both means nothing is
     * pending. Each path that ends a request resets both.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences.getPlayerType at every onStart.
     */
    private PlayerType playbackMode = PlayerType.STREAM;
    /**
     * showToast reuses this single Toast instance, so a new message replaces the text of the toast
     * it already made.
     */
    private Toast toast = null;
    /**
     * Both colours start at a fixed default. applyToolbarTheme replaces colorValue with the
     * resolved toolbar text colour and derives toolbarTextColor from it.
     */
    private int colorValue = -536870913;
    private int toolbarTextColor = -536870913;
    /**
     * Last swatch colour from onToolbarSwatchReady, used as the controls' background.
     */
    private int toolbarColor;

    /**
     * serviceBinding is set as soon as bindService is called, before any connection arrives, so a
     * second onStart does not bind twice. onStop unbinds if either flag is set and clears both,
     * while onServiceDisconnected clears only serviceBound.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * Registered with the LocalBroadcastManager in onStart, then unregistered and nulled in
     * onStop. The null checks in onStart keep each receiver registered at most once.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * If set, it is cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheTask;

    /**
     * These flags decide which context-menu entries onItemContextMenu adds and which selections
     * onContextItemSelected acts on. shareActionEnabled instead controls the toolbar share action
     * in onCreateOptionsMenu.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Each blink tick applies this value and then inverts it, so the time view alternates between
     * visible and invisible.
     */
    private boolean titleBlinkVisible = false;
    /**
     * Created without a looper argument while the activity is constructed, so it posts to the main
     * thread. It is used to defer dialog changes until after the current callback returns.
     */
    private final Handler handler = new Handler();
    /**
     * The last text passed to setTrackTitle. It is saved and restored across recreation, and the
     * stop handling compares it with R.string.no_track to decide whether to blank the title.
     */
    private String statusText;
    /**
     * When true and the service is known, the connection callback or refreshList plays track 0.
     * Each of them clears the flag once it has acted on it.
     */
    private boolean autoPlayPending;
    /**
     * Whether the playlist comes from Radio230722_PlaylistManager (load, expand, save) rather than
     * being built directly from resource arrays. It is decided in onCreate, saved across
     * recreation, and checked in onStop and onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when a non-configuration instance is retained, and cleared in onPause.
     */
    private boolean retainedInstance;
    /**
     * Whether the options menu keeps its refresh item. It is true for expandable playlists and is
     * saved across recreation.
     */
    private boolean refreshNeeded;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when that item was removed.
     * start/stopRefreshProgress put a progress view on it or take it off.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh-progress request made before the menu existed. onCreateOptionsMenu starts
     * the progress once refreshMenuItem has been found, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;

    /**
     * Index from the launching intent's AutoPlayTrack extra, or -1 when there is none. It is read
     * only on a fresh start and reset to -1 after the first play attempt, whether or not playback
     * started.
     */
    private int autoPlayTrack = -1;

    /**
     * Rotation of the default display, recorded in onCreate.
     */
    private int displayRotation = -1;

    /**
     * Playlist shown in the list. It is replaced as a whole when the manager delivers a playlist,
     * or by the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;

    /**
     * Name of the shared-preferences file that getPrefs opens; the shuffle and repeat modes are
     * stored there.
     */
    private static final String PREFERENCES_AUDIO_ACTIVITY = "net.mivorio.dev260045.app790958.AudioActivity";

    /**
     * The service object taken from the binder. It is null until the first connection and is set
     * to null again in onDestroy, so most code checks it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    /**
     * Set only when cacheConnection connects. The download and delete actions fall back to sending
     * intents to AudioCacheService when cacheService is null.
     */
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private CacheHelper cacheListener;

    /**
     * The running info lookup, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Stream URI that isNewHtml compares against. A live stream whose URI equals it skips the
     * network lookup and shows empty metadata. The value is saved and restored across recreation.
     */
    volatile String lastBadHtml;

    /**
     * Handles the player binding requested in onStart or in playTrack.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder must be a ServiceBinder. The reference it holds can still yield null, so
            // the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed before the playlists are reconciled, so this call compares
            // against whichever playlist the activity held up to now.
            updatePlayerUi();
            // A reconnect to paused playback of this playlist restarts the blinking time display
            // that marks the paused state.
            if (audioService != null && isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the screen's playlist with the service's. When both are the same
            // playlist, the service's object is adopted so that its index and state show in the
            // list. When the service has no playlist or an empty one, it is given ours. A
            // different non-empty playlist on the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlayList = audioService.getPlaylist();
                if (audioServicePlayList != null && audioServicePlayList.size() != 0) {
                    if (playlist.isSamePlaylist(audioServicePlayList)) {
                        // From here on, activity and service share one Playlist object, so an
                        // index change made through either one is visible to the other.
                        playlist = audioServicePlayList;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlayList);
                        }
                    }
                } else {
                    // This only gives the playlist to the service; playback does not start here.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // An explicit AutoPlayTrack index wins over autoPlayPending. As in refreshList it
                // plays only when the service is stopped, or paused on another playlist. The early
                // return skips the pending check, and both requests are cleared so they run only
                // once per launch.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(audioServicePlayList))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only serviceBound is cleared. audioService keeps its last reference and
            // serviceBinding stays set until onStop.
            serviceBound = false;
        }
    };

    /**
     * On connect, it points the cache service at audio_cache.dat and merges this screen's
     * Radio230722_cache.dat into it. On disconnect, it drops the flag and cacheListener.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.changeCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio230722_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheListener = null;
        }
    };

    /**
     * Blinker runs this runnable between startBlinking and stopBlinking. Each tick flips the time
     * view's visibility, which is how paused playback is shown.
     */
    private Blinker blinkRunner = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkVisible ? View.VISIBLE : View.INVISIBLE);
                titleBlinkVisible = !titleBlinkVisible;
            }
        }
    });

    /**
     * A self-rescheduling tick. It reads the service position and reposts itself after 1000 ms
     * only while the service reports playing, so it stops on its own after pause or stop. It is
     * posted on the seek bar when present, otherwise on the time view, and onStop removes it from
     * both.
     */
    private Runnable progressRunner = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 means there is none; the text then shows 0:00 instead of a
                    // formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunner, 1000);
                    }
                } else {
                    // Without a seek bar only the time text changes, and the next tick is posted
                    // on currentTimeView instead.
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setCurrentTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressRunner, 1000);
                    }
                }
            }
        }
    };

    /**
     * The body is empty and super is not called, so the superclass implementation does not run
     * when the user leaves via Home.
     */
    @Override
    protected void onUserLeaveHint() { }

    /**
     * Builds the long-press menu for row i. Each entry stores the action as its group id and the
     * row index as its item id, and onContextItemSelected reads both back. An invalid index gets
     * no entries at all. A null item gets a generic header and no track-info entry, but still the
     * other enabled actions.
     */
    @Override
    public void onItemContextMenu(ContextMenu aMenu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                aMenu.setHeaderTitle(audioItem.title);
                aMenu.add(CONTEXT_TRACK_INFO_ID, i, 0, R.string.audio_context_menu_track_info);
            } else {
                aMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires hasPhone, which is true on devices with telephony
            // or when the telephony service cannot be obtained.
            if (ringtoneMenuEnabled && hasPhone()) {
                aMenu.add(CONTEXT_RINGTONE_ID, i, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                aMenu.add(CONTEXT_NOTIFICATION_ID, i, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                aMenu.add(CONTEXT_ALARM_ID, i, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                aMenu.add(CONTEXT_SHARE_ID, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The pause button shows only while the service is playing this playlist; in every other case,
     * including playback of another playlist, the play button shows. Buttons are looked up lazily
     * and skipped when they are not in the layout.
     */
    private void updatePlayButtons(boolean playing) {
        playing = playing && isServicePlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Asks the playlist manager service to write the current playlist to
     * Radio230722_playlist.json. The Playlist object goes through the static setter rather than
     * through the intent, so it must be set before startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.action.SAVE", null, this, Radio230722_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230722_playlist.json");
        Radio230722_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Sets the playlist's current index first. Only when the adapter returns an item for that row
     * and a service reference exists does it hand the playlist to the service and send a play
     * command carrying the index. Otherwise the index change is all that happens.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            // The same intent is used for the startService command and, when no binding exists
            // yet, for bindService.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            trackTitleView = null;  // Forces update of trackTitle with the new text.
            // When not bound, the binding is made here and onServiceConnected refreshes the UI.
            // When already bound, the UI is refreshed right away.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerUi();
            }
        }
    }

    @Override
    public void onItemClick(int i) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (i < 0) return;

        playTrack(i);

        getEventName();
        getActivityTitleForAnalytics();
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the view is missing, so it survives recreation through
        // onSaveInstanceState.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
            String[] permissions, int[] grantResults) {
        // Finishes a storage request started in checkStoragePermission. The request code is the
        // menu group id and selects the ringtone type, while the track comes from
        // permissionTrackIndex. A denial or an empty result array does nothing except clear the
        // pending request.
        switch (requestCode) {
            case CONTEXT_RINGTONE_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case CONTEXT_NOTIFICATION_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case CONTEXT_ALARM_ID: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromMenu(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }

        // Cleared for every request code, including codes passed on to super.
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230722_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the parent activities come from a resource array.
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
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Return from the write-settings screen, which requestWriteSettings opens with request
        // code 50. If writing is now allowed and a request is still pending, the storage check
        // continues with the saved menu id and index. Otherwise the pending request is dropped.
        // Every result is still passed to super.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                // Write settings permission granted, proceed with the pending request
                if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
                    checkStoragePermission(permissionRequestCode, permissionTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
                permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            // Transport buttons and mode indicators. Play, pause and stop only send commands to
            // the service; the buttons and title change when the STATE_CHANGED broadcast comes
            // back.
            switch (view.getId()) {
                case R.id.play: {
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Playback resumes at the playlist's current index, or at 0 when there is
                        // no playlist.
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
                case R.id.pause: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.stop: {
                    if (audioService != null) {
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                }
                case R.id.prev: {
                    // Previous and next go to the service only when it holds this playlist.
                    // Otherwise they just move the local index and redraw the list without
                    // starting playback.
                    if (isServicePlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
                    break;
                }
                case R.id.next: {
                    if (isServicePlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
                    break;
                }
                case R.id.indicator_shuffle: {
                    Playlist.ShuffleMode newMode;
                    int string;
                    // Any mode other than SEQUENTIAL counts as on, so each click switches to the
                    // other state and shows the matching toast.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        newMode = Playlist.ShuffleMode.SHUFFLE;
                        string = R.string.audio_shuffle_is_on;
                    } else {
                        newMode = Playlist.ShuffleMode.SEQUENTIAL;
                        string = R.string.audio_shuffle_is_off;
                    }
                    setPlaylistMode(newMode, getString(string));
                    break;
                }
                case R.id.indicator_repeat: {
                    Playlist.RepeatMode newMode;
                    int string;
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. With no playlist
                    // or a null mode the cycle starts from OFF, so the first click sets ONE_TRACK.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            newMode = Playlist.RepeatMode.ONE_TRACK;
                            string = R.string.repeating_current_song;
                            break;
                        case ONE_TRACK:
                            newMode = Playlist.RepeatMode.ALL_TRACKS;
                            string = R.string.repeating_all_songs;
                            break;
                        case ALL_TRACKS:
                            newMode = Playlist.RepeatMode.OFF;
                            string = R.string.repeat_is_off;
                            break;
                        default:
                            return;
                    }
                    setRepeatMode(newMode, getString(string));
                    break;
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // onItemContextMenu stores the track index as the item id and the action as the
        // group id. An item id of -1 therefore belongs to some other menu.
        int index = item.getItemId();
        if (index == -1) {
            // Not a menu selection for the recycler.
            return super.onContextItemSelected(item);
        }
        // Dispatches on the action. onItemContextMenu adds the groups 1, 2, 3, 4 and 6, and the
        // groups 11 to 19 are handled here as well. Cases that break instead of returning end at
        // the final return true.
        int menuId = item.getGroupId();
        switch (menuId) {
            // pendingItem must be set before showDialog, because onPrepareDialog for
            // DIALOG_GETTING_TRACK_INFO reads it to start the lookup.
            case CONTEXT_TRACK_INFO_ID: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            }
            case CONTEXT_RINGTONE_ID: {
                if (ringtoneMenuEnabled) {
                    // The right to write system settings is checked first. Without it,
                    // requestWriteSettings opens the settings screen and onActivityResult later
                    // continues through checkStoragePermission with the same id and index.
                    if (canWriteSettings()) {
                        checkStoragePermission(CONTEXT_RINGTONE_ID, index);
                    } else {
                        requestWriteSettings(CONTEXT_RINGTONE_ID, index);
                    }
                }
                break;
            }
            case CONTEXT_NOTIFICATION_ID: {
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(CONTEXT_NOTIFICATION_ID, index);
                    } else {
                        requestWriteSettings(CONTEXT_NOTIFICATION_ID, index);
                    }
                }
                break;
            }
            case CONTEXT_ALARM_ID: {
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(CONTEXT_ALARM_ID, index);
                    } else {
                        requestWriteSettings(CONTEXT_ALARM_ID, index);
                    }
                }
                break;
            }
            case CONTEXT_SHARE_ID: {
                if (shareMenuEnabled) {
                    // msg stays -1 only when a share intent was built. A missing playlist or item
                    // shows an error toast and does not start the share.
                    int msg = -1;
                    Intent shareIntent = null;
                    String playbackText;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            playbackText = listeningToText(audioItem);
                            if (playbackText.length() == 0) {
                                // If the item gives no text (no title and an empty uri), the share
                                // falls back to the app title.
                                playbackText = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, playbackText);
                        } else {
                            msg = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        msg = R.string.error_no_playlist;
                    }
                    if (msg != -1) {
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    } else if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            }
            case 11: {
                // Download the item and play it when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Download then play: only for downloadable items that are not live streams.
                    // The play request carries the track index, playlist id, manager prefix,
                    // optional title and a PendingIntent that reloads the saved playlist. Each
                    // PendingIntent gets a new code from RequestCodes.next(), so it is not matched
                    // with an earlier one.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int downloadRequestCode = RequestCodes.next();
                        Playlist curPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                        if (curPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", curPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX", Radio230722_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);
                        }
                        Intent load = Radio230722_PlaylistManager.createLoadIntent(this, "Radio230722_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), load, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, downloadRequestCode, playIntent, 0);
                        if (autoPlayIntent != null) {
                            // The request goes to the bound cache service when there is one;
                            // otherwise the same request is sent as a DOWNLOAD intent.
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                        // Reached only when the autoplay PendingIntent could not be created; the
                        // selection still counts as handled.
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;
            }
            case 12: {
                // Download the item
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Plain download without autoplay, through the bound service or through a
                        // DOWNLOAD intent with AUTOPLAY false.
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                break;
            }
            case 13: {
                // Cancel the download
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            case 14:
            case 15: {
                // Play selected item
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                return true;
            }
            case 16:
            case 17: {
                // Pause or stop this item
                if (audioService != null && playlist != null) {
                    // Pause or stop acts only when this row is the current track of the service's
                    // playlist. The inner switch picks pause for 16 and stop for 17.
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (same) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        switch (menuId) {
                            case 16: {
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                                break;
                            }
                            case 17: {
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                                break;
                            }
                        }
                        return true;
                    }
                }
                break;
            }
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // Resets the saved position. If the row is the service's current track, the
                    // service is rewound as well. When the cache service is bound, it stores 0 for
                    // the row's uri. The list redraws only when one of these changed something.
                    boolean same = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                    if (same) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setValue(playlist.getUri(index), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setValue(playlist.getUri(index), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19: {
                // Delete the downloaded file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent deleteIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }

        // Cases that break end here and still report the item as handled.
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub is inflated before the buttons are looked up, and
        // the RecyclerView and layout manager are set up before any path below can call
        // refreshList.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio230722_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Replaces the stub with the radio controls layout. With NO_ID the inflated view keeps
            // its own id, and a null result hides the stub.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null) {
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

        if (accentColor == -1) {
            accentColor = AppTitles.getDefaultIndex(this);
        }

        // A restored pendingItem means a lookup was interrupted; this flag feeds the max-age
        // choice below.
        boolean infoTaskPending = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Keys must match onSaveInstanceState exactly, including the spelling of this one.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                infoTaskPending = true;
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
                // A restored status is put back in the title view at once.
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not
        // autoplay a second time.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Always cleared here; nothing in onCreate requests a track-0 autoplay.
        autoPlayPending = false;

        // When the manager is idle, an expandable playlist is loaded from its saved file and may
        // be up to 86400000 ms (24 hours) old. If a track-info dialog or lookup is being restored,
        // 0 is passed as the maximum age instead.
        if (!Radio230722_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio230722_track_types, R.array.Radio230722_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                long maxAgeMillis = !showingTrackInfo && !infoTaskPending ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // Playlist is not expandable...
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // A fixed playlist built straight from the four resource arrays, with repeat off,
                // the stored shuffle mode, and this class's name as its id. refreshList shows it
                // at once.
                builder.name = "Radio230722/radio_playlist_790958_260045_230722";
                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio230722_track_files, R.array.Radio230722_track_titles, R.array.Radio230722_track_descriptions, R.array.Radio230722_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // Playlist manager busy.
            if (savedInstanceState == null) {
                // Expandability is recomputed only on a fresh start; on recreation the restored
                // values are kept. The spinner shows only while an expansion runs, and the result
                // arrives through PlaylistManagerReceiver.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio230722_track_types, R.array.Radio230722_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio230722_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Rotation is recorded only when a default display is returned.
            displayRotation = display.getRotation();
        }
        applyToolbarTheme(-1); // Reset toolbar theme
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Creates the two managed dialogs. The activity keeps each created dialog and calls
        // onPrepareDialog on every show, while removeDialog discards the progress dialog so that
        // the next lookup gets a new one.
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Inflated without a parent because the dialog provides the container; the view is
                // kept for onPrepareDialog and onSaveInstanceState.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the spinner stops the running lookup and forgets the item. If
                        // no task exists, the dialog just closes and pendingItem is left as it
                        // was.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
        }
        return super.onCreateDialog(id);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is either pinned to the bar with its icon or removed from the menu.
        if (shareActionEnabled) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when refreshNeeded is set. A progress request made before
        // the menu existed starts now that the item can be found.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                startRefreshProgress();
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
        // When the delayed ad load fires, the content ad is loaded into the same layout again.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any info lookup and stops the blinker. audioService is cleared here, while
        // unbinding already happens in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        if (blinkRunner != null) {
            blinkRunner.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled is set for items processed here. The shuffle items leave it false, so after
        // changing the mode they are also passed to super.
        boolean handled = false;

        int itemId = item.getItemId();
        switch (itemId) {
            case R.id.goto_current_track: {
                // This screen has no current-track view, so the item only shows a toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // Saves the scroll position and playback state first, then asks the manager to
                // rebuild the playlist; the result arrives as PLAYLIST_EXPANDED.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                // The repeat items act only with a playlist; without one, handled stays false and
                // super gets the item.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                // The service's now-playing text is preferred, skipping the no_track placeholder,
                // and the uri is appended for remote items. For example, now-playing "Song" with
                // remote uri u gives listening_to("Song") + " " + u. Without a service track, the
                // playlist's current item is used, and the app title when nothing else is
                // available.
                String playbackText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 && !trackText.equals(getString(R.string.no_track))) {
                        playbackText = getString(R.string.listening_to, trackText);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (playbackText.length() > 0) {
                            playbackText += " ";
                        }
                        playbackText += item2.uri;  // get the audio item URL
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    playbackText = listeningToText(playlist.getCurrentItem());
                }
                if (playbackText.length() == 0) {
                    playbackText = getString(R.string.listening_to, AppTitles.getTitle(this, accentColor));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, playbackText);
                startActivity(shareIntent);

                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            }
        }
        // Items not handled here go to super, and its answer is returned.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list scroll and playback index are saved each time the screen leaves the foreground.
        savePlaybackState();
        retainedInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // For the info dialog it shows each section whose value is non-empty and hides heading,
        // rule and text of each empty one. For the progress dialog it starts the lookup for
        // pendingItem.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // If the flag is off or the view is missing, the dialog keeps whatever content it
                // had.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistLine = trackInfoView.findViewById(R.id.artist_heading);
                View artistRule = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistRule != null) {
                        artistRule.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumLine = trackInfoView.findViewById(R.id.album_heading);
                View albumRule = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumRule != null) {
                        albumRule.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearLine = trackInfoView.findViewById(R.id.year_heading);
                View yearRule = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearRule != null) {
                        yearRule.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastRule = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastRule != null) {
                        shoutcastRule.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionLine = trackInfoView.findViewById(R.id.description_heading);
                View descriptionRule = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restoring the scroll is posted so it runs after the new description has
                        // been laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionRule != null) {
                        descriptionRule.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
                break;
            // Live streams with a new uri get a StreamInfoTask2 network lookup; a uri equal to
            // lastBadHtml shows empty metadata at once. Assets are read through AssetInfoTask on
            // an asset file descriptor, and other items through StreamInfoTask. Both use
            // Radio230722_TrackInfoLoadCallback.
            case DIALOG_GETTING_TRACK_INFO:
                // This local copy is needed because the error path below clears the field while
                // its posted runnable still uses the item.
                final AudioItem pendingItem = this.pendingItem;
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewHtml(pendingItem.uri)) {
                            this.pendingItem = pendingItem;
                            StreamInfoTask2 task = new StreamInfoTask2(new Radio230722_TrackInfoResultListener(this, pendingItem));
                            this.infoTask = task;
                            task.execute(new String[]{pendingItem.uri});
                        } else {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        }
                    } else {
                        this.pendingItem = pendingItem;
                        LoadCallback callback = new Radio230722_TrackInfoLoadCallback(this, pendingItem);
                        if (pendingItem.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(callback);
                            this.infoTask = task;
                            try {
                                String fileName = pendingItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // A playlist folder is put before the asset name: uri "a.mp3" in
                                // folder "radio" opens "radio/a.mp3". A null or empty folder
                                // leaves the name unchanged.
                                if (folder != null && !"".equals(folder)) {
                                    fileName = folder + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{fd});
                            } catch (IOException e2) {
                                e2.printStackTrace();
                                infoTask = null;
                                this.pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task2 = new StreamInfoTask(callback);
                            this.infoTask = task2;
                            task2.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // With no item to look up, the spinner is removed in a posted runnable that
                    // runs after onPrepareDialog has returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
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
    protected void onRestart() {
        super.onRestart();
        // Returning from the stopped state with a manager playlist resets the ad state, then acts
        // on the manager's saved status. EXPANDED triggers a new expansion and SAVED a reload that
        // accepts data up to 24 hours old; any other status changes nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio230722_PlaylistManager.readStatus(this);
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
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // pendingItem is saved only when present, so onCreate can tell from its presence that a
        // lookup was interrupted.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is saved only while the info dialog is up; otherwise onCreate reads
        // the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks the instance as retained before delegating; onPause clears the mark again.
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Binds the player service once per start cycle and registers the three local receivers.
        // The last step refreshes the player UI from whatever service reference is held.
        playbackMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            // The binding intent carries the START action and player type 3 for AudioService.
            Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // One receiver covers state, now-playing text, position, track and error broadcasts
            // from the audio service.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            // Listens for the results of the ringtone service.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            // Listens for each result the playlist manager can report: loaded, not loaded, saved,
            // expanded and error.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding. Then
        // everything onStart acquired is released, the progress tick and the spinner stop, and
        // cached views are dropped so they are looked up again.
        if (playlistExpandable && !Radio230722_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Both flags reset once a binding is established or pending, and the next onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressRunner);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunner);
        }

        // Clearing this makes the next updatePlayerUi write the title again.
        trackTitleView = null;

        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // A colour of -1 keeps the controls' current background. The title colour always goes
        // through applyToolbarTheme, where -1 means the toolbar theme's colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout audioControls = (LinearLayout) findViewById(R.id.music_controls);
            if (audioControls != null) {
                audioControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarTheme(titleTextColor);
    }

    @Override
    protected void setContentView() {
        // The layout must provide the music_controls stub, the recycler and the content ad layout
        // that onCreate looks up.
        setContentView(R.layout.audio_main);
    }

    private void applyToolbarTheme(int titleTextColor) {
        // Resolves a text colour and applies it to play, pause, stop, title and time. With -1 it
        // takes the text colour of the toolbar theme, and if no theme is set the previous
        // colorValue stays. toolbarTextColor is derived from that colour, but this method does not
        // apply it.
        if (titleTextColor == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                titleTextColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                colorValue = titleTextColor;
            }
        } else {
            colorValue = titleTextColor;
        }

        // Compute toolbar text color
        toolbarTextColor = colorValue;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), colorValue);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }

        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(colorValue);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(colorValue);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(colorValue, PorterDuff.Mode.SRC_IN);
        }
    }

    private void showToast(String message) {
        // Null or empty messages are ignored.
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves OK and Cancel and tells them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing by Back goes to cancelListener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Called when a lookup ends or is skipped. It clears the task and the pending item at
        // once, then on the main thread replaces the spinner with the info dialog, with the scroll
        // reset to the top.
        infoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // Stream metadata counts only when it is not the same object as ShoutcastInfo.empty(). The
        // title then gets the current song after a blank line, for example "Station" + eoln + eoln
        // + "Song". The metadata text puts online status, current/unique listeners, peak, max and
        // bitrate on separate lines.
        if (info != null && info != ShoutcastInfo.empty()) {
            String eoln = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + eoln + eoln + info.getSongTitle() : item.title;
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + eoln
                    + getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + eoln
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + eoln
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + eoln
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked, so onPrepareDialog hides those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // Saves the first fully visible row, or 0 when none is fully visible, in the
            // activity's private preferences, together with the playlist state's name and current
            // index. refreshList reads listIndex back to restore the scroll position.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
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

    private boolean isNewHtml(String html) {
        // True for any non-null uri that differs from lastBadHtml; null gives false.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean cacheFileExists(String fileName) {
        // True only with a bound cache service, a non-empty name, and a file at the path the
        // service maps that name to.
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    private void expandPlaylist() {
        // Passes the manager, through the static slot, a playlist that carries only name, source,
        // modes and id, plus the resource array ids to fill it from. With SAVE_AFTER_EXPANDING it
        // also writes the file. The spinner starts now and stops on PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio230722_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio230722/radio_playlist_790958_260045_230722";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio230722_PlaylistManager.setLoadedPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230722_track_files);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230722_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230722_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230722_track_types);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230722_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    private void refreshList() {
        // Attaches the adapter on the first call and swaps in the playlist on later ones, restores
        // the saved scroll, then handles pending autoplay once the service is known. Example:
        // AutoPlayTrack 3 with the service stopped plays row 3 and clears both requests; with the
        // service playing, the request is dropped without playing.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this,
                    this, playlist, R.layout.audio_list_row_radio230722);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playListEquals = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playListEquals)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no explicit track and no pending request, it returns before touching
                // autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean playListEquals = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playListEquals)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getPrefs() {
        return getSharedPreferences(PREFERENCES_AUDIO_ACTIVITY, MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        // The stored preference wins, then the current playlist's mode, then the service's, then
        // SEQUENTIAL. A stored name that is not an enum constant makes valueOf throw
        // IllegalArgumentException.
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        }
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

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void syncPlaylistWithService(Playlist newPlaylist) {
        // Carries the playing position over before a newly delivered playlist goes to the service.
        // Callers have already stored it in playlist, so the equality check compares the service's
        // copy with the new one. If the service holds a different playlist, it returns without
        // handing anything over. A null service playlist just gets replaced.
        if (audioService != null && newPlaylist != null) {
            Playlist playListPlayback = audioService.getPlaylist();
            if (playListPlayback != null) {
                Playlist.prepare();
                if (!playListPlayback.isEqualTo(playlist)) {
                    if (!playListPlayback.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Example: the service index is 2, but its item 2 no longer matches the
                    // playing item. The playing item is then searched in the new playlist by item
                    // and, failing that, by uri, and the result is set only if it is a valid
                    // index.
                    int selectedItem = playListPlayback.getCurrentIndex();
                    if (selectedItem == -1 || !AudioItem.areSame(playListPlayback.getItem(selectedItem), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selectedItem = newPlaylist.indexOf(currentItem);
                            if (selectedItem == -1) {
                                selectedItem = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            selectedItem = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(selectedItem)) {
                        newPlaylist.setCurrentIndex(selectedItem);
                    }
                }
                // The new playlist also takes the service's playback state before the service
                // switches to it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    private void stopBlinking() {
        // Stopping also makes the time view visible again, so a blink does not leave it hidden.
        // Nothing happens while the view has not been found.
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        // Looks the seek bar up again if onStop dropped it, then zeroes both the bar and the text.
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored while the service holds another playlist, so this screen
            // reflects only its own playback. The check uses the playlist, not whether anything is
            // playing.
            if (!isServicePlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                String playerState = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                // Each state sets the buttons, blinking, progress and title, and the list is
                // redrawn for every state so that row indicators follow.
                switch (AudioService.PlaybackState.valueOf(playerState)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopping resets progress and blanks the title, unless it already shows the
                    // no_track text.
                    case Stopped: {
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlayerUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    }
                    // Paused playback keeps its position and blinks the time instead.
                    case Paused: {
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;

                // The position extra defaults to 0; the seek bar is updated only when it has been
                // found.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. While stopped with a real title showing, any new
                // text is replaced by "" so the stopped view stays blank.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if (!"net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                // Errors replace the title with their message; TRACK_CHANGED has no handling here.
                String message = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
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

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares against the old one: true
                // when the service has no playlist or holds this one.
                boolean restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // LOADED and EXPANDED both install the manager's playlist with repeat OFF and the
                // stored shuffle mode, sync it into the service and redraw. Only LOADED saves it
                // back and restores the paused blink.
                Playlist newPlaylist = Radio230722_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    savePlaylist();
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    if (audioService != null && isServicePlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Playlist could not be loaded, so build it again.
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean restartPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio230722_PlaylistManager.getLoadedPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshList();
                    if (restartPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
                return;
            }
            if (!"net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only ERROR_EXPANDING stops the spinner. The extra must name a PlaylistStatus
                // constant, or valueOf throws.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // Applies the mode to service and playlist and stores its name under REPEAT_MODE. The
        // toast appears only when text is given, so the menu-driven changes are silent.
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
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        // Updates the local and the service's playlist objects, which may be the same object, and
        // persists the choice, which getPlaylistMode prefers over both.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void checkStoragePermission(int requestCode, int trackIndex) {
        // Second step of a ringtone request. It records the request, then acts on the permission
        // state: granted runs setRingtoneFromMenu at once and clears the request; denied with a
        // rationale shows a confirm dialog whose OK asks the system; otherwise it asks directly.
        // The system's answer reaches onRequestPermissionsResult under requestCode.
        permissionRequestCode = requestCode;
        permissionTrackIndex = trackIndex;

        int status = android.support.v4.content.ContextCompat.checkSelfPermission(this, PERMISSION_WRITE_EXTERNAL_STORAGE);
        if (status != PackageManager.PERMISSION_GRANTED) {
            // Permission to save a ringtone has not been granted so ask for permission.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION_WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        // Uses the saved field, which still holds this request's
                                        // menu id unless another request replaced it in the
                                        // meantime.
                                        ActivityCompat.requestPermissions(Radio230722.this, new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                        break;
                                    }
                                    default: {
                                        permissionRequestCode = -1;
                                        permissionTrackIndex = -1;
                                        break;
                                    }
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                permissionTrackIndex = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE}, requestCode);
            return;
        }

        switch (requestCode) {
            case CONTEXT_RINGTONE_ID: {
                setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            }
            case CONTEXT_NOTIFICATION_ID: {
                setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }
            case CONTEXT_ALARM_ID: {
                setRingtoneFromMenu(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
        }
        permissionRequestCode = -1;
        permissionTrackIndex = -1;
    }

    private void requestWriteSettings(int menuId, int trackIndex) {
        // Explains the need and, on OK, opens the system screen for this package's write-settings
        // permission under request code 50, where onActivityResult continues. Negative, any other
        // button, or cancelling drops the pending request.
        permissionRequestCode = menuId;
        permissionTrackIndex = trackIndex;

        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message,
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE: {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                        case DialogInterface.BUTTON_POSITIVE: {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                            startActivityForResult(intent, 50);
                            break;
                        }
                        default: {
                            permissionRequestCode = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionTrackIndex = -1;
                }
            });
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int msgId;
        // Accepts only the three RingtoneManager types; any other value throws
        // IllegalArgumentException, including when it is called while building the error toasts
        // below.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                msgId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                msgId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                msgId = R.string.alarm_sound;
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(msgId);
    }

    private void setRingtoneFromMenu(int trackIndex, int ringtoneType) {
        // Checks in order that external storage is mounted, that the index gives an item, that the
        // item is not a live stream, and that a phone exists for TYPE_RINGTONE. The first failing
        // check shows a toast. Otherwise SetRingtoneService gets the item, the playlist folder and
        // the type.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // User cannot set ringtone, because external storage not available.
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                } else if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Determines whether the device has a phone or not.
     *
     * @return true if the device has a phone or its telephony service is unavailable; otherwise, false.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Starts the animated refresh progress in the action bar, or defers it until the menu item exists.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            // Clearing the flag keeps onCreateOptionsMenu from starting the progress a second
            // time.
            progressWhenReady = false;
        } else {
            progressWhenReady = true;
        }
    }

    /**
     * Stops the animated refresh progress in the action bar.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        // The deferred request is cleared as well, so a later menu creation does not bring back a
        // finished spinner.
        progressWhenReady = false;
    }

    private void updatePlayerUi() {
        // Does nothing unless the service holds this playlist. It writes the title only when the
        // view reference was dropped and shows the position. While playing, it restarts the
        // one-second tick on the time view after removing any queued copy, so repeated calls do
        // not queue extra ticks.
        if (audioService != null && isServicePlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentTime = audioService.getPosition();
                if (currentTime != -1) {
                    setCurrentTimeText(TimeFormatter.format(currentTime));
                } else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        if (seekBar != null) {
                            seekBar.removeCallbacks(progressRunner);
                        }
                        currentTimeView.removeCallbacks(progressRunner);
                        currentTimeView.postDelayed(progressRunner, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            // Uses the service's state directly, so the buttons are correct even when the title
            // was left alone.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private boolean isServicePlayingThisPlaylist() {
        // True whenever the service holds the same playlist, whatever its playback state.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The answer arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED, which starts an
        // expansion.
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230722.PlaylistManager.action.LOAD", null, this, Radio230722_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230722_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private boolean canWriteSettings() {
        // Only Android 6.0 (M) and later need a runtime check; earlier versions always return
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A background pass that reconciles the cache records of each playlist item with the files on
     * disk and with the current playback. activity must be set before execute, since
     * doInBackground dereferences it. It returns whether anything changed, and onPostExecute
     * redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio230722 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean listChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // isNetworkOnline holds NetworkState.isStorageAvailable(). An entry keeps or gains
                // its cached flag only when that is true and its file exists.
                boolean isNetworkOnline = NetworkState.isStorageAvailable();
                boolean autoDownload = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, items are compared against
                    // AudioItem.empty() instead of the service's current item.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String audioSource = item.uri;
                        boolean isSameFileAs = item.isSameAs(currentItem);

                        // For tracked entries, a cached flag is dropped when its file is missing.
                        // A DOWNLOADED entry that is not flagged gets the flag if its file exists,
                        // or falls back to NONE.
                        if (activity.cacheService.isTracked(audioSource)) {
                            // Entry for this audio item exists.
                            CacheItem cacheEntry = activity.cacheService.getItem(audioSource);
                            if (cacheEntry.cached) {
                                if (!(isNetworkOnline && activity.cacheFileExists(cacheEntry.fileName))) {
                                    activity.cacheService.setFlag(audioSource, false);
                                    listChanged = true;
                                }
                            } else if (cacheEntry.state == CacheItem.CacheState.DOWNLOADED) {
                                if (isNetworkOnline && activity.cacheFileExists(cacheEntry.fileName)) {
                                    activity.cacheService.setFlag(audioSource, true);
                                } else {
                                    activity.cacheService.setState(audioSource, CacheItem.CacheState.NONE);
                                }
                                listChanged = true;
                            }
                            CacheItem.CacheState state = cacheEntry.state;
                            // QUEUED entries start downloading when automatic download is allowed.
                            // PLAYING or STREAMING entries that are not the service's current item
                            // are marked STOPPED.
                            if (autoDownload && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !isSameFileAs)) {
                                // The audio item isn't active; mark it stopped.
                                activity.cacheService.setState(audioSource, CacheItem.CacheState.STOPPED);
                                listChanged = true;
                            }
                        }
                        // For the current item of this playlist the state follows the service:
                        // STREAMING, PLAYING or PAUSED. A service that is neither playing nor
                        // paused leaves it unchanged through continue.
                        if (samePlaylist && isSameFileAs) {
                            // Update playback state.
                            AudioCacheService cacheService;
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cacheService = activity.cacheService;
                                    newState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheService = activity.cacheService;
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                cacheService = activity.cacheService;
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            cacheService.setState(audioSource, newState);
                            listChanged = true;
                        }
                    }
                } else {
                    // Without a service only files are reconciled: cached flags are checked
                    // against file existence, and DOWNLOADED entries gain the flag or revert to
                    // NONE.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (activity.cacheService.isTracked(fromUri)) {
                            CacheItem cacheEntry = activity.cacheService.getItem(fromUri);
                            if (cacheEntry.cached) {
                                if (isNetworkOnline && activity.cacheFileExists(cacheEntry.fileName)) {
                                    continue;
                                }
                                activity.cacheService.setFlag(fromUri, false);
                            } else {
                                if (cacheEntry.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (isNetworkOnline && activity.cacheFileExists(cacheEntry.fileName)) {
                                    activity.cacheService.setFlag(fromUri, true);
                                } else {
                                    activity.cacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                            }
                            listChanged = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }
            // The change flag is boxed because the task's result type is Object.
            return new Boolean(listChanged);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean listChanged = (Boolean) result;
            // Runs on the main thread; a cancelled task or an unchanged list leaves the adapter
            // alone.
            if (!isCancelled() && listChanged && activity.recyclerView != null) {
                RecyclerView.Adapter currentPlaylistAdapter = activity.recyclerView.getAdapter();
                if (currentPlaylistAdapter != null) {
                    currentPlaylistAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Builds the share phrase. For title "Intro", album "Live", no artist and year "Y", it yields
     * "Intro (Live, Y)", followed by the uri when it is a web address. Without a title, the uri
     * alone is used. The result is wrapped in the listening_to string, or is "" when there is
     * nothing to name.
     */
    private String listeningToText(AudioItem item) {
        String listeningTo = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The details follow in a fixed order (album, artist, year), separated by commas.
                // Artist "A" and year "Y" without an album give " (A, Y)"; the parentheses are
                // added only when at least one detail is present.
                if (hasAlbum || hasArtist || hasYear) {
                    trackTitle += " (";
                    if (hasAlbum) {
                        trackTitle += album;
                        if (hasArtist) {
                            trackTitle += ", " + artist;
                        }
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) {
                            trackTitle += ", " + year;
                        }
                    } else if (hasYear) {
                        trackTitle += year;
                    }
                    trackTitle += ")";
                }
                // The uri is appended after a space for remote items, so the shared text can name
                // the stream address.
                if (item.isRemote()) {
                    if (trackTitle.length() > 0) {
                        trackTitle += " ";
                    }
                    trackTitle += item.uri;
                }
                listeningTo = trackTitle;
            } else {
                // Without a title the uri alone is used, and an empty uri leaves the result "".
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }
}
