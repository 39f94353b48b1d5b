/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, and drives playback
 * through a bound AudioService. The playlist is either built at once from string-array resources,
 * or, when expandable, loaded or expanded by Radio230708_PlaylistManager, whose result comes back
 * as a local broadcast and is handed to the service through mergePlaylist. onStart binds the
 * service and registers three receivers; onStop saves the playlist, unbinds and unregisters them,
 * so service-driven UI updates arrive only between those calls. The context menu leads to ringtone
 * setting (with write-settings and storage permission steps), sharing, cache actions and a track
 * info dialog filled by background tasks.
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
 * The activity is its own click listener for the control buttons and its own item click and
 * context-menu listener for PlaylistAdapter, so all user actions end up in onClick, onItemClick,
 * onItemContextMenu and onContextItemSelected below.
 */
public class Radio230708 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms. It is the maximum age passed to loadPlaylist on a fresh
     * create and when onRestart finds a SAVED status, so a saved playlist file up to one day old
     * may be used instead of expanding again.
     */
    private static final long DAY_MILLIS = 24L * 60L * 60L * 1000L;

    /**
     * Keys in the activity-private preferences from getPreferences: savePlaybackState writes all
     * three on every pause, and refreshList reads the list index back to scroll the list to the
     * row that was at the top.
     */
    private static final String PREF_START_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Bundle keys for onSaveInstanceState and onCreate, so an open track info dialog, a running
     * track info query and its text fields survive recreation, for example on rotation.
     */
    private static final String KEY_LAST_7HI_HTML = "LastBad7Html";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    /**
     * Bundle keys for the refresh and playlist flags and the status text; on a recreation these
     * saved values take the place of the ones onCreate would otherwise compute.
     */
    private static final String KEY_NEED_REFRESH = "NeedRefreshAction";
    private static final String KEY_NEED_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    private static boolean enabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable asks it whether a parent
     * activity can be reached.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Last text passed to setTrackTitle, kept even when the title view is not found, so it can be
     * saved and re-shown after recreation and compared with the no_track string when playback
     * stops.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Canceled and dropped in onStop so a cache sync never outlives the visible activity.
     */
    private CacheSyncTask cacheTask;
    /**
     * When true, the next refreshList or service connection starts track 0; onCreate resets it to
     * false.
     */
    private boolean startPlaybackPending;
    /**
     * True when the track resources describe a playlist that has to be loaded or expanded by the
     * playlist manager; it decides whether onStop saves the playlist and whether onRestart reloads
     * it.
     */
    private boolean playlistExpandable;
    private boolean retainingInstance;
    /**
     * Controls whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * Records that a refresh spinner was asked for before the options menu existed, so
     * onCreateOptionsMenu can show it once refreshMenuItem is found.
     */
    private boolean progressWhenReady;
    private MenuItem refreshMenuItem;
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created when the activity is constructed, so posted runnables run on the main thread; used
     * to change dialogs from task callbacks.
     */
    private final Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio230708_activity_title);

        // Replaces the music_controls stub with the radio_controls layout; NO_ID as inflated id
        // keeps whatever id the layout's root already has instead of overriding it.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only if not already found, and each gets this activity as
        // listener so onClick can tell them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The recycler view must exist in the layout; later code such as playTrack reads its
        // adapter without a null check.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // -1 marks the theme colour as unset; the default index from AppTitles is then used, for
        // example by the share fallback text.
        if (themeColor == -1) {
            themeColor = AppTitles.getDefaultIndex(this);
        }

        // True when a track info dialog was open or a track info query was running before
        // recreation; it picks a zero maximum age for the playlist load below.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = restoringTrackInfo;
            lastBadUrl = savedInstanceState.getString(KEY_LAST_7HI_HTML);
            // A saved pending item means a query was in progress; onPrepareDialog restarts the
            // query for it when the progress dialog is prepared again.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // Re-shows the last status text, which would otherwise be lost because the title view
            // is new.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressWhenReady = savedInstanceState.getBoolean(KEY_NEED_PROGRESS);
            needRefresh = savedInstanceState.getBoolean(KEY_NEED_REFRESH);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // AutoPlayTrack is read only on a fresh start, so a rotation does not restart the
        // requested track; -1 means no track was requested.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        startPlaybackPending = false;

        // When the manager is not already busy the playlist path is chosen here; when it is busy,
        // its broadcast will deliver the playlist, so only the flags are set.
        if (!Radio230708_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio230708_track_types, R.array.Radio230708_track_files);
            if (playlistExpandable) {
                needRefresh = true;  // will need to show a refresh action
                // Fresh start with no dialog: maxAge is 86,400,000, so a saved file up to a day
                // old may be used; when a dialog was open or being restored, maxAge is 0.
                long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? DAY_MILLIS : 0L;
                loadPlaylist(maxAge);
            } else {
                // Fixed playlists are built synchronously from four resource arrays, with the same
                // name and id (the class name) that expandPlaylist gives the expanded playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio230708/radio_playlist_790958_260045_230708";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio230708_track_files, R.array.Radio230708_track_titles, R.array.Radio230708_track_descriptions, R.array.Radio230708_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Shuffle comes from saved preferences, or SEQUENTIAL when none is saved, since
                // playlist and service are still null here; repeat always starts OFF.
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // On recreation the bundle already restored these flags, so they are computed only on
            // a fresh create.
            if (savedInstanceState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio230708_track_types, R.array.Radio230708_track_files);
            }
            // A running expansion gets the refresh spinner; while the menu does not exist yet this
            // only sets progressWhenReady.
            if (Radio230708_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Makes the hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
        // -1 makes applyColorTheme take its colours from the toolbar theme; onToolbarSwatchReady
        // calls it again with a real text colour later.
        applyColorTheme(-1);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running track info query so its result is not delivered to a destroyed
        // activity, and drops the item it was for.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrackItem = null;
        // Stops the blinker so it no longer toggles the time view after the activity is gone.
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read again on every start so a change made in preferences while the activity was stopped
        // takes effect.
        streamType = PodcastPreferences.getPlayerType(this);

        // serviceBinding covers the gap between bindService and onServiceConnected, so a second
        // onStart in that gap does not bind twice. The intent carries player type 3, the same
        // value assigned to audioService.playerType elsewhere.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver takes state, now-playing text, position, track and error broadcasts;
        // it is created and registered only if onStop has not left one behind.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Receives the result broadcasts that SetRingtoneService sends after setRingtoneType
        // starts it.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Receives the playlist manager's load, not-loaded, saved, expanded and error broadcasts,
        // which finish the work started by loadPlaylist, savePlaylist and expandPlaylist.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230708.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230708.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230708.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230708.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Before the service connects audioService is null and this does nothing;
        // onServiceConnected calls it again once the service is known.
        syncPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The expandable playlist is saved on each stop, but not while the manager is already
        // saving or expanding, so a second request is not queued behind a running one.
        if (playlistExpandable && !Radio230708_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds even when binding has not yet completed, and clears both flags so the next
        // onStart binds again.
        if (serviceBound || serviceBinding) {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Each receiver is unregistered and nulled so onStart creates and registers a fresh one.
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // progressUpdater may be posted on either view, so pending posts are removed from both to
        // stop the once-per-second updates.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // A null title view makes syncPlaybackUi write the now-playing text again on the next
        // start; a null seek bar makes updates fall back to the time text until resetSeekBar finds
        // it again.
        trackTitleView = null;
        seekBar = null;

        // Also clears progressWhenReady, so a spinner pending from before the stop is not shown
        // later.
        hideRefreshProgress();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Asks the playlist manager to read the saved playlist file if it is no older than
     * maxAgeMillis; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230708.PlaylistManager.action.LOAD", null, this, Radio230708_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230708_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * The playlist travels to the manager through its static current-playlist slot rather than in
     * the intent, so the slot must be set before the service is started.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230708.PlaylistManager.action.SAVE", null, this, Radio230708_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230708_playlist.json");
        Radio230708_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Without a recycler view there is nothing to refresh, and the auto-play logic below is
     * skipped too.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap the playlist into the existing adapter.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230708));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolls back to the first fully visible row stored by savePlaybackState; with nothing
        // stored the list starts at row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(PREF_START_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // Auto-play needs both a playlist and a bound service; otherwise the requests stay set for
        // onServiceConnected to act on.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                // Parsed as stopped OR (paused AND different playlist): a service paused on this
                // same playlist is left paused, while a stopped service or one paused elsewhere
                // starts the requested track.
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared whether or not it played, so it is acted on at
                // most once.
                autoPlayTrack = -1;
            } else {
                // With no auto-play request and no pending start, startPlaybackPending stays false
                // and nothing is played.
                if (!startPlaybackPending) {
                    return;
                }
                boolean same = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !same) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Stores the first completely visible row, the playlist's playback state name and its current
     * index; RecyclerView.NO_POSITION (-1), when no row is fully visible, is stored as 0. commit
     * writes synchronously.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int firstCompleteItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstCompleteItem == RecyclerView.NO_POSITION) {
                firstCompleteItem = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_START_INDEX, firstCompleteItem);
                    if (playlist != null) {
                        editor.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * A named preferences file, separate from getPreferences, that holds PLAYLIST_MODE and
     * REPEAT_MODE.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Shows the service position once and reposts itself every 1000 ms while the service is
     * playing; when playback stops it is not reposted and the chain ends. It posts on the seek bar
     * if there is one, else on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none; the seek bar is set to -1,
                    // which ProgressBar clamps to its minimum, and the time reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Runs when bindService completes, either from onStart or from playTrack with a play intent.
     */
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            // The binder exposes the service through serviceRef; the reference is cast to
            // AudioService and may be null, which the checks below allow for.
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;

            // The UI is refreshed now that the service is known, and blinking resumes if the
            // service is paused on this activity's playlist.
            syncPlaybackUi();
            if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            // If the service already has a non-empty playlist that is the same as this one, its
            // instance is adopted so index and state match the service; if the service has none,
            // this one is handed over. A different non-empty playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                if ((temp != null) && (temp.size() != 0)) {
                    if (playlist.isSamePlaylist(temp)) {
                        playlist = temp;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // A track requested through the launch intent takes priority over a pending start
                // at track 0. As in refreshList it plays only when the service is stopped, or
                // paused on another playlist. Both requests are cleared once one is acted on.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(temp)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                    return;
                }
                // Unlike refreshList, this starts track 0 whatever state the service is in.
                if (startPlaybackPending) {  // needed if loading a new playlist
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Binding for the cache service; on connect it switches the service to the shared cache file
     * and then merges this activity's own cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio230708_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // cacheHelper is dropped together with the binding.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * From API 23 writing system settings needs the user's grant, checked through
     * Settings.System.canWrite; on older versions the manifest permission is enough, so true is
     * returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Precedence: saved PLAYLIST_MODE, then the current playlist's mode, then the service's, then
     * SEQUENTIAL. valueOf throws IllegalArgumentException for a stored name that is not a
     * ShuffleMode constant.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String saved = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffle = (saved != null) ? Playlist.ShuffleMode.valueOf(saved) : null;
        if (shuffle == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffle = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffle;
    }

    /**
     * Sets the mode on this playlist and on the service's playlist, which may be different
     * objects, then persists it so getPlaylistMode returns it later. Menu items pass null and show
     * no toast; the shuffle indicator passes a message.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist temp = (audioService != null) ? audioService.getPlaylist() : null;
        if (temp != null) {
            temp.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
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
     * The service gets the mode through its own setter, the local playlist by direct assignment,
     * and the mode is persisted under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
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
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * True only when the service is bound and playing from a playlist that is the same as this
     * one; broadcasts and button states for other playlists are ignored through this check.
     */
    private boolean isPlaybackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs a bound cache service and a non-empty name; the name is turned into a path by the
     * service and checked on the file system.
     */
    private boolean isCachedFileAvailable(String name) {
        return audioCacheService != null && name != null && name.length() > 0 && new File(audioCacheService.getPath(name)).exists();
    }

    /**
     * Makes the time view visible again on stop, so it does not stay hidden if blinking ended in
     * the off phase.
     */
    private void stopBlinker() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Finds the seek bar again if onStop dropped it, then puts both the bar and the time text back
     * at zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Every broadcast is ignored while the service plays a different playlist, so another player's
     * state does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaybackActive()) {
                return;
            }
            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing: shows the service's now-playing text, shows the pause button,
                    // stops blinking and puts progress back at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingState(true);
                        stopBlinker();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped: resets progress and buttons and clears the title, unless the title
                    // already shows the no_track message.
                    case Stopped:
                        resetSeekBar();
                        setPlayingState(false);
                        stopBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing: syncPlaybackUi also restarts the once-per-second progress updates.
                    case Playing:
                        syncPlaybackUi();
                        setPlayingState(true);
                        stopBlinker();
                        break;
                    // Paused: the play button returns and the time text starts blinking.
                    case Paused:
                        setPlayingState(false);
                        startBlinker();
                        break;
                    default:
                        break;
                }

                // Rows are redrawn after every state change so the list reflects the new playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // The seek position goes to the seek bar when it exists; the time text is updated
            // either way, for example 65000 passed through TimeFormatter.
            if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            // A missing or empty text becomes the no_track message; a non-empty text while the
            // service is stopped becomes empty unless the title already shows no_track. For
            // example, "Song" while playing is shown as "Song".
            if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // stopped, so the old text is cleared from the UI
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            // Only ERROR broadcasts pass this test; TRACK_CHANGED is registered but makes no
            // change here. A missing error message leaves the title as it was.
            if (!"net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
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
     * Completes the playlist manager's asynchronous work; each action reads the result from the
     * manager's static current-playlist slot, not from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean playNow = false;

            // Loaded: playback is handed over only if the service has no playlist yet or already
            // plays this one, so a service busy with another playlist is not taken over.
            if ("net.mivorio.dev260045.app790958.Radio230708.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playNow = true;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                // The loaded playlist replaces the local one with repeat forced OFF and the saved
                // shuffle mode; a null slot leaves everything as it was.
                Playlist temp = Radio230708_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    // Gives the new playlist to the service while keeping its current track, then
                    // redraws the list and saves the playlist back so the file holds these modes.
                    mergePlaylist(playlist);

                    refreshList();
                    savePlaylist();
                    // playNow is set only when audioService was non-null, so the service is
                    // present here.
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncPlaybackUi();
                    if (audioService != null && isPlaybackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
                return;
            }
            // No usable saved file, for example older than the maximum age: the playlist is
            // rebuilt from resources.
            if ("net.mivorio.dev260045.app790958.Radio230708.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            // Expanded: same handover as for a load, but without saving here, since expandPlaylist
            // asked the manager to save after expanding; the spinner is hidden even if no playlist
            // was delivered.
            if ("net.mivorio.dev260045.app790958.Radio230708.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    playNow = true;
                }

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist temp = Radio230708_PlaylistManager.getCurrentPlaylist();
                if (temp != null) {
                    playlist = temp;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    mergePlaylist(playlist);

                    refreshList();
                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
                return;
            }
            // Only ERROR broadcasts with a status are handled; an ERROR_EXPANDING status hides the
            // refresh spinner, and load and save errors change nothing.
            if (!"net.mivorio.dev260045.app790958.Radio230708.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app790958.Radio230708.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Background task that matches the cache service's entries with the playlist items: it fixes
     * pinned flags and states and reports through a Boolean whether anything changed, so
     * onPostExecute can redraw the rows.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * The activity whose playlist, services and list the task reads; it must be set before
         * execute.
         */
        Radio230708 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist current = radio.playlist;
            boolean changed = false;

            // Nothing is checked without a playlist and a bound cache service, and the result is
            // then false.
            if (current != null && radio.audioCacheService != null) {

                boolean wifi = NetworkState.isStorageAvailable();
                boolean metered = NetworkState.isDownloadAllowed();

                // With the audio service bound, playing, paused and streaming states are matched
                // too; without it only the pinned flags are reconciled.
                if (radio.audioService != null) {
                    boolean match = radio.playlist.isSamePlaylist(radio.audioService.getPlaylist());
                    // For another playlist the current item is an empty placeholder, so no item
                    // here counts as the current one.
                    AudioItem currentItem = match ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int limit = radio.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on every pass, so cancel from onStop ends it
                    // early.
                    for (int i = 0; (i < limit) && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);

                        if (radio.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(url);
                            // A pinned entry stays pinned only when wifi is set and its file still
                            // exists; otherwise its flag is cleared.
                            if (cacheItem.cached) {
                                // unpin when the cached file is no longer available
                                if (!(wifi && radio.isCachedFileAvailable(cacheItem.fileName))) {
                                    radio.audioCacheService.setFlag(url, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (wifi && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    radio.audioCacheService.setFlag(url, true);
                                } else {
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued entries start downloading only when the metered flag allows
                            // it, and only for downloadable items that are not live streams.
                            if (metered && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    radio.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!match || !isCurrent)) {
                                radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // service state; when neither playing nor paused, its entry is left
                        // unchanged.
                        if (match && isCurrent) {
                            AudioCacheService service;
                            CacheItem.CacheState state;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    service = radio.audioCacheService;
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    service = radio.audioCacheService;
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else {
                                if (!radio.audioService.isPaused()) {
                                    continue;
                                }
                                service = radio.audioCacheService;
                                state = CacheItem.CacheState.PAUSED;
                            }
                            service.setState(url, state);
                            changed = true;
                        }
                    }
                } else {
                    // Without the audio service only the same pinned-flag and downloaded-state
                    // rules as above apply.
                    int limit = radio.playlist.size();
                    changed = false;
                    for (int i = 0; (i < limit) && !isCancelled(); i++) {
                        AudioItem item = radio.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String url = item.uri;

                        if (radio.audioCacheService.isTracked(url)) {
                            CacheItem cacheItem = radio.audioCacheService.getItem(url);
                            if (cacheItem.cached) {
                                if (wifi && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setFlag(url, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (wifi && radio.isCachedFileAvailable(cacheItem.fileName)) {
                                    radio.audioCacheService.setFlag(url, true);
                                } else {
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return new Boolean(changed);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean ret = (Boolean)result;

            // Rows are redrawn only when the task was not canceled and reported a change.
            if (!isCancelled() && ret && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * With a menu item the spinner replaces its icon at once; without one the request is
     * remembered in progressWhenReady for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        boolean needProgress;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needProgress = false;
        } else {
            needProgress = true;
        }
        progressWhenReady = needProgress;
    }

    /**
     * Restores the refresh icon and drops any remembered spinner request.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        progressWhenReady = false;
    }

    /**
     * Seeds the manager's slot with an empty playlist that carries the name, id and modes, then
     * passes the four resource arrays for the manager to fill it; the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230708.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio230708_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio230708/radio_playlist_790958_260045_230708";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio230708_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230708_track_files);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230708_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230708_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230708_track_types);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230708_playlist.json");
        // The manager saves the expanded playlist itself, so PLAYLIST_EXPANDED does not call
        // savePlaylist.
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        showRefreshProgress();
    }

    /**
     * The share item is shown as an action with its own icon when shareVisible is set and removed
     * otherwise; the refresh item exists only when a refresh is needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareVisible) {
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

        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner asked for before the menu existed is shown now that refreshMenuItem is
            // known.
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * consumed decides whether the item goes on to the base class; the shuffle cases leave it
     * false, so those items are also passed to super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This activity only reports that there is no current track to go to.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            // Refresh stores the scroll position, then rebuilds the playlist from resources
            // through the manager instead of loading the saved file.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // Repeat items need a playlist; without one they fall through to the base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            // Stop is sent to the service as an intent with its stop action; without a service it
            // is still reported as handled.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                consumed = true;
                break;
            // Share text: the service's now-playing text in listening_to plus the item's url when
            // remote; else the current playlist item through describeItem; else listening_to with
            // the app title.
            case R.id.share:
                String message = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = describeItem(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                consumed = true;
                break;
            default:
                break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * One Toast is reused, so a new message replaces the one on screen instead of queueing behind
     * it; null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private int toolbarColor;
    /**
     * -1 means unset; onCreate replaces it with the default index from AppTitles.
     */
    int themeColor = -1;
    private Toast toast = null;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private int iconColor = -536870913;
    private int tintColor = -536870913;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Track index from the launch intent, or -1 when none is pending; cleared once refreshList or
     * onServiceConnected acts on it.
     */
    private int autoPlayTrack = -1;
    private int rotation = -1;

    // toggles the visibility of the elapsed time view
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkOn) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // blinkOn flips on each run, so successive runs alternate visible and invisible.
                blinkOn = !blinkOn;
            }
        }
    });

    private AudioCacheService audioCacheService;
    private CacheHelper cacheHelper;
    private boolean cacheBound;
    /**
     * serviceBinding is true from bindService until unbinding, serviceBound from connection until
     * disconnect or unbinding; onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioService audioService;

    /**
     * Initial values decide which context-menu entries onItemContextMenu adds and which
     * onContextItemSelected acts on: ringtone, notification and alarm are off, share is on.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;

    private boolean blinkOn = false;

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 means no toolbar colour was found, leaving the controls background as it is; the text
     * colour is applied to the controls either way.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int textColor) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout page = (LinearLayout)findViewById(R.id.music_controls);
            if (page != null) {
                page.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColorTheme(textColor);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230708_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean isParentReachable() {
        // The static checker decides reachability for the "material" key.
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returning from a stop, an expandable playlist is refreshed by the manager's last status:
     * EXPANDED expands again, SAVED loads a file up to a day old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio230708_PlaylistManager.loadStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DAY_MILLIS);
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining state; onPause resets the flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The pending item is stored only when a query runs; its presence on restore tells
        // onCreate a query was in progress.
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_7HI_HTML, lastBadUrl);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The dialog's scroll offset is read only while it is showing, so onPrepareDialog can
        // scroll back to it after recreation.
        if (showingTrackInfo && (trackInfoView != null)) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_NEED_PROGRESS, progressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH, needRefresh);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Every pause stores the list position and playback state, so a later refreshList scrolls
        // back to the same row.
        savePlaybackState();
        retainingInstance = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Play and pause swap visibility: pause shows only when playing is true and the service plays
     * this playlist. For example, a service playing another playlist shows play.
     */
    private void setPlayingState(boolean playing) {
        boolean active = playing && isPlaybackActive();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (active) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (active) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The time view is looked up lazily because onStop and the blinker may run before or after it
     * is found; a missing view is ignored.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * -1 takes the text colour of the toolbar theme; a theme id of 0 leaves iconColor at its
     * previous value. The icon colour is then applied to the play, pause and stop icons and the
     * title and time texts.
     */
    private void applyColorTheme(int swatch) {
        if (swatch == -1) {
            int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                swatch = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                iconColor = swatch;
            }
        } else {
            iconColor = swatch;
        }
        tintColor = iconColor;
        int theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), iconColor);
        }
        ImageView iView = (ImageView)findViewById(R.id.play);
        if (iView != null) {
            iView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        iView = (ImageView)findViewById(R.id.pause);
        if (iView != null) {
            iView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tView = (TextView)findViewById(R.id.track_title);
        if (tView != null) {
            tView.setTextColor(iconColor);
        }
        tView = (TextView)findViewById(R.id.time_current);
        if (tView != null) {
            tView.setTextColor(iconColor);
        }
        iView = (ImageView)findViewById(R.id.stop);
        if (iView != null) {
            iView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * statusText is updated even when the view is missing, so saved state and the Stopped check
     * see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    // Hands the given playlist to the service, keeping the current track if it is still in it.
    private void mergePlaylist(Playlist playlist) {
        if (audioService != null && playlist != null) {
            Playlist temp = audioService.getPlaylist();
            if (temp != null) {
                // Compared with this.playlist, the field; the call sites pass the same object they
                // just stored in the field.
                Playlist.prepare();
                if (!temp.isEqualTo((Object) this.playlist)) {
                    // The service's playlist differs and is not the same playlist: return without
                    // handing this one over, so the service keeps its own.
                    if (!temp.isSamePlaylist(playlist)) {
                        return;
                    }
                    // The service's index is trusted only if its item there is the service's
                    // current item; otherwise the current item is searched in the new playlist,
                    // first as an item and then by uri. Example: item at index 4 before, now at 6,
                    // gives 6.
                    int currentIndex = temp.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(temp.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = playlist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                currentIndex = playlist.indexOf(playingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new playlist's own index
                    // unchanged.
                    if (playlist.isValidIndex(currentIndex)) {
                        playlist.setCurrentIndex(currentIndex);
                    }
                }
                // The new playlist takes over the service's playback state so the rows show
                // playing or paused correctly.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    /**
     * The current index is set even when nothing can be played, so the list highlights the chosen
     * row.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        // Play is sent only when the adapter has an item at index and the service is bound.
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the title view makes syncPlaybackUi rewrite the now-playing text for the
            // new track.
            trackTitleView = null;
            // If the service is not bound yet, it is bound with the same play intent and the UI is
            // synced in onServiceConnected.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlaybackUi();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int nameId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM) {
            switch (ringtoneType) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        } else {
            nameId = R.string.alarm_sound;
        }
        return getString(nameId);
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text from an item. For example, title "Song", artist "A", no album and year
     * "1999" gives "Song (A, 1999)", followed by a space and the url when the item shows its url.
     * An item without a title uses its url alone. The result is wrapped in the listening_to
     * string, or is empty when there is nothing to describe.
     */
    private String describeItem(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);
                // Parentheses are added only when artist, album or year is present; without
                // artist, for example album "B" and year "2001", the result is "Song (B, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                name = title;
                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    name = item.uri;
                }
            }
        }
        return name.length() > 0 ? getString(R.string.listening_to, name) : "";
    }

    /**
     * Does nothing unless the service plays this playlist; the title is written only when the
     * title view has not been found yet.
     */
    private void syncPlaybackUi() {
        if (audioService != null && isPlaybackActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                // -1 means the service has no position and is shown as 0:00.
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Pending updater posts are removed from both views before one is posted
                    // again, so only one once-per-second chain runs.
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressUpdater);
                    }
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            setPlayingState(audioService.isPlaying());
        }
    }

    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with phone capability.
            if (ringtoneAllowed && isCellularDevice()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(item);
        }
        int menuGroup = item.getGroupId();
        switch (menuGroup) {
            // Groups 1 to 3 double as ringtone type codes: with write-settings access the request
            // goes on to the storage-permission step, otherwise the user is first sent to the
            // system write-settings screen.
            case 1:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                    return true;
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                    return true;
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                    return true;
                }
                break;
            // The share text for the row comes from describeItem, with listening_to and the app
            // title as fallback when it is empty.
            case 4:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem itemToShare = playlist.getItem(position);
                        if (itemToShare != null) {
                            String content = describeItem(itemToShare);
                            if (content.length() == 0) {
                                content = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, content);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            // Track info stores the row's item and shows the progress dialog; onPrepareDialog then
            // starts the query for pendingTrackItem.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingTrackItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Builds a play intent for this row and wraps it in a PendingIntent given to the cache
            // download, so playback starts when the download ends. Each PendingIntent gets its own
            // RequestCodes.next() value so they stay distinct.
            case 11:  // Enqueue
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist current = playlist;
                        String title = audioItem.title;

                        Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", position);
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                        if (current != null) {
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", current.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX", Radio230708_PlaylistManager.getActionPrefix());
                        if ((title != null) && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);
                        }
                        Intent playlistIntent = Radio230708_PlaylistManager.createLoadIntent(this, "Radio230708_playlist.json");
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), playlistIntent, 0));

                        PendingIntent autoplayPending = PendingIntent.getService(this, requestCode, intent, 0);
                        // Without a PendingIntent the download is not started and the failure is
                        // shown.
                        if (autoplayPending == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A bound cache service is called directly; otherwise the download action
                        // is sent to the cache service by intent with the same data.
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false, true, autoplayPending);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", autoplayPending);
                            startService(cacheIntent);
                        }
                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                break;
            case 12:  // Add to offline cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            // Canceling needs the bound cache service; without it the case ends with nothing done.
            case 13:  // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            // Both play groups start the row through playTrack in the same way.
            case 14:  // Play from proxy
            case 15:  // Play from source
                playTrack(position);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only on the row that is the current track of the service's
            // playlist when that playlist is this one.
            case 16:  // Pause
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            case 17:  // Stop
                if (audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                    return true;
                }
                break;
            // Sets the row's cached value to 0; for the row the service is playing, its position
            // is reset too. The rows are redrawn when anything changed.
            case 18:  // Remove from offline cache
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setValue(playlist.getUri(position), 0);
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
            case 19:  // Remove from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                            return true;
                        }
                        Intent cacheIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Groups that end with break also report the item as handled here, even when their
        // conditions were not met.
        return true;
    }

    /**
     * The running track info task, if any, and the item it is for; onDestroy and the progress
     * dialog's cancel clear both.
     */
    TrackInfoTask currentTask;
    AudioItem pendingTrackItem;
    boolean showingTrackInfo;
    /**
     * Volatile so a value written from another thread is seen when hasNewBadUrl compares a stream
     * url against it.
     */
    volatile String lastBadUrl;

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Closing the dialog clears showingTrackInfo, so recreation does
                                // not reopen it.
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
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Canceling the progress dialog cancels the query and removes the dialog,
                        // so the next showDialog builds a new one and runs onPrepareDialog again.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Ids passed to showDialog, onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Fields are filled only while the dialog is meant to show and its view exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    break;
                }
                TextView textView;
                textView = (TextView)(trackInfoView.findViewById(R.id.title_text));
                if (textView != null) {
                    // An empty or missing title shows the track_has_no_title text.
                    String listItemTitle = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    textView.setText(listItemTitle);
                }
                // Each section, here artist and then album, year, stream info and description,
                // shows its heading, divider and text only when its value is non-empty, and is set
                // GONE otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)(trackInfoView.findViewById(R.id.artist_text));
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)(trackInfoView.findViewById(R.id.album_text));
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)(trackInfoView.findViewById(R.id.year_text));
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)(trackInfoView.findViewById(R.id.shoutcast_text));
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                View dsHeading = trackInfoView.findViewById(R.id.description_heading);
                View dsLine = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)(trackInfoView.findViewById(R.id.description_text));
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (dsHeading != null) {
                        dsHeading.setVisibility(View.VISIBLE);
                    }
                    if (dsLine != null) {
                        dsLine.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)(trackInfoView.findViewById(R.id.scrollview));
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog has laid out its
                            // text; before that there is nothing to scroll to.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (dsHeading != null) {
                        dsHeading.setVisibility(View.GONE);
                    }
                    if (dsLine != null) {
                        dsLine.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                break;
            case DIALOG_GETTING_TRACK_INFO:
                // An item is needed to start a query; without one the progress dialog is removed
                // below.
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        // a stream is queried again only if its last query did not fail
                        if (hasNewBadUrl(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            StreamInfoTask2 streamTask = new StreamInfoTask2(new Radio230708_TrackInfoResultListener(this, audioItem));
                            currentTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                            break;
                        }
                        showTrackInfo(audioItem, ShoutcastInfo.empty());
                        break;
                    }
                    // Non-stream items use a load callback: assets are read through a file
                    // descriptor, other items through StreamInfoTask with their uri.
                    pendingTrackItem = audioItem;
                    LoadCallback listener = new Radio230708_TrackInfoLoadCallback(this, audioItem);
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        currentTask = assetTask;
                        try {
                            String url = audioItem.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is prefixed by the playlist's folder when it has one;
                            // for example folder "radio" and uri "a.mp3" open "radio/a.mp3".
                            String filename = (folder != null && !"".equals(folder)) ? folder + "/" + url : url;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            currentTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    }
                                });
                            }
                        }
                        break;
                    }
                    StreamInfoTask fileTask = new StreamInfoTask(listener);
                    currentTask = fileTask;
                    fileTask.execute(new String[]{audioItem.uri});
                    break;
                }
                // With no pending item the progress dialog is removed on a later pass of the main
                // thread.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
        }
    }

    /**
     * False for a null url and for the url of the last failed query; true for any other url.
     */
    private boolean hasNewBadUrl(String url) {
        return (url != null) && (!url.equals(lastBadUrl));
    }

    /**
     * Result entry point for the query listeners; the task and pending item are cleared at once,
     * and the dialog swap is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        currentTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    // New info starts at the top; the saved offset is used only for restores.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewBadUrl(item.uri);
                }
            });
        }
    }

    private void fillTrackInfo(AudioItem item, ShoutcastInfo info) {
        String description;
        // Stream info is used only when present and not the shared empty() instance, compared by
        // identity.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String separator = System.getProperty("line.separator");
            // The song title, when non-empty, goes after the item title and two line separators,
            // for example "Station", a blank line, then "Song".
            trackInfoTitle = (info.getSongTitle().length() > 0) ? item.title + separator + separator + info.getSongTitle() : item.title;
            // Five lines follow: online when status is non-zero else offline, current and unique
            // listeners, peak, maximum and bitrate.
            description = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                    getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator +
                    getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            description = "";
        }
        trackInfoShoutcast = description;
        // Artist, album and year are set empty so their sections stay hidden in the dialog.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            // Play hands the playlist to the service and starts its current index, or 0 when there
            // is no playlist.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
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
                // Previous and next go through the service while it plays this playlist; otherwise
                // only the local index moves and the rows are redrawn.
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.next) {
                if (isPlaybackActive()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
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
            } else if (id == R.id.indicator_shuffle) {
                // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE and shows a toast
                // with the new state.
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                if (shuffle == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF.
                Playlist.RepeatMode repeat = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back from the write-settings screen: if access was granted the pending request goes on;
        // otherwise it is dropped.
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestValue != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingRequestValue);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the ringtone type from setRingtoneWithPermission, and
        // pendingRequestValue holds the row index.
        switch (requestCode) {
            case REQUEST_RINGTONE_EXTERNAL_STORAGE_RIGHTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingRequestValue, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_NOTIFICATION_EXTERNAL_STORAGE_RIGHTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingRequestValue, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_ALARM_EXTERNAL_STORAGE_RIGHTS:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneType(pendingRequestValue, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, so a later result cannot act on it.
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * Request code for the write-settings screen; the three below are also the context-menu groups
     * and the codes setRingtoneWithPermission dispatches on.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    private static final int REQUEST_RINGTONE_EXTERNAL_STORAGE_RIGHTS = 1;
    private static final int REQUEST_NOTIFICATION_EXTERNAL_STORAGE_RIGHTS = 2;
    private static final int REQUEST_ALARM_EXTERNAL_STORAGE_RIGHTS = 3;

    /**
     * -1 in either field means no ringtone request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestValue = -1;

    private void setRingtoneWithPermission(int ringtoneType, int index) {
        // The request is stored first because the permission steps finish later, in
        // onRequestPermissionsResult or the dialog callbacks.
        pendingRequestCode = ringtoneType;
        pendingRequestValue = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // When the system asks for a rationale, the user sees a confirm dialog first; OK
            // requests the permission, Cancel or back drops the request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                String msg = getString(R.string.file_save_permission_request);
                showConfirmDialog(msg, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio230708.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestValue = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, ringtoneType);
            return;
        }
        // With storage permission already granted the ringtone is set at once and the pending
        // request cleared.
        switch (ringtoneType) {
            case REQUEST_RINGTONE_EXTERNAL_STORAGE_RIGHTS:
                setRingtoneType(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case REQUEST_NOTIFICATION_EXTERNAL_STORAGE_RIGHTS:
                setRingtoneType(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case REQUEST_ALARM_EXTERNAL_STORAGE_RIGHTS:
                setRingtoneType(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingRequestValue = -1;
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button code; back or a
     * touch outside goes to onCancel.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    private boolean isCellularDevice() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as cellular; only PHONE_TYPE_NONE means the device has
        // no phone.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Opens the system write-settings screen for this package; the answer arrives in
     * onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int index) {
        this.pendingRequestCode = ringtoneType;
        this.pendingRequestValue = index;
        String msg = getString(R.string.write_settings_permission_request);
        showConfirmDialog(msg, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRequestValue = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingRequestValue = -1;
            }
        });
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid row with an item, not a
     * live stream, and a phone for ringtones; each failure shows a toast and stops.
     */
    private void setRingtoneType(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = (playlist.isValidIndex(index)) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!isCellularDevice() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // SetRingtoneService gets the item, its folder and the type; its result comes
                    // back as a RINGTONE_SET or ERROR broadcast.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        String msg = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
    }

}
