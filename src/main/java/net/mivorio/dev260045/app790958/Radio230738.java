/*
 * Shows a radio playlist in a RecyclerView and plays it through AudioService. The playlist is
 * either built directly from resource arrays or loaded or expanded by Radio230738_PlaylistManager,
 * which hands the result back through a static getter and a local broadcast. The playlist,
 * audioService and the autoPlayTrack/autoPlayPending pair are shared by the service connection,
 * the broadcast receivers, the menu handlers and refreshPlaylistView, so auto play starts from
 * whichever of these runs first once both playlist and service exist. onStart binds the service
 * and registers three local receivers, and onStop undoes both. Setting a ringtone first checks
 * write-settings access, then the storage permission, and only then starts SetRingtoneService.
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
 * The activity is its own listener for the play, pause and stop buttons and for row clicks and row
 * context menus from PlaylistAdapter, so onClick, onItemClick and onItemContextMenu below all
 * receive events from this one object.
 */
public class Radio230738 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * A single static ParentChecker is shared by every instance of this activity;
     * isParentReachable asks it about the "material" parent.
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * A value of -1 means no title index has been chosen yet; onCreate then fills it from
     * AppTitles.getDefaultIndex, and the share paths pass it to AppTitles.getTitle when there is
     * no track text.
     */
    int themeRes = -1;
    private int toolbarColor;
    private LocalBroadcastManager localBroadcastManager;

    // Permission request codes, also used as the context menu group ids
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;
    /**
     * Request code for the system write-settings screen, kept apart from the storage codes 1 to 3
     * so onActivityResult can tell this round trip from the others.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

    /**
     * The pending request type and track index, with -1 meaning nothing is pending. They are set
     * before a permission prompt, read when the permission result or the settings screen returns,
     * and reset to -1 on every refusal, cancel and completion.
     */
    private int pendingPermissionType = -1;
    private int pendingItemIndex = -1;

    /**
     * The last text given to setTrackTitle. It is kept even when the title view is missing, saved
     * in the instance state, and compared with the no_track string by the audio receiver before it
     * clears the title.
     */
    private String statusText;

    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both colors keep this initial value until applyToolbarTheme runs, which onCreate calls with
     * -1 and onToolbarSwatchReady calls again with the swatch color.
     */
    private int currentColor = 0xDFFFFFFF;
    private int tintColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only when the connection callback arrives, while bindRequested turns
     * true as soon as bindService is called. onStop unbinds if either is set, so a bind that was
     * requested but not yet answered is still released.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareVisible = true;
    /**
     * The visibility the blinker applies on its next tick; each tick applies it and then flips it.
     */
    private boolean blinkVisible = false;
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Track index from the "AutoPlayTrack" extra, read only on a fresh start; -1 means none. It is
     * consumed once, by refreshPlaylistView or the service connection, and then set back to -1.
     */
    private int autoPlayTrack = -1;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private View trackInfoView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Vertical scroll of the track info dialog, saved across recreation and re-applied in
     * onPrepareDialog after the description text is set.
     */
    int trackInfoScrollY;

    /**
     * Texts shown by DIALOG_TRACK_INFO. They are set in showTrackInfo, and onPrepareDialog reads
     * them. They are also saved in onSaveInstanceState so the dialog can be rebuilt after
     * recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog is pending,
     * is saved as "GettingTrackInfo", and is cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task. It is cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Holds the url from the last StreamInfoTask2 error with code -3 or -1. A live stream whose
     * uri equals it skips the network fetch and shows empty info. It is volatile because the task
     * callback writes it while the UI thread reads it.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resources have to be expanded by the playlist manager. It decides
     * between loading and building in onCreate, and whether onStop saves and onRestart reloads.
     */
    private boolean playlistExpandable;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
     * clear it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * When true and no specific track was requested, track 0 starts at the first point where both
     * the playlist and the service are present; the flag is then cleared so it fires at most once.
     */
    private boolean autoPlayPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainedOnConfigChange;

    private Playlist playlist;
    private CacheHelper pendingPlaylistCache;
    /**
     * Decides in onCreateOptionsMenu whether the refresh menu item is kept or removed. It is set
     * for expandable playlists and survives recreation through the saved state.
     */
    private boolean needRefreshAction;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * On connect, takes the AudioService from the binder, refreshes the controls, resumes blinking
     * if paused here, reconciles the service's playlist with this activity's, and runs any pending
     * auto play. Every step after the refresh is guarded on audioService, because the binder's
     * reference may yield null.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the AudioService, get the instance held by its binder
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            refreshPlayerUi();

            // If the service is paused on this playlist, start blinking the current time again.
            if (audioService != null) {
                // A rebind after onStop finds the service paused on this playlist with the blinker
                // stopped, so blinking is restarted to show the paused state again.
                if (isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist innerPlaylist = audioService.getPlaylist();
                // Three cases. An empty service playlist receives this one. A service playlist
                // that is the same playlist is adopted, so the activity, the adapter and the
                // service share one instance and its current index. A different playlist is left
                // alone, so the service keeps playing it.
                if (innerPlaylist == null || innerPlaylist.size() == 0) {
                    // Nothing in inner playlist yet, populate it from the outer one:
                    audioService.setPlaylist(playlist);
                    // Player type 3 is the value this class passes to AudioService at every point
                    // where it hands over a playlist or sends a play command.
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(innerPlaylist)) {
                    // Take over the service's instance of this playlist.
                    playlist = innerPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    // Adapter needs to be given the service's instance
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // As in refreshPlaylistView the requested track plays only when the service is
                // stopped, or paused on another playlist. It is consumed here and reset to -1, so a
                // later reconnect after onStop and onStart does not start it again. autoPlayPending
                // likewise starts track 0 at most once.
                if (autoPlayTrack >= 0) {
                    // innerPlaylist is the value read before any takeover above. For example, a
                    // service paused on another playlist gets autoPlayTrack played here, while one
                    // paused on this playlist keeps its position and nothing starts.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(innerPlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its old reference until onDestroy sets it
        // to null.
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private AudioCacheService audioCacheService;
    /**
     * On connect, stores the AudioCacheService from the binder, switches it to "audio_cache.dat",
     * and then merges "Radio230738_cache.dat" into it. The switch comes first, so the merge
     * targets the new file. A disconnect also drops pendingPlaylistCache.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to the AudioCacheService, get the instance held by its binder
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio230738_cache.dat");
        }

        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            pendingPlaylistCache = null;
        }
    };
    private boolean cacheBound;
    /**
     * Background cache reconciliation; onStop cancels it and drops the reference.
     */
    private CacheSyncTask cacheTask;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Set when the refresh spinner is requested before the options menu exists;
     * onCreateOptionsMenu starts the spinner when it sees the flag. It is saved across recreation
     * and cleared by stopRefreshProgress.
     */
    private boolean startProgressWhenReady;
    /**
     * Null until onCreateOptionsMenu finds the refresh item, and null again when that item is
     * removed. startRefreshProgress and stopRefreshProgress both check it.
     */
    private MenuItem refreshMenuItem;

    // Toggles the current time on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                // Flipping after the visibility change makes consecutive ticks alternate. For
                // example, with blinkVisible false the view is hidden and the flag becomes true,
                // so the next tick shows it again.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Reads the service position, writes it to the seek bar (when there is one) and to the time
     * text, and reposts itself after 1000 ms while the service is playing. Once playback stops,
     * the chain ends by itself. onStop and refreshPlayerUi remove pending posts from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                int currentSeekPosition;
                if (seekBar != null) {
                    currentSeekPosition = audioService.getPosition();
                    // A position of -1 means the service has none. The seek bar still receives -1,
                    // while the text shows "0:00" rather than formatting -1.
                    if (currentSeekPosition != -1) {
                        seekBar.setProgress(currentSeekPosition);
                        String time = TimeFormatter.format(currentSeekPosition);
                        setTimeText(time);
                    } else {
                        seekBar.setProgress(currentSeekPosition);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    currentSeekPosition = audioService.getPosition();
                    if (currentSeekPosition != -1) {
                        String time = TimeFormatter.format(currentSeekPosition);
                        setTimeText(time);
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * The item's artist, album and year fields fill the three parenthesised slots in that order,
     * and empty or null ones are left out. For example, title "News" with empty artist, album "B"
     * and year "C" gives "News (B, C)"; with all three empty it gives just "News".
     */
    private String buildNowPlayingText(AudioItem item) {
        // Returns "title (composers, lyricists, performers)", followed by the URI for remote tracks.

        String nowPlaying = "";
        if (item != null) {
            String trackTitle = item.title;

            if (trackTitle != null && trackTitle.length() > 0) {
                String composers = item.artist;
                String lyricists = item.album;
                String performers = item.year;
                boolean hasComposers = composers != null && composers.length() > 0;
                boolean hasLyricists = lyricists != null && lyricists.length() > 0;
                boolean hasPerformers = performers != null && performers.length() > 0;

                if (hasComposers || hasLyricists || hasPerformers) {
                    nowPlaying = trackTitle + " (";
                    if (hasComposers) {
                        nowPlaying = nowPlaying + composers;
                        if (hasLyricists) {
                            nowPlaying += ", " + lyricists;
                        }
                        if (hasPerformers) {
                            nowPlaying += ", " + performers;
                        }
                    } else if (hasLyricists) {
                        nowPlaying = nowPlaying + lyricists;
                        if (hasPerformers) {
                            nowPlaying += ", " + performers;
                        }
                    } else if (hasPerformers) {
                        nowPlaying += performers;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = trackTitle;
                }

                // For remote items, a space and the item's uri follow the title part. Items
                // without a title fall to the branch below and show the uri alone, with no remote
                // suffix.
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                // An item with neither a title nor a uri leaves nowPlaying empty.
                String trackFileName = item.uri;
                if (trackFileName != null && trackFileName.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        // An empty nowPlaying gives "", so the callers fall back to the app title.
        return nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";
    }

    /**
     * requestCode 1, 2 or 3 selects ringtone, notification or alarm. The pending fields are stored
     * first, because a granted request returns through onRequestPermissionsResult, which reads
     * pendingItemIndex. If the permission is already held, the sound is set at once and the
     * pending state is cleared.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // Store what we're trying to do so we can resume after permission is granted
        pendingPermissionType = requestCode;
        pendingItemIndex = trackIndex;

        // Three outcomes: the permission is held and the sound is set directly; an explanation
        // dialog is shown first; or the system prompt is shown straight away.
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Show an explanation to the user; the permission is requested once it is confirmed.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Negative clears the pending state. Positive keeps it and asks
                                // for the permission with the stored request code, so the result
                                // callback can resume. Any other button value falls through to the
                                // clearing lines below.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingPermissionType = -1;
                                        pendingItemIndex = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Prompt the user once explanation has been shown
                                        ActivityCompat.requestPermissions(Radio230738.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionType);
                                        return;
                                }
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission already granted
            switch (requestCode) {
                // Each request code maps to its RingtoneManager type; an unknown code sets nothing
                // but still clears the pending state below.
                case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to LOAD "Radio230738_playlist.json" with the given maximum
     * age in milliseconds. onCreate passes 0 when track info is being shown or fetched, and 24
     * hours otherwise. PlaylistManagerReceiver handles the LOADED and NOT_LOADED broadcasts with
     * matching action names.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent("net.mivorio.dev260045.app790958.Radio230738.PlaylistManager.action.LOAD", null, this, Radio230738_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230738_playlist.json");
        playlistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * Both buttons share one click listener, so callers switch on the button value; dismissing the
     * dialog without a button goes to onCancel instead.
     */
    private void showConfirmDialog(String msg, DialogInterface.OnClickListener onClick,
                                   DialogInterface.OnCancelListener onCancel) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick)
                .setOnCancelListener(onCancel)
                .create()
                .show();
    }

    /**
     * Clearing trackInfoTask and trackInfoItem first means a save after this point no longer
     * records a pending fetch. The work is posted to handler, so the dialog calls run on the
     * thread that created handler even when this is called from a task callback.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Shows the track info dialog on the main thread. Without info, only the
        // track title and description are shown.

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                    String title;
                    String shoutcast = "";
                    // The empty instance is compared by reference; only the object returned by
                    // ShoutcastInfo.empty() counts as no info.
                    if (info == null || info == ShoutcastInfo.empty()) {
                        title = item.title;
                    } else {
                        // The song title from the stream info goes under the item title, separated
                        // by two system line separators.
                        String cr = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            title = item.title + cr + cr + info.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        // The stream block has five lines: a non-zero status picks the online
                        // string, then current and unique listeners, peak, maximum and bitrate,
                        // joined by line separators with none after the last.
                        shoutcast += getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + cr;
                        shoutcast += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + cr;
                        shoutcast += getString(R.string.metadata_peak_listeners, info.peakListeners) + cr;
                        shoutcast += getString(R.string.metadata_max_listeners, info.maxListeners) + cr;
                        shoutcast += getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    trackInfoTitle = title;
                    trackInfoShoutcast = shoutcast;

                    // Artist, album and year are cleared on both paths, so onPrepareDialog hides
                    // those rows and shows only the title, stream block and description.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    differsFromLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * Writes the mode to the activity's playlist and separately to the service's playlist, which
     * may be another object, then stores its name under "PLAYLIST_MODE" so getPlaylistMode reads
     * it back. The toast appears only for a non-empty message, and the options menu passes null.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service takes the mode through setRepeatMode, the activity playlist takes it directly,
     * and the name is stored under "REPEAT_MODE". The playlist receiver applies
     * getDefaultRepeatMode rather than this stored value when a playlist arrives.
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
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean startingOrPlaying) {
        // Toggles the main play/pause buttons depending on the playback state.
        startingOrPlaying = startingOrPlaying && isPlayingThisPlaylist();
        // The argument is ANDed with isPlayingThisPlaylist above, so while the service plays
        // another playlist this screen shows the play button. Both buttons are looked up once and
        // cached in their fields.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (startingOrPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (startingOrPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Returns true only for a non-null uri that differs from lastBadHtml; a null uri returns
     * false. For example, with lastBadHtml "x", uri "x" gives false and uri "y" gives true.
     */
    private boolean differsFromLastHtml(String html) {
        boolean different = false;
        if (html != null && !html.equals(lastBadHtml)) {
            different = true;
        }
        return different;
    }

    /**
     * False when the cache service is not bound or the name is empty; otherwise the service
     * resolves the name to a path, which is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getPath(fileName)).exists();
    }

    private void showToast(String string) {
        if (string != null && string.length() > 0) {
            // One Toast is created lazily and reused; later messages replace its text and show it
            // again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(string);
                toast.show();
            }
        }
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        // Hands the new playlist to the service, keeping the service's current track selected.
        if (audioService != null && newPlaylist != null) {
            // A service with no playlist yet skips the reconciliation and simply receives the new
            // playlist below.
            Playlist last = audioService.getPlaylist();
            if (last != null) {
                // Playlist.prepare is called before the comparisons below.
                Playlist.prepare();
                // When the service's playlist equals the activity's current one, the index search
                // is skipped. Otherwise a service playing a different playlist makes the method
                // return without handing over anything.
                if (!last.isEqualTo(playlist)) {
                    if (!last.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is kept when it points at the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item and then by its uri. For example, a current index of -1 with the
                    // playing uri at position 2 of the new list gives 2.
                    int trackIndex = last.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(last.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem trackToFind = audioService.getCurrentItem();
                        if (trackToFind != null) {
                            trackIndex = newPlaylist.indexOf(trackToFind);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(trackToFind.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index the new playlist cannot hold, such as -1 from a failed search,
                    // leaves the new playlist's own current index as it is.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state, so the adapter shows the
                // same play or pause state as before the swap.
                newPlaylist.playbackState = audioService.getState();
            }
            // Reached both after reconciliation and when the service had no playlist; the early
            // return above is the only path that skips it.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void requestWriteSettingsPermission(final int requestCode, int trackIndex) {
        // Save these so they can be used when we return from settings
        pendingPermissionType = requestCode;
        pendingItemIndex = trackIndex;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen that grants write-settings access to the
                                // package named in the Uri. The answer comes back to
                                // onActivityResult under REQUEST_WRITE_SETTINGS, with the pending
                                // fields still set.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:net.mivorio.dev260045.app790958");
                                intent.setData(uri);
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                return;
                        }
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                },
                new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * The time view is looked up lazily and cached, so this works before and after the stub is
     * inflated.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void applyToolbarTheme(int toolbarSwatchColor) {
        // Colors the player controls; -1 takes the color from the toolbar theme.
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        // In Java -1 equals 0xFFFFFFFF, so the -1 passed by onCreate skips the swatch. With a
        // toolbar theme, the color becomes the contrast of the theme's primary color; with
        // neither, currentColor keeps its previous value.
        if (toolbarSwatchColor != 0xFFFFFFFF) {
            currentColor = toolbarSwatchColor;
        } else if (toolbarTheme != 0) {
            currentColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            currentColor = ThemeUtils.getContrastColor(currentColor);
        }
        tintColor = currentColor;

        // tintColor is the theme's primary color blended with currentColor and is stored. The
        // views below take currentColor directly.
        if (toolbarTheme != 0) {
            int tmpColor = ThemeUtils.getPrimaryColor(this, toolbarTheme);
            tintColor = ThemeUtils.blendColor(tmpColor, currentColor);
        }

        // Play, pause and stop icons get currentColor as an SRC_IN filter, and the track title and
        // current time texts take it as their text color.
        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null) {
            icon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null) {
            icon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView nextTrack = (TextView) findViewById(R.id.track_title);
        if (nextTrack != null) {
            nextTrack.setTextColor(currentColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(currentColor);
        }
        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null) {
            icon.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

    }

    private void setRingtone(int trackIndex, int ringtoneType) {
        // Sets the track at trackIndex as a ringtone, notification or alarm sound.
        // The actual work is done by SetRingtoneService.

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // The checks run in order and stop at the first failure, each with its own toast:
            // storage not mounted, no playlist, invalid index, live stream, and ringtone on a
            // device without telephony.
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneLabel(ringtoneType)),
                    Toast.LENGTH_LONG)
                    .show();
        } else {
            if (playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else {
                // An index outside the playlist gives null here rather than an exception, and null
                // is reported as a missing item.
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item == null) {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                } else {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getRingtoneLabel(ringtoneType)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // On a device without a phone type only the ringtone case is refused;
                        // notification and alarm sounds go on to the service.
                        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        } else {
                            // The item, the playlist's folder and the ringtone type are passed to
                            // SetRingtoneService, and it reports back through broadcasts that
                            // SetRingtoneReceiver is registered for.
                            Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                            setRingtoneIntent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
                            setRingtoneIntent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            setRingtoneIntent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(setRingtoneIntent);
                        }
                    }
                }
            }
        }
    }

    private void setTrackTitle(String text) {
        // statusText is recorded even when the view is missing, so the saved state and the
        // receivers' no_track comparisons see it.
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private void playTrack(int trackIndex) {
        // Plays the given track of this playlist through the AudioService.
        if (playlist != null) {
            // The playlist's current index moves even when nothing is sent below, for example when
            // the service is not connected yet.
            playlist.setCurrentIndex(trackIndex);
        }

        // The item is taken from the adapter rather than the playlist; no adapter or no item means
        // nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {

            // Make sure the audio service has the current playlist before we try to play it.
            audioService.setPlaylist(playlist);
            // The playlist is handed over before the play intent, so the service resolves
            // TRACK_INDEX against this playlist and not one it held before.
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes refreshPlayerUi, which only writes the title
            // while this field is null, fetch the new now-playing text.
            trackTitleView = null;

            // When not bound yet, the same play intent is used to bind, and the connection
            // callback refreshes the controls later.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                refreshPlayerUi();
            }
        }
    }

    private String getRingtoneLabel(int ringtoneType) {
        int labelId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;
            // Callers pass only the three RingtoneManager constants above; any other type throws
            // IllegalArgumentException.
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(labelId);
    }

    /**
     * The repeat mode applied to every playlist that arrives through PlaylistManagerReceiver.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Gives "radio_event" by lower-casing "Radio" and appending "_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private void expandPlaylist() {
        // Expand this playlist in the background service.
        Intent expandPlaylistIntent = new Intent(
                "net.mivorio.dev260045.app790958.Radio230738.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio230738_PlaylistManager.class
        );
        // The descriptor has the same name and id as the playlist built in onCreate. It is handed
        // to the manager through the static setCurrentPlaylist before the intent starts, so the
        // service finds it when EXPAND arrives.
        Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
        expander.name = "Radio230738/radio_playlist_790958_260045_230738";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.id = getClass().getName();
        Radio230738_PlaylistManager.setCurrentPlaylist(expander.build());

        // The four resource arrays with the track files, titles, descriptions and types are passed
        // by id. SAVE_AFTER_EXPANDING is true, and the file name matches the one used by load and
        // save.
        expandPlaylistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230738_track_files);
        expandPlaylistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230738_track_titles);
        expandPlaylistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230738_track_descriptions);
        expandPlaylistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230738_track_types);
        expandPlaylistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230738_playlist.json");
        expandPlaylistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandPlaylistIntent);
        // The spinner stops when PlaylistManagerReceiver gets PLAYLIST_EXPANDED or an ERROR whose
        // status is ERROR_EXPANDING.
        startRefreshProgress();
    }

    private void refreshPlaylistView() {
        // Attaches the playlist to the list and starts any requested auto play.
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once with this activity as its click and context-menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230738));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore the selected list item
        SharedPreferences prefs = getPreferences(0);
        // "listIndex" is the first fully visible row saved by savePlaybackState in the activity's
        // own preferences, with 0 when nothing was saved.
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // If we were asked to start a particular track, start it. Otherwise, we need to
        // play from the start if we are not already playing.
        if (playlist != null && audioService != null) {
            // Without both a playlist and a service, nothing is consumed, and the connection
            // callback repeats this logic once the service arrives.
            Playlist playerPlaylist;
            // A requested track plays only when the service is stopped or paused on another
            // playlist. For example, a service paused on this playlist keeps its track, and the
            // request is still discarded.
            if (autoPlayTrack >= 0) {
                playerPlaylist = audioService.getPlaylist();
                boolean playingFromCurrentPlaylist = playlist.isSamePlaylist(playerPlaylist);
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !playingFromCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }

                // Reset whether or not the track was played, so a later refresh or reconnect does
                // not start it again.
                autoPlayTrack = -1;
            } else {
                // Returning here leaves autoPlayPending false, so the reset at the end is not
                // needed on this path.
                if (!autoPlayPending) {
                    return;
                }
                playerPlaylist = audioService.getPlaylist();
                boolean playingFromCurrentPlaylist = playlist.isSamePlaylist(playerPlaylist);
                if (audioService.isStopped()
                        || (audioService.isPaused() && !playingFromCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            // Cleared after either branch, so track 0 is started at most once.
            autoPlayPending = false;
        }
    }

    /**
     * A shared preferences file named for AudioActivity holds the shuffle and repeat modes. The
     * list position and player state go instead into the activity-private file from
     * getPreferences(0).
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences prefs = getPrefs();
        String storedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        // A stored name must match a ShuffleMode constant, since valueOf throws
        // IllegalArgumentException for any other string.
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
        // With nothing stored, the mode comes from this playlist, then from the service, and
        // finally falls back to SEQUENTIAL.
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

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row gives -1 when no row is fully visible, which is stored
            // as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The player state name and current index are written only when a playlist
                        // exists; the list position is written regardless.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Returns true if the service's playlist is the same as this activity's, otherwise false.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * The time view is made visible after stopping, so a blink that stopped in its hidden phase
     * does not leave the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private boolean canWriteSettings() {
        boolean can;
        // Before API 23 (M) the write-settings permission is granted at install, so the check
        // returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            can = Settings.System.canWrite(this);
        } else {
            can = true;
        }

        return can;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A device whose TelephonyManager is missing counts as having telephony; otherwise only
        // PHONE_TYPE_NONE counts as none.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private void startRefreshProgress() {
        // Starts the refresh progress on the menu item. If the menu is not
        // ready, sets a flag so that onCreateOptionsMenu() will do so.
        boolean startLater = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startLater = false;
        }
        // When the menu item exists the spinner starts now and the deferred flag is cleared;
        // otherwise onCreateOptionsMenu starts it.
        startProgressWhenReady = startLater;
    }

    /**
     * Looks the seek bar up again if onStop cleared the field, then puts it and the time text back
     * to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private void stopRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        // Clearing the flag as well stops a later onCreateOptionsMenu from restarting a spinner
        // that was already stopped.
        startProgressWhenReady = false;
    }

    /**
     * Does nothing unless the service plays this playlist. It writes the title (when the cached
     * view was dropped), the time, the progress updates and the play/pause buttons.
     */
    private void refreshPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            // Display the song title and playback time
            if (audioService.hasTrack()) {
                String trackTitle;

                // The title is written only when the cached view is null, which happens after
                // onStop or playTrack; setTrackTitle then looks the view up again.
                if (trackTitleView == null) {
                    trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }

                // The time is formatted from the service position, with -1 shown as "0:00".
                int currentSeekPosition = audioService.getPosition();
                String time = currentSeekPosition != -1 ? TimeFormatter.format(currentSeekPosition) : "0:00";
                setTimeText(time);

                // Restart the progress update while playing.
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // Pending updater posts are removed from both views before one new post, so
                    // only one update chain runs. timeCurrentView was found by setTimeText just
                    // above.
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressUpdater);
                    }
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            // Update the playback buttons
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The playlist is handed over through the static setter before SAVE is sent, under the same
     * file name that load and expand use.
     */
    private void savePlaylist() {
        Intent savePlaylistIntent = new Intent("net.mivorio.dev260045.app790958.Radio230738.PlaylistManager.action.SAVE", null, this, Radio230738_PlaylistManager.class);
        savePlaylistIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230738_playlist.json");
        Radio230738_PlaylistManager.setCurrentPlaylist(playlist);
        startService(savePlaylistIntent);
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as the RecyclerView's NO_POSITION of -1, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        // Each entry uses its action as the group id and the row position as the item id, so
        // onContextItemSelected reads the row back from getItemId and dispatches on getGroupId.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // The track info entry is offered only when the row's item is non-null; otherwise
                // the header falls back to a generic title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the refusal in setRingtone; the
            // notification, alarm and share entries depend only on their flags.
            if (ringtoneAllowed && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with this activity and "material".
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230738_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent activity class names come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * The steps run in this order: the controls are inflated into the stub and the buttons wired,
     * the list is set up, the saved state is restored, the auto-play extra is read on a fresh
     * start, and then the playlist is loaded, built or left to a running manager. The volume
     * stream, banner, rotation and initial colors come last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Used by onStart and onStop to register and unregister the three receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio230738_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With View.NO_ID the inflated controls keep the id from their own layout instead of
            // taking one from the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The play and pause buttons are cached here, so updatePlayPauseButtons does not have to
        // look them up again.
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

        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The RecyclerView and its layout manager are set before any call to refreshPlaylistView,
        // which returns early without a RecyclerView.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A new instance starts with themeRes at -1, so the default title index is chosen here.
        boolean activityCreated = themeRes == -1;
        if (activityCreated) {
            themeRes = AppTitles.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        // A saved trackInfoItem means a fetch was in progress, which also counts as restoring
        // track info and forces a full reload below.
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys read here must match the ones written in onSaveInstanceState, including the
            // "LastBad7Html" spelling.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // A restored status text is put back on the title view at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();
        // The extra is read only without saved state, so a recreated activity does not play the
        // requested track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Cleared here, so only a requested track or a later change to this flag starts playback
        // automatically.
        autoPlayPending = false;

        // When the manager is already loading, the playlist arrives by broadcast and nothing is
        // built or loaded here.
        if (!Radio230738_PlaylistManager.isLoading(this)) {
            // See if this playlist is expandable or not.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio230738_track_types, R.array.Radio230738_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 60 * 60 * 24 * 1000 gives 86,400,000 ms, one day.
                long maxAge = 60 * 60 * 24 * 1000;  // 24 hours
                // Load regardless of age when track info is being shown or fetched.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                // A playlist that needs no expansion is built directly from the four resource
                // arrays, with the same name and id as the expand descriptor, and shown at once.
                Playlist.PlaylistBuilder expander = new Playlist.PlaylistBuilder(this);
                expander.name = "Radio230738/radio_playlist_790958_260045_230738";
                expander = expander.fromResources(
                        this,
                        R.array.Radio230738_track_files,
                        R.array.Radio230738_track_titles,
                        R.array.Radio230738_track_descriptions,
                        R.array.Radio230738_track_types
                );
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.id = getClass().getName();
                playlist = expander.build();

                refreshPlaylistView();
            }
        } else {
            // With saved state the expandable flags were restored above, so they are recomputed
            // only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio230738_track_types, R.array.Radio230738_track_files);
                needRefreshAction = playlistExpandable;
            }
            // A manager that is still expanding gets the refresh spinner, which is deferred until
            // the menu exists if it is not there yet.
            if (Radio230738_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // Routes the hardware volume keys to the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Loads a simple banner ad.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is stored in rotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 takes the colors from the toolbar theme until onToolbarSwatchReady supplies a swatch
        // color.
        applyToolbarTheme(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any info task, stops the blinker and drops the service reference before the base
     * class tears down.
     */
    @Override
    protected void onDestroy() {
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

    /**
     * Refresh saves the playback state first and then expands the playlist. The shuffle items set
     * the mode and still pass to the base class, and the repeat items reach the base class only
     * when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                // Go to the manager service to expand the playlist.
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            case R.id.share: {
                String songTitle;
                String fileName = "";
                AudioItem item2;

                songTitle = "";
                // The share text comes from the service's now-playing text, unless that is empty
                // or equal to the no_track string, followed by the uri for remote items.
                if (audioService != null && audioService.hasTrack()) {
                    String audioServiceSongTitle = audioService.getNowPlayingText();
                    if (audioServiceSongTitle != null && audioServiceSongTitle.length() > 0 && !audioServiceSongTitle.equals(getString(R.string.no_track))) {
                        songTitle = getString(R.string.listening_to, audioServiceSongTitle);
                    }

                    item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        fileName = item2.uri;
                        if (songTitle.length() > 0) {
                            songTitle += " ";
                        }
                        songTitle += fileName;
                    }
                } else {
                    // Without a track in the service, the text is built from the playlist's
                    // current item; an index of -1 leaves it empty.
                    if (playlist != null) {
                        if (playlist.getCurrentIndex() != -1) {
                            item2 = playlist.getCurrentItem();
                            songTitle = buildNowPlayingText(item2);
                        }
                    }
                }
                // Use a generic string if there is no song
                if (songTitle.length() == 0) {
                    // An empty text falls back to "listening to" with the app title chosen by
                    // themeRes.
                    String appLabel = AppTitles.getTitle(this, themeRes);
                    songTitle = getString(R.string.listening_to, appLabel);
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, songTitle);
                startActivity(shareIntent);
                break;
            }
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // handled stays false, so the base class also receives the shuffle items after the
                // mode is stored.
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;
            // This screen has no current-track view; the item only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio230738.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            default:
                handled = false;
                break;
        }
        // Any item not fully handled here is offered to the base class, and its answer decides the
        // return value.
        if (! handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }
        return handled;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        // An item id of -1 carries no row position and goes to the base class.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        // Group ids are set when the menu is built. Groups 1 to 3 set sounds, 4 shares, 6 shows
        // track info, 11 to 13 download, download-and-play or cancel, 14 and 15 play, 16 pauses,
        // 17 stops, 18 resets the position and 19 deletes the cached file.
        switch (item.getGroupId()) {
            case 1: {
                if (ringtoneAllowed) {
                    int requestCode = REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE;
                    // Write-settings access is checked before the storage permission. Without it
                    // the settings screen comes first, and onActivityResult resumes with
                    // setSoundWithPermission.
                    if (canWriteSettings()) {
                        setSoundWithPermission(requestCode, index);
                    } else {
                        requestWriteSettingsPermission(requestCode, index);
                    }
                }
                break;
            }

            case 2: {
                if (notificationAllowed) {
                    int requestCode = REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION;
                    if (canWriteSettings()) {
                        setSoundWithPermission(requestCode, index);
                    } else {
                        requestWriteSettingsPermission(requestCode, index);
                    }
                }
                break;
            }

            case 3: {
                if (alarmAllowed) {
                    int requestCode = REQUEST_WRITE_EXTERNAL_STORAGE_ALARM;
                    if (canWriteSettings()) {
                        setSoundWithPermission(requestCode, index);
                    } else {
                        requestWriteSettingsPermission(requestCode, index);
                    }
                }
                break;
            }

            // The share text for a row is built with buildNowPlayingText and falls back to the app
            // title; a missing playlist or item gives a toast and no share.
            case 4: {
                if (shareAllowed) {
                    Intent intent = null;
                    String shareItem;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(index);
                        if (item2 != null) {
                            shareItem = buildNowPlayingText(item2);
                            // Use a generic string if there is no song
                            if (shareItem.length() == 0) {
                                String appLabel = AppTitles.getTitle(this, themeRes);
                                shareItem = getString(R.string.listening_to, appLabel);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareItem);
                        } else {
                            Toast.makeText(Radio230738.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(Radio230738.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            case 11: {
                // If a valid track, download the track to disk and start it playing when it is ready.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Get ready to callback to a PendingIntent in the play service
                        int requestCode = RequestCodes.next();
                        // Downloads the item and makes the cache service start playback when the
                        // file is ready. Live streams and items that are not downloadable are
                        // skipped.
                        Playlist currentPlaylist = playlist;
                        String title = item2.title;

                        // The play intent carries the track index, player type 3, playlist id,
                        // manager action prefix and title. It also carries a PendingIntent that
                        // reloads "Radio230738_playlist.json", so the service can reload the
                        // playlist before playing it.
                        Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio230738_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);
                        }
                        // Each PendingIntent gets its own RequestCodes.next() value;
                        // PendingIntents for the same component that differ only in extras would
                        // otherwise be treated as one.
                        Intent loadIntent = Radio230738_PlaylistManager.createLoadIntent(this, "Radio230738_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent playlistIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playlistIntent != null) {
                            // A bound cache service is called directly. Otherwise a DOWNLOAD
                            // intent with AUTOPLAY true and the play PendingIntent starts the
                            // service.
                            if (audioCacheService != null) {
                                // We have our local reference to the service, just call directly
                                audioCacheService.startDownload(item2.uri, false, true, playlistIntent);
                            } else {
                                // No local service reference, go through an intent instead.
                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item2.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", playlistIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Radio230738.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            }

            // Same checks as the download-and-play case, but with AUTOPLAY false and no play
            // intent.
            case 12: {
                // Download the track to disk
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            // We have our local reference to the service, just call directly
                            audioCacheService.download(item2.uri);
                        } else {
                            // No local service reference, go through an intent instead.
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item2.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            }

            // Cancelling requires a bound cache service; there is no intent path.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        audioCacheService.cancelDownload(item2.uri);
                    }
                }
                break;
            }

            // Both groups play the selected row through playTrack.
            case 14:
            case 15: {
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the selected row is the current track of this playlist
            // in the service, so a menu on another row does nothing.
            case 16: {
                if (audioService != null) {
                    // Pause if the selected track is the current one of this playlist.
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            }

            case 17: {
                if (audioService != null) {
                    // Stop if the selected track is the current one of this playlist.
                    if (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                        }
                    }
                }
                break;
            }

            // The current track of this playlist is reset in the service and its cached value set
            // to 0; any other row only has its cached value reset. In either case the list is
            // redrawn so the rows show the change.
            case 18: {
                if (audioService != null && playlist != null) {
                    // If the track to be reset is the current one of this playlist, reset it in the
                    // audio service as well. Otherwise, all we need to do is reset the cache item.

                    boolean refreshIt = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();

                        // Reset the cache item if available
                        if (audioCacheService != null) {
                            audioCacheService.setValue(playlist.getUri(index), 0);
                        }
                        refreshIt = true;
                    } else if (audioCacheService != null) {
                        // Reset the cache item if available
                        audioCacheService.setValue(playlist.getUri(index), 0);
                        refreshIt = true;
                    }
                    if (refreshIt) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the row's cached file, directly through the bound cache service or through a
            // DELETE intent.
            case 19: {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (audioCacheService != null) {
                            // We have our local reference to the service, just call directly
                            audioCacheService.deleteItem(item2.uri);
                        } else {
                            // No local service reference, go through an intent instead.
                            Intent deleteIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item2.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            }

            // Both branches store the item and show the progress dialog; onPrepareDialog then
            // picks the fetch that matches the item's type.
            case 6: {
                // Show Track info screen
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(index);
                    if (item2 != null) {
                        if (item2.type.isLiveStream()) {
                            trackInfoItem = item2;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        } else {
                            trackInfoItem = item2;
                            showDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Managed dialogs. The track info view is kept in trackInfoView so onPrepareDialog can fill it
     * and onSaveInstanceState can read its scroll position.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Radio230738.this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // OK and cancel both clear showingTrackInfo, so the saved state no
                                // longer asks for the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_TRACK_INFO_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling while a task runs stops it and removes the dialog; removeDialog makes
                // the next showDialog build a fresh one.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // This runs before every show of a managed dialog, so the content is refreshed from the
        // fields each time, including after recreation.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The title falls back to track_has_no_title when it is empty.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleView;
                    titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleView != null) {
                        titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each section's heading, divider line and text are shown together when its
                    // field has text, and hidden together otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position
                            final ScrollView scrollView;
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the new text has been laid
                                // out; scrolling before layout would be clamped to the old content
                                // height.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the fetch that fills the info dialog. Live streams use StreamInfoTask2,
            // non-live asset items use AssetInfoTask on an asset file descriptor, and other items
            // use StreamInfoTask. Without an item, the dialog is removed.
            case DIALOG_TRACK_INFO_PROGRESS:
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;

                    if (item.type.isLiveStream()) {
                        // A stream whose uri matches the last recorded failure shows empty info at
                        // once, without going to the network.
                        boolean useCachedInfo = ! differsFromLastHtml(item.uri);

                        if (useCachedInfo) {
                            showTrackInfo(item, ShoutcastInfo.empty());
                        } else {
                            StreamInfoTask2.ResultListener callback = new StreamInfoTask2.ResultListener() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    if (info != null) {
                                        if (info != ShoutcastInfo.empty()) {
                                            // The empty instance is compared by reference. Any
                                            // other result clears the recorded failure before the
                                            // dialog is shown.
                                            lastBadHtml = null;
                                        }
                                    }
                                    showTrackInfo(item, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // As in Radio230738_TrackInfoResultListener: only codes -3 and -1 keep the url.
                                    if (code == -3 || code == -1) {
                                        // A failure with code -3 or -1 records the url, so the
                                        // next info request for the same stream skips the fetch.
                                        lastBadHtml = html;
                                    }
                                }
                            };

                            StreamInfoTask2 task;
                            // The item and task are stored before execute, so a cancel on the
                            // progress dialog can reach the task.
                            trackInfoItem = item;
                            task = new StreamInfoTask2(callback);
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                        }
                    } else {
                        Radio230738.this.trackInfoItem = item;

                        // Non-stream fetches report to Radio230738_TrackInfoLoadCallback, which
                        // gets this activity and the item.
                        LoadCallback callback = new Radio230738_TrackInfoLoadCallback(this, item);

                        if (item.isAsset()) {
                            AssetFileDescriptor afd;
                            String filePath;
                            AssetInfoTask task = new AssetInfoTask(callback);
                            trackInfoTask = task;
                            try {
                                filePath = item.uri;
                                // Asset paths are prefixed by the playlist's folder when it is
                                // set. For example, folder "radio" and uri "a.mp3" open
                                // "radio/a.mp3".
                                String playlistFolder = playlist != null ? playlist.folder : null;
                                if (playlistFolder != null && !"".equals(playlistFolder)) {
                                    filePath = playlistFolder + "/" + filePath;
                                }
                                afd = getAssets().openFd(filePath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException ex) {
                                ex.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                                            Toast.makeText(Radio230738.this,
                                                    R.string.error_could_not_get_selected_item,
                                                    Toast.LENGTH_LONG)
                                                    .show();
                                        }
                                    });
                                }
                            }
                        } else {
                            StreamInfoTask task;
                            trackInfoTask = task = new StreamInfoTask(callback);
                            task.execute(new String[]{item.uri});
                        }
                    }

                } else {
                    // With no item, for example after a fetch finished and cleared it, the
                    // restored progress dialog is removed instead of being left spinning.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(DIALOG_TRACK_INFO_PROGRESS);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Binds to AudioService unless a bind is already requested or made, registers the three local
     * receivers, and refreshes the controls. The receiver fields are null after onStop, so each
     * start registers each receiver once.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the AudioService, creating it if needed.
        if (! serviceBound && !bindRequested) {
            // The bind intent uses the START action with player type 3, and BIND_AUTO_CREATE
            // creates the service if it is not running.
            bindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // The audio receiver listens for state, now-playing text, position, track and error
        // broadcasts.
        if (audioServiceReceiver == null) {
            // Register a broadcast receiver for the AudioService
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        // The ringtone receiver listens for the RINGTONE_SET and ERROR actions from
        // SetRingtoneService.
        if (setRingtoneReceiver == null) {
            // Register a broadcast receiver for the SetRingtoneService
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        // The playlist receiver listens for loaded, not loaded, saved, expanded and error
        // broadcasts from the manager.
        if (playlistManagerReceiver == null) {
            // Register a broadcast receiver for the PlaylistManager
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230738.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230738.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230738.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230738.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // The service may not be connected yet; the connection callback refreshes the controls
        // again once it is.
        refreshPlayerUi();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving it.
        if (playlistExpandable) {
            if (!Radio230738_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding on either flag also releases a bind that was requested but has not connected
        // yet.
        if (serviceBound || bindRequested) {
            // Detach from our service. This does not stop it.
            unbindService(playerConnection);
            serviceBound = false;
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

        // Pending progress posts are removed from both views so the updater does not keep running
        // while the activity is stopped.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Dropping these view caches makes the next refreshPlayerUi rewrite the title and the seek
        // bar be looked up again.
        trackTitleView = null;
        seekBar = null;
        // Also clears the deferred spinner flag, so the menu shows no spinner when the activity is
        // next started.
        stopRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending info item is saved only while a fetch is in progress; onCreate treats its
        // presence as a fetch to resume.
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The keys written here are the ones read back in onCreate.
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save values needed for restoring the track info dialog
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read from the live dialog only while it is showing; otherwise
            // the value already in the field is not written.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                int position = scrollView.getScrollY();
                trackInfoScrollY = position;
                outState.putInt("TrackInfoScrollY", position);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. The last manager status decides the
        // action: EXPANDED expands again, SAVED reloads with a one-day maximum age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();

            // Expand again or reload the playlist, depending on its last status.
            PlaylistStatus status = Radio230738_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 60 * 60 * 24 * 1000;  // 24 hours
                loadPlaylist(maxAge);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // the flag.
        retainedOnConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                // An empty result array, which the platform gives when the request is interrupted,
                // is treated as a refusal. A grant retries the stored row with the sound type that
                // matches the request code.
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Try the ringtone again, this time with permission
                        setRingtone(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Try the notification sound again, this time with permission
                        setRingtone(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // Try the alarm sound again, this time with permission
                        setRingtone(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;

            // Unknown request codes go to the base class. The pending fields below are reset in
            // every case.
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        // Always reset these.
        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch(requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    // Returning from the settings screen resumes the storage step only when write
                    // access is now granted and both pending values are still set; a refusal
                    // clears them.
                    if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingPermissionType, pendingItemIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the back button being pressed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The list position and player state are saved each time the activity is paused.
        savePlaybackState();
        retainedOnConfigChange = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is either forced onto the toolbar with its icon or removed from the menu.
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for playlists that need it, and a deferred spinner request
        // is carried out now that the item exists.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Finishes through the base class's three-argument onCreateOptionsMenu with the inflater
        // and false.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    protected void onToolbarSwatchReady(int themeColor, int toolbarSwatchColor) {
        // Colors the music controls background and then the buttons and text.
        if (themeColor != -1) {
            // A theme color of -1 leaves the controls' background as it is; the buttons and text
            // are recolored in both cases.
            toolbarColor = themeColor;
            LinearLayout toolbarLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarLayout != null) {
                toolbarLayout.setBackgroundColor(toolbarColor);
            }
        }

        // Set the color of the buttons and text
        applyToolbarTheme(toolbarSwatchColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play hands the current playlist to the service and sends its current index, or 0 when
        // there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                Intent intent;

                audioService.setPlaylist(playlist);    // Force the inner playlist to be as current as possible with the outer playlist
                audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentTrack = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", currentTrack);
                intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service while it plays this playlist; otherwise they
            // only move this playlist's selection and redraw the list.
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
            } else {
                // Not playing, move the selected list item up one.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio230738.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                // Not playing, move the selected list item down one.
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio230738.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the mode getPlaylistMode resolves,
            // and shows a toast for the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                // Shuffle is off, turn it on.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                // Shuffle is on, turn it off.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a missing mode
            // counts as OFF.
            Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Reconciles the cache service's entries for this playlist's tracks with the files on disk and
     * with the service's playback state. It returns whether anything changed, so onPostExecute
     * redraws the list only then.
     */
    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object... ignored) {
            CacheItem cacheItem;
            boolean itemWasUpdated = false;

            // Nothing runs without both a playlist and a bound cache service, and the result stays
            // false.
            if (playlist != null && audioCacheService != null) {
                // Each entry's file check requires isStorageAvailable, and queued downloads start
                // only when isDownloadAllowed is true.
                boolean deviceOnline = NetworkState.isStorageAvailable();
                boolean autoCacheOnly = NetworkState.isDownloadAllowed();

                if (audioService != null) {
                    boolean playingCurrentlyActiveTrack;
                    boolean playingFromCurrentPlaylist;
                    AudioItem currentTrack;

                    playingFromCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                    // When the service plays another playlist, currentTrack is AudioItem.empty(),
                    // and the false playingFromCurrentPlaylist already rules out the active-track
                    // updates below.
                    currentTrack = playingFromCurrentPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // The loop checks isCancelled before each track, so onStop's cancel ends it
                    // between tracks.
                    int trackCount = playlist.size();
                    for (int nextTrackIndex = 0; nextTrackIndex < trackCount; nextTrackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem nextTrack = playlist.getItem(nextTrackIndex);
                        if (nextTrack != null) {
                            String fileName = nextTrack.uri;

                            playingCurrentlyActiveTrack = nextTrack.isSameAs(currentTrack);
                            // A cached flag is cleared when storage is unavailable or the file is
                            // gone. A DOWNLOADED entry becomes cached if its file exists, and is
                            // reset to NONE otherwise.
                            if (audioCacheService.isTracked(fileName)) {
                                cacheItem = audioCacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    // Clear the flag if the cached file is not available
                                    if (!(deviceOnline && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setFlag(fileName, false);
                                        itemWasUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // The track is known to have finished downloading, check that the file is really there
                                    if (deviceOnline && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setFlag(fileName, true);
                                    } else {
                                        audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    itemWasUpdated = true;
                                }

                                // Update the playing track or set it back to stopped
                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // Queued downloadable, non-live tracks start downloading when
                                // downloads are allowed. A PLAYING or STREAMING entry that is not
                                // the service's active track of this playlist is set to STOPPED.
                                if (autoCacheOnly && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    if (nextTrack.isDownloadable() && !nextTrack.type.isLiveStream()) {
                                        audioCacheService.download(nextTrack.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING
                                        || cacheItemState == CacheItem.CacheState.STREAMING)
                                        && (!playingFromCurrentPlaylist || !playingCurrentlyActiveTrack)) {
                                    audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
                                    itemWasUpdated = true;
                                }
                            }
                            // If the track is currently active, change the state in the cache service
                            if (playingFromCurrentPlaylist && playingCurrentlyActiveTrack) {
                                // The active track takes STREAMING or PLAYING from the service
                                // while it plays, or PAUSED while it is paused; a stopped service
                                // leaves its entry as it is.
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        audioCacheService.setState(fileName, CacheItem.CacheState.STREAMING);
                                    } else {
                                        audioCacheService.setState(fileName, CacheItem.CacheState.PLAYING);
                                    }
                                    itemWasUpdated = true;
                                } else if (audioService.isPaused()) {
                                    audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
                                    itemWasUpdated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run; no playback states are changed.
                    int trackCount = playlist.size();
                    for (int nextTrackIndex = 0; nextTrackIndex < trackCount; nextTrackIndex++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem nextTrack = playlist.getItem(nextTrackIndex);
                        if (nextTrack != null) {
                            String fileName = nextTrack.uri;

                            if (audioCacheService.isTracked(fileName)) {
                                cacheItem = audioCacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    if (!(deviceOnline && cachedFileExists(cacheItem.fileName))) {
                                        audioCacheService.setFlag(fileName, false);
                                        itemWasUpdated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (deviceOnline && cachedFileExists(cacheItem.fileName)) {
                                        audioCacheService.setFlag(fileName, true);
                                    } else {
                                        audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    itemWasUpdated = true;
                                }
                            }
                        }
                    }
                }
            }

            return new Boolean(itemWasUpdated);
        }

        /**
         * A cancelled task does not touch the list, even when entries were updated.
         */
        @Override
        protected void onPostExecute(Boolean needRefresh) {
            if (!isCancelled()) {
                if (needRefresh) {
                    if (recyclerView != null) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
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
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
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
     * Applies playlists delivered by the manager. LOADED and EXPANDED take the static current
     * playlist, NOT_LOADED falls back to expanding, and an ERROR_EXPANDING status stops the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790958.Radio230738.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean wasServicePlayingLastPlaylist = false;
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    // Worked out before this.playlist is replaced, so the comparison is against
                    // the old instance. A service with no playlist counts as playing it.
                    wasServicePlayingLastPlaylist = pl == null || pl.isSamePlaylist(Radio230738.this.playlist);
                }

                // The default repeat mode and the resolved shuffle mode overwrite whatever the
                // loaded playlist carried.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist serviceLoadedThisPlaylist = Radio230738_PlaylistManager.getCurrentPlaylist();
                if (serviceLoadedThisPlaylist != null) {
                    Radio230738.this.playlist = serviceLoadedThisPlaylist;
                    Radio230738.this.playlist.repeatMode = repeatMode;
                    Radio230738.this.playlist.shuffleMode = playlistMode;

                    // syncServicePlaylist keeps the service's current track selected when the
                    // service plays the same playlist.
                    syncServicePlaylist(Radio230738.this.playlist);
                    refreshPlaylistView();
                    // A freshly loaded playlist is written back to the file straight away.
                    savePlaylist();
                    // This flag can be true only when audioService was non-null above, which
                    // guards the dereference on the next line.
                    if (wasServicePlayingLastPlaylist) {
                        audioService.setPlaylist(Radio230738.this.playlist);
                        audioService.playerType = 3;
                    }
                    // Refreshes the controls, then restarts blinking if the service is paused on
                    // the new playlist.
                    refreshPlayerUi();
                    // Start blinking the time again if paused on this playlist
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app790958.Radio230738.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A playlist that could not be loaded is expanded from the resource arrays
                // instead.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app790958.Radio230738.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as LOADED, but without saving, and the refresh spinner is stopped
                // even when no playlist arrived.
                boolean wasServicePlayingLastPlaylist = false;
                if (audioService != null) {
                    Playlist pl = audioService.getPlaylist();
                    wasServicePlayingLastPlaylist = pl == null || pl.isSamePlaylist(Radio230738.this.playlist);
                }

                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode playlistMode = getPlaylistMode();

                Playlist serviceLoadedThisPlaylist = Radio230738_PlaylistManager.getCurrentPlaylist();
                if (serviceLoadedThisPlaylist != null) {
                    Radio230738.this.playlist = serviceLoadedThisPlaylist;
                    Radio230738.this.playlist.repeatMode = repeatMode;
                    Radio230738.this.playlist.shuffleMode = playlistMode;

                    syncServicePlaylist(Radio230738.this.playlist);
                    refreshPlaylistView();

                    if (wasServicePlayingLastPlaylist) {
                        audioService.setPlaylist(Radio230738.this.playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshProgress();
            } else if ("net.mivorio.dev260045.app790958.Radio230738.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status name must match a PlaylistStatus constant, since valueOf throws
                // IllegalArgumentException for any other string.
                String status = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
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

    /**
     * Updates the controls from AudioService broadcasts. Every action is ignored while the service
     * plays another playlist, so another screen's playback does not change this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            AudioService.PlaybackState playState;

            // Only handle the following if the service is playing this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                // The state name must match a PlaybackState constant, since valueOf throws
                // IllegalArgumentException for any other string.
                playState = AudioService.PlaybackState.valueOf(stateName);

                switch (playState) {
                    // Preparing shows the new now-playing text and the pause button, stops
                    // blinking, and resets the time to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Stopped resets the seek bar, shows play, stops blinking and clears the title
                    // unless it already shows the no_track text; a null statusText leaves the
                    // title as it is.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);      // Stopped is never playing
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing refreshes the controls, which restarts the progress updates, and
                    // stops any blinking.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);      // Paused is never playing
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Tell the Adapter to update all items since the state may have changed on any of them.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Each row can show its own playback state, so the whole list is redrawn after any
                // state change.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing seek position reads as 0 and is formatted as "0:00".
                int currentSeekPosition;
                if (seekBar != null) {
                    currentSeekPosition = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentSeekPosition);
                    String time = TimeFormatter.format(currentSeekPosition);
                    setTimeText(time);
                } else {
                    currentSeekPosition = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    String time = TimeFormatter.format(currentSeekPosition);
                    setTimeText(time);
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String newTitle = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                // An empty text shows the no_track string. While the service is stopped and the
                // title is something other than no_track, the title is cleared instead, matching
                // the Stopped handling above.
                if (newTitle == null || newTitle.length() == 0) {
                    newTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        playState = audioService.getState();
                        if (playState == AudioService.PlaybackState.Stopped) {
                            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                                newTitle = "";
                            }
                        }
                    }
                }
                setTrackTitle(newTitle);
            } else if ("net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String message = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }
}
