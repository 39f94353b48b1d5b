/*
 * Shows a radio playlist in a RecyclerView and drives playback through AudioService, which it
 * binds in onStart and controls with start-service intents. The playlist is either built directly
 * from resource arrays or, when expandable, loaded or expanded by Radio230638_PlaylistManager,
 * whose results come back as local broadcasts to PlaylistManagerReceiver. That receiver adopts the
 * new playlist, syncs it with the service's copy and redraws the list. AudioServiceReceiver
 * broadcasts and the one-second progressUpdater loop keep the title, time and play/pause buttons
 * current. Track info uses legacy dialogs: showing dialog 3 starts a background fetch in
 * onPrepareDialog, and the fetch's listener calls showTrackInfo to fill the fields and show dialog
 * 2.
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

public class Radio230638 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean ready = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it about
     * the "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Set when startRefreshProgress runs before the options menu exists; onCreateOptionsMenu reads
     * it once refreshMenuItem is found and starts the spinner then. It is also saved and restored
     * across recreation.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True only for an expandable playlist; onCreateOptionsMenu keeps the refresh item when this
     * is set and removes it otherwise.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible. onPrepareDialog fills that dialog only when this
     * is set; its OK button and cancel clear it. It is saved so a recreated activity can restore
     * it.
     */
    boolean showingTrackInfo;
    /**
     * The activity's own playlist. onServiceConnected may swap it for the service's instance of
     * the same playlist, and PlaylistManagerReceiver replaces it with each loaded or expanded
     * playlist.
     */
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private SeekBar seekBar;
    private TextView timeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private Toast toast = null;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means no title index has been chosen yet; onCreate replaces it with AppTitles' default,
     * and the share text falls back to that title.
     */
    int appTitleId = -1;
    /**
     * Written by applyToolbarTheme and used as the tint of the play, pause and stop icons and the
     * text colour of the title and time views.
     */
    private int foregroundColor = -536870913;
    private int adjustedForegroundColor = -536870913;
    /**
     * Set from the toolbar swatch and painted on the music controls bar; a swatch background of -1
     * leaves it untouched.
     */
    private int controlsBackgroundColor;
    /**
     * Last text given to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can store it and the Stopped handling can compare it with the no_track
     * text.
     */
    private String statusText;
    /**
     * audioServiceBound is set once the connection arrives and audioServiceBinding as soon as
     * bindService is called. Together they stop onStart and playTrack from binding twice, and
     * onStop unbinds if either is set.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    /**
     * These three flags gate both the context-menu entries added in onItemContextMenu and their
     * handling in onContextItemSelected; with the values shown the ringtone, notification and
     * alarm entries are not offered.
     */
    private boolean ringtoneEnabled = false;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    /**
     * shareEnabled gates the per-track share entry of the context menu; shareActionEnabled decides
     * whether the toolbar share item is shown or removed.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    // Track Info dialog variables
    int trackInfoScrollY;
    /**
     * These strings fill dialog 2; for each of them a null or empty value hides that section's
     * heading, divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is set before showDialog(3) and read in
     * onPrepareDialog. A non-null value saved across recreation marks a fetch in progress, so the
     * recreated progress dialog starts it again.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task; cancelling the progress dialog and onDestroy cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri compared by isNewHtml; volatile so a write from another thread is seen on the next read.
     * It is saved and restored under its own key.
     */
    volatile String lastStreamHtml;
    /**
     * True when the resource arrays describe a playlist that must be loaded or expanded through
     * the playlist manager rather than built directly.
     */
    private boolean playlistIsExpandable;
    /**
     * Cleared in onCreate and after each use, so it only triggers a first-track play if something
     * sets it between those points.
     */
    private boolean autoPlayFirst;
    private int rotation = -1;
    /**
     * -1 means no ringtone request is pending. Both keep the chosen type (1 ringtone, 2
     * notification, 3 alarm) and track index across the asynchronous permission dialogs and the
     * write-settings screen.
     */
    private int pendingRingtoneType = -1;
    private int pendingRingtoneTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on a fresh create;
     * -1 means none. Whichever of refreshPlaylistView and onServiceConnected finds both playlist
     * and service ready first uses it and resets it to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Connection to the playback service; it adopts or shares a playlist with the service and runs
     * any pending autoplay once the service is available.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so the binder gives direct access to it.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            // Each later step checks audioService for null before using it.
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioServiceBound = true;
            // Does nothing unless the service's playlist is this one (isPlayingThisPlaylist).
            updatePlaybackDisplay();
            // If player is paused then the time has to blink
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            // Make sure the service's playlist is usable
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply takes this activity's
                // playlist.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A track index from the launching intent wins over autoPlayFirst. As in
                // refreshPlaylistView it plays only when the service is stopped, or paused on
                // another playlist. Both are cleared after one use, so a later reconnect does not
                // start playback again.
                if (autoPlayTrack >= 0) {
                    // && binds tighter than ||, so this plays when the service is stopped, or when
                    // it is paused on a different playlist; paused on this playlist is left alone
                    // so the pause is kept.
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    // Plays without the stopped/paused check that the autoPlayTrack branch uses.
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            audioServiceBound = false;
        }
    };
    /**
     * Connection to the cache service, which on arrival switches to the shared cache file and then
     * merges this screen's own cache file into it, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service runs in our own process, so the binder gives direct access to it.
            ServiceBinder serviceBinder = (ServiceBinder) service;
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();
            cacheServiceBound = true;
            cacheService.changeCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio230638_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // Dropping cacheHelper makes anything that reads it see no helper once the cache
            // service is gone.
            cacheHelper = null;
        }
    };
    private boolean blinkVisible = false;
    /**
     * Each tick toggles the time view between visible and invisible, so a paused player's time
     * blinks; stopBlinker forces it back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeText != null) {
                if (blinkVisible) {
                    timeText.setVisibility(View.VISIBLE);
                } else {
                    timeText.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Shows the playback position and reposts itself every 1000 ms only while the service reports
     * playing, so the loop ends by itself on pause or stop. A position of -1 means none and shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        seekBar.setProgress(currentPos);
                        setTimeText(formatTime(currentPos));
                    } else {
                        seekBar.setProgress(currentPos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Happens 1 second from now
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPos = audioService.getPosition();
                    if (currentPos != -1) {
                        setTimeText(formatTime(currentPos));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Happens 1 second from now
                        timeText.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };
    /**
     * Created with the activity, so posted runnables run on the main thread; task callbacks use it
     * to touch dialogs.
     */
    private final Handler handler = new Handler();

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230638_activity_title);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Asks the shared static checker whether the "material" parent can be reached from this
     * activity.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Swaps the refresh item's action view for the refresh_progress layout, which shows a spinner.
     * If the menu hasn't been created yet the request is remembered and onCreateOptionsMenu starts
     * it.
     */
    private void startRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenActionReady = false;
        } else {
            // The Refresh action isn't ready yet, start the progress once it is.
            startProgressWhenActionReady = true;
        }
    }

    /**
     * Restores the plain refresh icon and cancels any deferred start, so a later menu creation
     * doesn't start the spinner again.
     */
    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    private void stopBlinker() {
        // Forcing VISIBLE keeps the time from being left hidden when the blink stops on an off
        // phase.
        if (blinker != null && timeText != null) {
            blinker.stop();
            timeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Looks up the seek bar on demand because onStop drops the cached reference.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Compares with isSamePlaylist rather than identity, so a separately loaded copy of the same
     * playlist still counts as this screen's.
     */
    private boolean isPlayingThisPlaylist() {
        return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Maps the cache file name to a path through the cache service and checks that the file
     * exists; it returns false when the service isn't connected or the name is null or empty.
     */
    private boolean isCachedFile(String filePath) {
        if (cacheService == null || filePath == null || filePath.length() <= 0) {
            return false;
        }

        File f = new File(cacheService.getPath(filePath));
        return f.exists();
    }

    /**
     * Asks the playlist manager to load the saved JSON file, accepting it only if it is no older
     * than maxAgeMillis. The result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * the latter triggers expandPlaylist.
     */
    private void requestPlaylistLoad(long maxAgeMillis) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.action.LOAD", null,
                this, Radio230638_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230638_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * The playlist is handed over through the manager's static slot before the service is started,
     * since the SAVE intent carries only the file name.
     */
    private void savePlaylistToFile() {
        Intent saveIntent = new Intent("net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.action.SAVE", null,
                this, Radio230638_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230638_playlist.json");
        Radio230638_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Builds an empty playlist with the same name, id and modes that onCreate uses and sets it as
     * the manager's current playlist. The manager fills it from the four resource arrays, saves it
     * afterwards, and reports PLAYLIST_EXPANDED, whose handler reads it back from
     * getCurrentPlaylist. The refresh spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio230638_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio230638/radio_playlist_790958_260045_230638";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio230638_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio230638_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio230638_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio230638_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio230638_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230638_playlist.json");
        expandIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshProgress();
    }

    /**
     * Creates the adapter on the first call and swaps its playlist on later ones, then scrolls to
     * the position stored by savePlaylistPosition. Last it runs any pending autoplay, but only
     * when both the playlist and the service are available; otherwise onServiceConnected does it
     * later.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio230638));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Same rule as in onServiceConnected: play when stopped, or when paused on another
                // playlist.
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    // Without a pending autoplay nothing more is done, and autoPlayFirst is not
                    // touched.
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Hands newPlaylist to the service while keeping the track it is on. If the service holds
     * another instance of the same playlist, the current index is carried across; if it holds a
     * different playlist, it keeps that one and nothing changes.
     */
    private void syncPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers have already stored newPlaylist in playlist, so this compares the
                // service's instance with the new one; when they are equal no index needs carrying
                // and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if the item at that index is the one
                    // actually playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by uri. Example: the service says index 4, but
                    // after re-expanding, its playing item sits at index 2 of the new list, so 2
                    // is used.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves newPlaylist's current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service has no playlist, which simply takes the new one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Stores the first fully visible row (a result of -1, meaning no such row, becomes 0) for
     * refreshPlaylistView to scroll back to, plus the playlist's playback state name and current
     * index. commit writes synchronously before the activity moves on.
     */
    private void savePlaylistPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Named preferences file, so the modes stored here are shared by name, unlike getPreferences,
     * whose file is tied to this activity class.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins. Without one it falls back to the playlist's mode, then the
     * service's, then SEQUENTIAL. Enum valueOf throws IllegalArgumentException if the stored name
     * is not a constant.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        String savedMode = getAudioPreferences().getString("PLAYLIST_MODE", null);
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
     * Sets the mode on both the activity's and the service's playlist (they may be the same
     * object) and stores it for getPlaybackMode.
     */
    private void setPlaybackMode(Playlist.ShuffleMode mode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Loading or expanding a playlist sets its repeatMode to OFF whatever is stored here, so a
     * choice made here lasts only until the next load.
     */
    private void setRepeatMode(Playlist.RepeatMode repeat, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeat);
        }
        if (playlist != null) {
            playlist.repeatMode = repeat;
        }

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private static String formatTime(int milliSeconds) {
        return TimeFormatter.format(milliSeconds);
    }

    /**
     * Lowercases "Radio", giving "radio_event".
     */
    private static String getEventAction() {
        return ("Radio".toLowerCase() + "_event");
    }

    /**
     * Plays the given row through the service. The playlist's current index moves first, even if
     * the service isn't ready and the method returns early. The playlist is handed to the service
     * before the PLAY intent so TRACK_INDEX refers to it.
     */
    private void playTrack(int playlistPos) {
        if (playlist != null) {
            playlist.setCurrentIndex(playlistPos);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(playlistPos);
        }
        // Be sure service is ready to start or add track to play
        if (item == null || audioService == null) {
            return;
        }

        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        audioService.setAutoResume(false);
        Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
        intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", playlistPos);
        startService(intent);

        // Clearing the cached title view makes updatePlaybackDisplay fetch the now-playing text
        // again, since it only sets the title when this reference is null.
        trackTitleText = null;

        // If not yet bound, the same play intent is used to bind; the display then updates when
        // onServiceConnected fires.
        if (!audioServiceBound) {
            audioServiceBinding = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            updatePlaybackDisplay();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; cancelling
     * the dialog goes to the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Makes sure storage can be written before setting a sound. The type (1 ringtone, 2
     * notification, 3 alarm) doubles as the permission request code, so onRequestPermissionsResult
     * can map the answer back; the pending fields keep the track until then.
     */
    private void requestRingtonePermission(int type, int track) {
        pendingRingtoneType = type;
        pendingRingtoneTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the pending field rather than type; the two are
                                        // equal unless another request overwrote the pending field
                                        // in between.
                                        ActivityCompat.requestPermissions(Radio230638.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRingtoneType = -1;
                                        pendingRingtoneTrack = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                            }
                        }
                );
            } else {
                // Permission has not been granted and does not need a rationale dialog.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Permission is already granted, so act at once: 1, 2 and 3 map to RingtoneManager's
            // ringtone, notification and alarm types; alarm's constant is 4, not 3.
            switch (type) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRingtoneType = -1;
            pendingRingtoneTrack = -1;
        }
    }

    /**
     * Checks in turn that external storage is mounted, that there is a playlist, that the index is
     * valid, that the item is not a live stream, and, for a ringtone only, that the device has a
     * phone radio. Each failure ends with a long toast; on success SetRingtoneService gets the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(int track, int soundType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(track)) {
                    item = playlist.getItem(track);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasCellRadio() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Takes RingtoneManager type constants (1 ringtone, 2 notification, 4 alarm), not the 1–3 menu
     * types; anything else throws. setAsSound, its caller here, only passes those three constants.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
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
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * A null uri never counts as new; otherwise it is new unless it equals lastStreamHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastStreamHtml));
    }

    /**
     * Entry point for the info tasks' results. Clearing task and item first means a later save no
     * longer records a fetch in progress. The dialog work is posted to the main-thread handler
     * because the caller may not be on that thread.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // If displaying a progress dialog now it must be removed
                    removeDialog(3);

                    setTrackInfo(item, info);
                    trackInfoScrollY = 0; // start at top of new content
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Looks the view up lazily because the layout may not be ready when the first update arrives.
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
     * statusText is updated even when the view can't be found, so saved state and the Stopped
     * check still see the latest text.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(statusText);
        }
    }

    /**
     * Shows the pause button only when asked to show playing and the service's playlist is this
     * one; otherwise the play button. Exactly one of the two is visible whenever both views exist.
     */
    private void updatePlayPauseButtons(boolean startPlaying) {
        boolean pausePlaying = (startPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (pausePlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (pausePlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A colour of -1 means take the text colour of the toolbar theme; if that theme attribute is
     * missing, the previous foregroundColor stays. SRC_IN keeps each icon's shape and replaces its
     * colour.
     */
    private void applyToolbarTheme(int fgColor) {
        if (fgColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                fgColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                foregroundColor = fgColor;
            }
        } else {
            foregroundColor = fgColor;
        }
        adjustedForegroundColor = foregroundColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            adjustedForegroundColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), foregroundColor);
        }

        ImageView btnPlay = (ImageView) findViewById(R.id.play);
        if (btnPlay != null) {
            btnPlay.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView btnPause = (ImageView) findViewById(R.id.pause);
        if (btnPause != null) {
            btnPause.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView tvTitle = (TextView) findViewById(R.id.track_title);
        if (tvTitle != null) {
            tvTitle.setTextColor(foregroundColor);
        }

        TextView tvCurrent = (TextView) findViewById(R.id.time_current);
        if (tvCurrent != null) {
            tvCurrent.setTextColor(foregroundColor);
        }
        ImageView btnStop = (ImageView) findViewById(R.id.stop);
        if (btnStop != null) {
            btnStop.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // -1 means the swatch has no background colour, so the controls keep their current
        // background.
        if (bgColor != -1) {
            controlsBackgroundColor = bgColor;
            LinearLayout musicControls = (LinearLayout) this.findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(controlsBackgroundColor);
            }
        }
        applyToolbarTheme(fgColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Fills the dialog 2 fields from the item and any Shoutcast data. With data, the song title
     * follows the station title after two line separators (for "Station" and "Song": "Station",
     * blank line, "Song"), and the details list status, current/unique listeners, peak, max and
     * bitrate, one per line.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String trackTitle;
        String trackDesc;
        // ShoutcastInfo.empty() is compared by identity; that instance is treated like no data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String sep = System.getProperty("line.separator");
            if (info.getSongTitle().length() > 0) {
                trackTitle = item.title + sep + sep + info.getSongTitle();
            } else {
                trackTitle = item.title;
            }
            trackDesc = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + sep
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + sep
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + sep
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + sep
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackTitle = item.title;
            trackDesc = "";
        }
        trackInfoTitle = trackTitle;
        trackInfoShoutcast = trackDesc;
        // Blank artist, album and year make onPrepareDialog hide those sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The legacy dialog API calls this once per id until removeDialog. Dialog 2 inflates the info
     * layout and keeps trackInfoView for onPrepareDialog to fill. Dialog 3 is an indeterminate
     * progress dialog whose cancel cancels the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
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
            case 3:
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogIn) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            // Removing rather than dismissing dialog 3 makes the next request
                            // build it fresh.
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs on every show. Dialog 2 is refreshed from the stored strings. Dialog 3 starts the fetch
     * for trackInfoItem, so a progress dialog recreated after rotation, with trackInfoItem
     * restored from saved state, starts the fetch again.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        final ScrollView scroll;
        switch (id) {
            case 2:
                // Each of the five sections below follows one rule: non-empty text shows heading,
                // divider and text; otherwise all three are hidden.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv;
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            tv.setText(trackInfoTitle);
                        } else {
                            tv.setText(getString(R.string.track_has_no_title));
                        }
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scroll != null) {
                                // Posted so the scroll runs after layout, when the restored offset
                                // can be reached; it only happens when a description is shown.
                                scroll.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scroll.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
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
            case 3:
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        // Internet stream
                        if (isNewHtml(trackInfoItem.uri)) {
                            // The listener stores a failed address in lastStreamHtml and shows
                            // the result through showTrackInfo.
                            final AudioItem item = trackInfoItem;
                            String[] params = {item.uri};
                            StreamInfoTask2.ResultListener listener = new Radio230638$ResultListenerImpl(this, item);
                            trackInfoItem = item;
                            StreamInfoTask2 task = new StreamInfoTask2(listener);
                            trackInfoTask = task;
                            // Launch the shoutcast data task
                            task.execute(params);
                        } else {
                            // Same uri as lastStreamHtml: the dialog opens at once with empty
                            // Shoutcast data, showing only the item's own title and description.
                            showTrackInfo(trackInfoItem, ShoutcastInfo.empty());
                        }
                    } else {
                        // Non-internet audio
                        final AudioItem item = trackInfoItem;
                        trackInfoItem = item;
                        LoadCallback listener = new Radio230638$LoadCallbackImpl(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask task = new AssetInfoTask(listener);
                            trackInfoTask = task;
                            final String NO_LEADING_SLASH_ASSETS_FOLDER = "";
                            final String SLASH_NO_LEADING_SLASH_ASSETS_FOLDER = "/";
                            // The asset path is the audio folder name followed by the file name
                            StringBuilder str = new StringBuilder();
                            String filename = item.uri;
                            // The asset path is the playlist folder, "/" and the uri; a null or
                            // empty folder gives the uri alone. Example: folder "radio", file
                            // "a.mp3" gives "radio/a.mp3".
                            String audioFolderName = playlist != null ? playlist.folder : null;
                            if (audioFolderName == null || NO_LEADING_SLASH_ASSETS_FOLDER.equals(audioFolderName)) {
                                str.append(filename);
                            } else {
                                str.append(audioFolderName);
                                str.append(SLASH_NO_LEADING_SLASH_ASSETS_FOLDER);
                                str.append(filename);
                            }
                            String assetFilename = str.toString();
                            // Try to open the asset file
                            try {
                                // openFd throws IOException when the asset can't be opened as a
                                // file descriptor, for example when it is missing; the catch then
                                // shows the dialog without tag data.
                                AssetFileDescriptor afd = getAssets().openFd(assetFilename);
                                AssetFileDescriptor[] params = {afd};
                                // Launch the asset metadata task
                                task.execute(params);
                            } catch (IOException invalid) {
                                invalid.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Radio230638$ShowTrackInfoTask(this, item));
                                }
                            }
                        } else {
                            // URL to some other type of file (could be anywhere)
                            StreamInfoTask task = new StreamInfoTask(listener);
                            // Items that are neither streams nor assets use StreamInfoTask with
                            // the same listener, so they also end by showing dialog 2 with their
                            // tags.
                            trackInfoTask = task;
                            String[] params = {item.uri};
                            task.execute(params);
                        }
                    }
                } else {
                    // No item to fetch (none was set or it was already cleared), so the progress
                    // dialog is removed on the next main-loop pass instead of staying up.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Refreshes the title, time and buttons only when the service is playing this playlist.
     * Pending progressUpdater posts are removed from both views before one is reposted, so
     * repeated calls don't stack several one-second loops.
     */
    private void updatePlaybackDisplay() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                // The title is fetched only when the cached view reference was dropped (by
                // playTrack or onStop); otherwise broadcasts keep it current.
                if (trackTitleText == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPos = audioService.getPosition();
                if (currentPos != -1) {
                    setTimeText(formatTime(currentPos));
                } else {
                    setTimeText("0:00");
                }

                if (audioService.isPlaying() && timeText != null) {
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressUpdater);
                    }
                    timeText.removeCallbacks(progressUpdater);
                    // Happens 1 second from now
                    timeText.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    /**
     * Builds the UI, restores dialog and refresh state, then gets a playlist: built at once from
     * resources, loaded or expanded through the manager, or left to a manager operation already
     * running. Binding to the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio230638_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // The controls must be inflated from the stub before the buttons below can be found.
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their own layout.
            stub.setInflatedId(-1);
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

        // No null check: the layout must contain the recycler view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appTitleId == -1) {
            appTitleId = AppTitles.getDefaultIndex(this);
        }

        // True when a restored state shows the info dialog was open or a fetch was pending; the
        // playlist load then accepts a cached file of any age (max age 0 is not used in that
        // case).
        boolean myTask;
        // Restore from previous state
        if (savedInstanceState != null) {
            myTask = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = myTask;
            lastStreamHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                myTask = true;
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
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            myTask = false;
        }

        // See if we're in autoplay mode
        Intent intent = getIntent();
        // Read only on a fresh create, so recreation after rotation doesn't replay the autoplay
        // request.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Unless the manager is busy, an expandable playlist is loaded through the manager. Any
        // other playlist is built straight from the resource arrays.
        if (!Radio230638_PlaylistManager.isLoadingOrExpanding(this)) {
            // No saved playlist
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio230638_track_types, R.array.Radio230638_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 ms is one day; 0 is passed instead while a track-info dialog is being
                // restored.
                requestPlaylistLoad(!showingTrackInfo && !myTask ? 86400000L : 0L);
            } else {
                // Create the playlist from the resource arrays
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio230638/radio_playlist_790958_260045_230638";
                builder = builder.fromResources(this, R.array.Radio230638_track_files,
                        R.array.Radio230638_track_titles, R.array.Radio230638_track_descriptions,
                        R.array.Radio230638_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaybackMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // After recreation these flags come from saved state; on a fresh create they are
            // recomputed here.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio230638_track_types, R.array.Radio230638_track_files);
            }
            if (Radio230638_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 takes the theme colour until onToolbarSwatchReady supplies a swatch colour.
        applyToolbarTheme(-1);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pins share to the toolbar with its icon or removes it. It keeps the refresh item only for
     * expandable playlists, storing it in refreshMenuItem and starting any spinner deferred by
     * startRefreshProgress.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionEnabled) {
            MenuItem itemShare = menu.findItem(R.id.share);
            if (itemShare != null) {
                itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (itemShare != null) {
                    itemShare.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    itemShare.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Items that set response are consumed here. The shuffle items and unknown ids leave it false,
     * so the superclass still sees them and its answer is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean response = false;

        switch (item.getItemId()) {
            case R.id.refresh:
                // The scroll position is saved first so the list returns there once the expanded
                // playlist is shown.
                savePlaylistPosition();
                expandPlaylist();
                getEventAction();
                getActivityTitleForAnalytics();
                response = true;
                break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items are consumed only when a playlist exists; otherwise the superclass
                // gets them.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    response = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    response = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    response = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                response = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                response = true;
                break;
            // Share text: with a track in the service, "listening to" plus the now-playing text
            // (skipped if it is the no_track text), then the uri for remote items. Without one,
            // the playlist's current item via describeNowPlaying. If that is empty, the app title
            // is used.
            case R.id.share:
                String trackList = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        trackList = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (trackList.length() > 0) {
                            trackList += " ";
                        }
                        trackList += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem item2 = playlist.getCurrentItem();
                    trackList = describeNowPlaying(item2);
                }
                if (trackList.length() == 0) {
                    String appName = AppTitles.getTitle(this, appTitleId);
                    String strListening = getString(R.string.listening_to, appName);
                    trackList = strListening;
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, trackList);
                startActivity(sendIntent);
                response = true;
                break;
            default:
                break;
        }

        if (!response) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
        } else {
            return true;
        }

        return false;
    }

    /**
     * Handles the control bar. Prev and next go to the service when it plays this playlist;
     * otherwise they only move this playlist's current index and redraw the list. The shuffle and
     * repeat indicators cycle modes and confirm with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            Intent intent;
            switch (v.getId()) {
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX",
                                (playlist != null ? playlist.getCurrentIndex() : 0));
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventAction();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.prev:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisPlaylist()) {
                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.indicator_shuffle:
                    if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaybackMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    } else {
                        setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                case R.id.indicator_repeat:
                    // A missing playlist or repeat mode counts as OFF, so the cycle is OFF, then
                    // ONE_TRACK, then ALL_TRACKS, then back to OFF.
                    Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Menu item id is the playlist position and group id the action. onItemContextMenu adds groups
     * 1–4 and 6; groups 11–19 are handled too. Any listed group that reaches break still returns
     * true below; other groups and id -1 go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                default:
                    return super.onContextItemSelected(item);
                case 19:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            // With the cache service bound the delete is direct; otherwise a
                            // DELETE intent starts the service to do it.
                            if (cacheService != null) {
                                cacheService.deleteItem(selectedItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 18:
                    // Rewinds a track: for the service's current item its position is reset, and
                    // the cache's stored position for the uri becomes 0 if the cache service is
                    // bound. The list redraws only when something changed.
                    if (audioService != null && playlist != null) {
                        boolean playChanged = false;
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            // Selected item is current item in playlist
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPosition();

                            // Update item in caching service
                            if (cacheService != null) {
                                cacheService.setValue(playlist.getUri(index), 0);
                            }

                            playChanged = true;
                        } else if (cacheService != null) {
                            cacheService.setValue(playlist.getUri(index), 0);
                            playChanged = true;
                        }
                        if (playChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                return true;
                            }
                        }
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null) {
                        // Stop (17) and pause (16) apply only to the item the service is currently
                        // on in this playlist; for any other row nothing is sent.
                        boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (currentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getStopAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 16:
                    if (audioService != null && playlist != null) {
                        boolean currentTrack = (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index));
                        if (currentTrack) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null,
                                    this, audioService.getClass());
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 15:
                case 14:
                    playTrack(index);
                    getEventAction();
                    getActivityTitleForAnalytics();
                    return true;
                case 13:
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            cacheService.cancelDownload(selectedItem.uri);
                            return true;
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        // Streams can't be downloaded, so only downloadable non-live items
                        // qualify; AUTOPLAY false downloads without playing afterwards.
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selectedItem.uri);
                                return true;
                            }
                            Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                            startService(intent);
                            return true;
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Download then play. The PLAY intent, wrapped in a PendingIntent,
                            // carries index, player type, playlist id, manager prefix, title and a
                            // pending LOAD intent, so the service can reload this playlist once
                            // the file is ready. Each PendingIntent takes a fresh request code, so
                            // it doesn't match one created earlier.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String itemTitle = selectedItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", index);
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio230638_PlaylistManager.getActionPrefix());
                            if (itemTitle != null && !itemTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", itemTitle);
                            }
                            Intent loadIntent = Radio230638_PlaylistManager.createLoadIntent(this, "Radio230638_playlist.json");
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(),
                                    loadIntent, 0);
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                            PendingIntent autoPlayPendingIntent = PendingIntent.getService(this, requestCode,
                                    playIntent, 0);
                            if (autoPlayPendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.startDownload(selectedItem.uri, false, true, autoPlayPendingIntent);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", selectedItem.uri);
                                    intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                                    intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", autoPlayPendingIntent);
                                    startService(intent);
                                }
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                            getEventAction();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                    }
                    break;
                case 6:
                    // Track Info
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(index);
                        if (selectedItem != null) {
                            selectedItem.type.isLiveStream();
                            // Only the item is stored here; onPrepareDialog for dialog 3 starts
                            // the actual fetch.
                            trackInfoItem = selectedItem;
                            showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        Intent intent = null;
                        int msgId = 0;
                        if (playlist != null) {
                            AudioItem item2 = playlist.getItem(index);
                            if (item2 != null) {
                                String trackList = describeNowPlaying(item2);
                                // describeNowPlaying returns "" for an item with neither title nor
                                // uri; the app title is shared instead.
                                if (trackList.length() == 0) {
                                    String appName = AppTitles.getTitle(this, appTitleId);
                                    String strListening = getString(R.string.listening_to, appName);
                                    trackList = strListening;
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, trackList);
                            } else {
                                msgId = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            msgId = R.string.error_no_playlist;
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        } else if (msgId != 0) {
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case 3:
                    if (alarmSoundEnabled) {
                        // Since Android M, setting a sound needs the write-settings grant before
                        // the storage permission; without it the user is sent to the settings
                        // screen first, and onActivityResult continues from there.
                        if (canWriteSettings()) {
                            requestRingtonePermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (notificationSoundEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                        return true;
                    }
                    break;
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestRingtonePermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                        return true;
                    }
                    break;
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);

        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // An invalid position adds no entries. A null item still gets the generic header but no
        // track-info entry, and the ringtone entry also needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneEnabled) {
                if (hasCellRadio()) {
                    menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the write-settings screen opened by requestWriteSettingsPermission. If the grant
        // was given the request continues with the storage permission step; otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingRingtoneTrack != -1) {
                    requestRingtonePermission(pendingRingtoneType, pendingRingtoneTrack);
                }
            } else {
                pendingRingtoneType = -1;
                pendingRingtoneTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * One Toast is reused, so quick repeated toggles replace its text instead of queueing several
     * toasts.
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
     * A missing TelephonyManager is treated as having a phone radio; only PHONE_TYPE_NONE counts
     * as none.
     */
    private boolean hasCellRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Reconciles the cache service's records with files on disk and with the service's playback
     * state for every playlist item, off the main thread. It returns whether any record changed,
     * and onPostExecute then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Object> {
        Radio230638 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean needUpdate = false;

            if (activity.playlist != null && activity.cacheService != null) {
                // When isStorageAvailable is false, exists stays false below, so a cached flag is
                // cleared and a DOWNLOADED record is reset to NONE.
                boolean wifiConnected = NetworkState.isStorageAvailable();
                boolean mobileConnected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, isCurrentItem is only used together
                    // with isPlaylist, and both checks that use it are settled by isPlaylist being
                    // false.
                    AudioItem current = (isPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String id = item.uri;
                        final boolean isCurrentItem = item.isSameAs(current);
                        // Is the item already in the cache (not necessarily downloaded)
                        boolean applicable = activity.cacheService.isTracked(id);
                        if (applicable) {
                            CacheItem cacheable = activity.cacheService.getItem(id);
                            // Explicit download
                            if (cacheable.cached) {
                                boolean exists = false;
                                if (wifiConnected) {
                                    exists = activity.isCachedFile(cacheable.fileName);
                                }
                                if (!exists) {
                                    activity.cacheService.setFlag(id, false);
                                    needUpdate = true;
                                }
                            } else if (cacheable.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean exists = false;
                                if (wifiConnected) {
                                    exists = activity.isCachedFile(cacheable.fileName);
                                }
                                if (exists) {
                                    activity.cacheService.setFlag(id, true);
                                } else {
                                    activity.cacheService.setState(id, CacheItem.CacheState.NONE);
                                }
                                needUpdate = true;
                            }
                            CacheItem.CacheState state = cacheable.state;
                            // A QUEUED record is started once downloads are allowed. A record
                            // still marked PLAYING or STREAMING that isn't the service's current
                            // item is set to STOPPED.
                            if (mobileConnected && state == CacheItem.CacheState.QUEUED) {
                                // Streams can't be downloaded
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING) && (!isPlaylist || !isCurrentItem)) {
                                activity.cacheService.setState(id, CacheItem.CacheState.STOPPED);
                                needUpdate = true;
                            }
                        }
                        // The current item mirrors the service: STREAMING or PLAYING while
                        // playing, PAUSED when paused; in any other state it is skipped.
                        if (isPlaylist && isCurrentItem) {
                            AudioCacheService cs;
                            CacheItem.CacheState cacheState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    cs = activity.cacheService;
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cs = activity.cacheService;
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                cs = activity.cacheService;
                                cacheState = CacheItem.CacheState.PAUSED;
                            }
                            cs.setState(id, cacheState);
                            needUpdate = true;
                        }
                    }
                } else {
                    // Without the service only the file checks run. Records that need no change
                    // skip the needUpdate flag through continue.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String id = item.uri;
                        // Is the item already in the cache (not necessarily downloaded)
                        boolean applicable = activity.cacheService.isTracked(id);
                        if (applicable) {
                            CacheItem cacheable = activity.cacheService.getItem(id);
                            if (cacheable.cached) {
                                boolean exists = false;
                                if (wifiConnected) {
                                    exists = activity.isCachedFile(cacheable.fileName);
                                }
                                if (!exists) {
                                    activity.cacheService.setFlag(id, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheable.state == CacheItem.CacheState.DOWNLOADED) {
                                // File has been downloaded or is cached
                                boolean exists = false;
                                if (wifiConnected) {
                                    exists = activity.isCachedFile(cacheable.fileName);
                                }
                                if (exists) {
                                    activity.cacheService.setFlag(id, true);
                                } else {
                                    activity.cacheService.setState(id, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            needUpdate = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cs = activity.cacheService;
            }
            return new Boolean(needUpdate);
        }

        @Override
        protected final void onPostExecute(Object o) {
            Boolean needUpdate = (Boolean) o;
            if (!isCancelled() && needUpdate.booleanValue()) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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

    /**
     * Reflects AudioService broadcasts in the controls, ignoring every broadcast unless the
     * service plays this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String name = null;
            String action = intent.getAction();

            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                name = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                // Preparing clears the time and shows pause; Playing starts the progress loop;
                // Stopped resets progress and, unless the title already shows no_track, blanks it;
                // Paused starts the time blinking.
                switch (AudioService.PlaybackState.valueOf(name)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Playing:
                        updatePlaybackDisplay();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinker();

                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }
                // The list is redrawn after every state change so each row's state indicator
                // follows it.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
                // Update position display for current audio item that's playing
                int seekPos = 0;
                if (seekBar != null) {
                    // Position extra is in milliseconds, defaulting to 0 when absent.
                    seekPos = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeText(formatTime(seekPos));
                } else {
                    seekPos = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    setTimeText(formatTime(seekPos));
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A stopped service blanks a non-empty title unless
                // the current title is the no_track text.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null &&
                                    !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a missing message leaves the title
                // as it is.
                name = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (name != null) {
                    setTrackTitle(name);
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

    /**
     * Applies playlist manager results: a loaded or expanded playlist replaces the activity's,
     * after which the service's copy and the list are brought in line with it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before playlist is replaced, because it compares the service's playlist
                // with the old one.
                boolean playlistService = false;
                if (audioService != null) {
                    // The AudioService has its own playlist instance
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playlistService = true;
                    }
                }
                // Loaded playlists always start with repeat OFF and the stored shuffle mode.
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // Get the restored playlist
                Playlist loadedPlaylist = Radio230638_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    playlist.repeatMode = mode;
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track and state are carried across before the list is
                    // redrawn and autoplay runs.
                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    // The freshly loaded playlist is written back through the manager.
                    savePlaylistToFile();

                    if (playlistService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackDisplay();

                    // If player is paused then the time has to blink
                    if (audioService != null) {
                        if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinker();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file (missing or older than the max age), so the playlist is
                // rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistService = false;
                if (audioService != null) {
                    // The AudioService has its own playlist instance
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                        playlistService = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();

                // Get the expanded playlist
                Playlist expandedPlaylist = Radio230638_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;

                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncPlaylist(playlist);
                    refreshPlaylistView();

                    // Expansion already saved the file (SAVE_AFTER_EXPANDING), so unlike the load
                    // branch there is no save here.
                    if (playlistService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs even when no expanded playlist was returned, so the spinner can't stay up.
                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to update
            } else if ("net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // Only an expansion error changes the UI, by stopping the spinner; enum
                    // valueOf throws IllegalArgumentException on an unknown status name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Before Android M there is no separate write-settings grant, so this returns true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Asks the user to allow changing system settings. OK opens the system screen for this package
     * with request code 50, which onActivityResult handles; any other answer drops the pending
     * request.
     */
    private void requestWriteSettingsPermission(int type, int track) {
        pendingRingtoneType = type;
        pendingRingtoneTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRingtoneType = -1;
                                pendingRingtoneTrack = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRingtoneType = -1;
                        pendingRingtoneTrack = -1;
                    }
                }
        );
    }

    /**
     * Request codes 1–3 are the ringtone types used by requestRingtonePermission. Empty result
     * arrays, as after a cancelled request, do nothing. The pending fields are cleared in every
     * case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRingtoneType = -1;
        pendingRingtoneTrack = -1;
    }

    /**
     * Stores everything onCreate reads back. The scroll offset is written only while dialog 2 is
     * shown and its view exists; otherwise it is absent and restores as 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastStreamHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                final View scroll = trackInfoView.findViewById(R.id.scrollview);
                if (scroll != null) {
                    trackInfoScrollY = scroll.getScrollY();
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
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Binds to the service with a START intent and registers the three local receivers. Each
     * receiver is registered only when its field is null, and onStop unregisters and clears it, so
     * registrations stay paired.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!audioServiceBound) {
            if (!audioServiceBinding) {
                audioServiceBinding = true;
                Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null,
                        this, AudioService.class);
                intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // audioService still holds any earlier connection (onStop doesn't clear it), so this can
        // redraw from it before the new bind completes.
        updatePlaybackDisplay();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saved here so onCreate or a later refresh scrolls back to it.
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistIsExpandable) {
            if (!Radio230638_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistToFile();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only a bind is pending also cancels that bind, so a late connection won't
        // arrive.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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
        if (timeText != null) {
            timeText.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Cached view references are dropped; setTrackTitle, resetProgress and
        // updatePlaybackDisplay look them up again.
        trackTitleText = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    protected void onDestroy() {
        // A running info task is cancelled so its result doesn't reach a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // For an expandable playlist the manager's last status picks the refresh: EXPANDED expands
        // again, SAVED reloads the file if no older than one day, any other status does nothing.
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio230638_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Builds the share text. Example: title "Song", album "A" and artist "B" give "Song (A, B)",
     * with a remote item's uri added after a space. Without a title the uri alone is used. The
     * result is wrapped in the listening_to string, or is "" when there is nothing to name.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String nowPlayingText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            // Optional track description from album, artist and collaborators
            String album = audioItem.album;
            String artist = audioItem.artist;
            // The year field fills the "collaborators" slot in the text.
            String collaborators = audioItem.year;

            if (title != null && title.length() > 0) {
                boolean useAlbum = (album != null && album.length() > 0);
                boolean useArtist = (artist != null && artist.length() > 0);
                boolean useCollaborators = (collaborators != null && collaborators.length() > 0);
                if (useAlbum || useArtist || useCollaborators) {
                    title += " (";
                    if (useAlbum) {
                        title += album;
                        if (useArtist) {
                            title += ", " + artist;
                        }
                        if (useCollaborators) {
                            title += ", " + collaborators;
                        }
                    } else if (useArtist) {
                        title += artist;
                        if (useCollaborators) {
                            title += ", " + collaborators;
                        }
                    } else if (useCollaborators) {
                        title += collaborators;
                    }
                    title += ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
                nowPlayingText = title;
            } else {
                String shortUrl = audioItem.uri;
                if (shortUrl != null && shortUrl.length() > 0) {
                    nowPlayingText = audioItem.uri;
                }
            }
        }

        // An empty result lets callers use the app title instead.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container onCreate filled.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
}
