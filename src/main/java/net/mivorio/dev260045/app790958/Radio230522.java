/*
 * Shows a playlist of radio tracks and drives playback through a bound AudioService. The playlist
 * is either built directly from resource arrays in onCreate or obtained from
 * Radio230522_PlaylistManager, which loads, expands and saves a JSON file and hands the Playlist
 * over through its static current-playlist slot plus a local broadcast. onStart binds the service
 * and registers three local receivers, and onStop undoes both and asks the manager to save.
 * Playback commands go out as startService intents built from the service's action strings, and
 * state broadcasts come back to AudioServiceReceiver. Context menu actions chain permission
 * prompts, track-info dialogs and cache downloads through shared pending fields.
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
import android.content.res.AssetManager;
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
 * This activity shows UI for playing audio tracks.
 */
public class Radio230522 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance of this activity; isParentReachable passes it this activity and the
     * key "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
    /**
     * Background colour taken from the first swatch value in onToolbarSwatchReady and applied to
     * the music_controls layout; it stays 0 until a swatch value other than -1 arrives.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing so it survives
     * recreation under "StatusText". The Stopped and now-playing handlers compare it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Filled from the binder's serviceRef in onServiceConnected and set to null in onDestroy.
     * Nearly every playback path checks it for null first, so those actions do nothing before the
     * first connection.
     */
    private AudioService audioService;
    /**
     * Each of the three receiver fields is non-null exactly while registered with
     * broadcastManager: onStart creates and registers one only when it is null, and onStop
     * unregisters and nulls it, so a repeated onStart never registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * When this is null, the download and delete context actions fall back to starting
     * AudioCacheService with an intent instead of calling it directly, while cancelling a download
     * does nothing.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheTask;

    /**
     * Inflated in onCreateDialog for dialog 2 and reused afterwards: onPrepareDialog fills its
     * fields and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info dialog. It is saved only while the dialog shows, reset to
     * 0 for each newly fetched track, and reapplied by a posted scrollTo in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by setTrackInfo and saved and restored one by one, so after
     * recreation onPrepareDialog can rebuild dialog 2 without fetching the track again.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 shows. It is saved as
     * "GettingTrackInfo"; a restored non-null value makes onCreate pass a max age of 0 to
     * loadPlaylist, and onPrepareDialog for dialog 3 starts the lookup for it.
     */
    AudioItem pendingTrackItem;
    /**
     * Running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it, so a cancel after the result arrived finds no task to stop.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI whose stream lookup last reported error code -3 or -1; isNewHtml compares against it so
     * the same stream goes straight to empty info instead of another lookup. Declared volatile so
     * a write made on another thread is visible to the reading thread; saved as "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays mark the playlist as expandable; only then does the activity
     * go through the playlist manager in onCreate, onRestart and onStop instead of building the
     * list itself.
     */
    private boolean playlistExpandable;
    /**
     * Request to start the first track once both the playlist and the service are available;
     * whichever of onServiceConnected or refreshAdapter runs with both present consumes it and
     * sets it false.
     */
    private boolean pendingAutoPlay;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu entry kept so its action view can be swapped for a progress spinner; null
     * whenever the menu was built without the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before refreshItem existed. onCreateOptionsMenu starts the
     * spinner once the item is found, and the flag is saved as "StartProgressWhenActionReady" so a
     * rotation during expansion keeps the spinner.
     */
    private boolean refreshSpinning;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh entry; onCreate sets it from
     * playlistExpandable.
     */
    private boolean needRefreshAction;

    /**
     * True from showTrackInfo until OK or cancel on dialog 2. It is saved across recreation, where
     * a true value makes onCreate pass max age 0 and lets onPrepareDialog refill the dialog.
     */
    boolean showingTrackInfo;

    /**
     * Playlist shown in the list. It may be replaced by the service's instance in
     * onServiceConnected or by the manager's in PlaylistManagerReceiver; when this field and the
     * service share one instance, index and state changes made by the service are visible here.
     */
    private Playlist playlist;
    private CacheHelper cacheHelper;

    /**
     * Looked up lazily and reset to null in onStop; when the layout has no seek bar, progress
     * updates fall back to the time text view alone.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 means unset; onCreate replaces it with AppTitles.getDefaultIndex, and it is later passed
     * to AppTitles.getTitle to build the fallback share text.
     */
    int accentColor = -1;
    /**
     * -1 in either field means no sound request is pending. The type (1 ringtone, 2 notification,
     * 3 alarm) also serves as the permission request code, so onRequestPermissionsResult can tell
     * which sound the user was setting.
     */
    private int pendingSoundType = -1;
    private int pendingTrackPosition = -1;
    /**
     * Read again from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single toast reused by showToast and created on its first use.
     */
    private Toast toast = null;
    /**
     * Colour applied to the playback controls; this default holds until applyToolbarColor takes
     * one from the toolbar theme or from a swatch.
     */
    private int textColor = 0xdfffffff;
    /**
     * Tinted variant of textColor from the toolbar theme, recomputed whenever applyToolbarColor
     * changes textColor.
     */
    private int adjustedTextColor = textColor;

    /**
     * serviceBound becomes true only in onServiceConnected, while serviceStartRequested marks that
     * bindService was called. onStop unbinds when either is set, so a binding still waiting for
     * its connection is also released, and onStart binds only when both are false.
     */
    private boolean serviceBound = false;
    private boolean serviceStartRequested = false;

    /**
     * These flags gate both the entries added in onItemContextMenu and the matching branches of
     * onContextItemSelected, so a selection for a disabled group is ignored.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = true;
    private boolean showShareAction = true;
    /**
     * Blink phase: the next blinker tick shows the time when this is true and hides it when false,
     * then flips it.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so work posted here
     * from lookup callbacks touches dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, read only on first creation;
     * -1 means none. It is cleared after one attempt by onServiceConnected or refreshAdapter,
     * whichever runs with both a playlist and a service.
     */
    private int autoPlayTrackIndex = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Stores the service from the binder's serviceRef, refreshes the controls, then reconciles
        // playlists: a non-empty service playlist that matches ours replaces our instance so both
        // sides share one object, an empty or missing one is given ours, and a different non-empty
        // one is left alone. Finally it consumes autoPlayTrackIndex, or else pendingAutoPlay.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            showsTimeText();
            refreshPlaybackUi();
            // Starts the time text blinking when the service is paused on this playlist, the same
            // treatment the Paused branch of AudioServiceReceiver gives.
            if ((audioService != null) && isPlayingThisPlaylist() &&
                    (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startBlinking();
            }
            if ((playlist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Use the playlist instance held by the service
                        playlist = servicePlaylist;
                        // 3 is the same player type value this activity puts in every PLAYER_TYPE
                        // extra.
                        audioService.playerType = 3;
                        // usesCache() always returns false, so auto-resume is turned off here.
                        audioService.setAutoResume(usesCache());
                        usesCache();
                        // The adapter is pointed at the service's instance too, so the list reads
                        // the same object the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no playlist or an empty one: it is given ours so later play,
                    // next and previous commands act on it.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(usesCache());
                }
                usesCache();
                // An explicit track index from the launching intent wins over the generic
                // auto-play request. As in refreshAdapter it plays only when the service is
                // stopped, or paused on another playlist. Both are cleared so the track starts
                // only once per connection.
                if (autoPlayTrackIndex >= 0) {
                    if (audioService.isStopped() ||
                            (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
                        playTrack(autoPlayTrackIndex);
                    }
                    autoPlayTrackIndex = -1;
                    pendingAutoPlay = false;
                    return;
                }
                // Starts index 0 without the stopped-or-paused check that refreshAdapter applies
                // before auto-play.
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        // Clears only the bound flag; audioService keeps its last reference until onDestroy, and
        // playTrack uses the false flag to bind again.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Each time the connection is made, points the cache service at "audio_cache.dat" and
        // merges the entries from "Radio230522_cache.dat" into it.
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            cacheService.changeCacheFile("audio_cache.dat");
            cacheService.mergeCacheFile("Radio230522_cache.dat");
            usesCache();
        }

        // Drops the cache helper together with the bound flag; cacheService itself keeps its last
        // reference.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheHelper = null;
            usesCache();
        }
    };

    // Toggles the visibility of the current time text while blinking
    private Blinker blinkHelper = new Blinker(new Runnable() {
        // Example: with timeBlinkVisible false the first tick hides the time and sets the flag,
        // and the next tick shows it again. stopBlinking forces the view visible but leaves the
        // flag as it is, so a restarted blink may begin with either phase.
        @Override
        public void run() {
            if (timeCurrentView != null) {
                if (timeBlinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Reads the service position once, shows it, and posts itself again one second later only
        // while the service is playing, so a pause or stop ends the chain. It posts on the seek
        // bar when one exists and on the time view otherwise; refreshPlaybackUi and onStop remove
        // it from both views so only one chain runs.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, and the time text shows "0:00".
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTime(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                showsTimeText();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTime(position));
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
     * Builds the share text for a track. With a title, artist, album and year follow in
     * parentheses in that order, skipping empty ones. For example, title "Song", artist "Band", no
     * album and year "1999" give "Song (Band, 1999)". URL items get the URI appended after a
     * space. Without a title, the URI alone is used, and a null item leaves the description empty.
     * A non-empty description is wrapped in the listening_to string; an empty one gives "".
     */
    private String describeTrack(AudioItem item) {
        String description = "";
        if (item != null) {
            if ((item.title != null) && (item.title.length() > 0)) {
                description = item.title;
                boolean hasArtist = ((item.artist != null) && (item.artist.length() > 0));
                boolean hasAlbum = ((item.album != null) && (item.album.length() > 0));
                boolean hasYear = ((item.year != null) && (item.year.length() > 0));
                // Parentheses are added only when at least one of artist, album or year is
                // non-empty, and each later part gets a ", " prefix only when an earlier part
                // precedes it.
                if (hasArtist || hasAlbum || hasYear) {
                    description = description + " (";
                    if (hasArtist) {
                        description = description + item.artist;
                        if (hasAlbum) {
                            description = description + ", " + item.album;
                        }
                        if (hasYear) {
                            description = description + ", " + item.year;
                        }
                    } else if (hasAlbum) {
                        description = description + item.album;
                        if (hasYear) {
                            description = description + ", " + item.year;
                        }
                    } else if (hasYear) {
                        description = description + item.year;
                    }
                    description = description + ")";
                }
                if (item.isRemote()) {
                    if (description.length() > 0) {
                        description += " ";
                    }
                    description = description + item.uri;
                }
            } else if ((item.uri != null) && (item.uri.length() > 0)) {
                description = item.uri;
            }
        }
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Keeps the request in the pending fields, then makes sure storage write permission is held.
     * Without it, a rationale dialog or a direct request is used with the sound type as request
     * code, and onRequestPermissionsResult finishes the job. With it, types 1, 2 and 3 map to
     * ringtone, notification and alarm and go to setAsSound, any other type does nothing, and the
     * pending fields are cleared.
     */
    private void setSoundWithPermission(int type, int track) {
        // Check write permission before updating system sounds
        pendingSoundType = type;
        pendingTrackPosition = track;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Rationale path: OK forwards the request with pendingSoundType as request code,
                // while Cancel, any other button or dismissing the dialog clears the pending
                // request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio230522.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingSoundType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingTrackPosition = -1;
                                        break;
                                    default:
                                        pendingSoundType = -1;
                                        pendingTrackPosition = -1;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingSoundType = -1;
                                pendingTrackPosition = -1;
                            }
                        });
            } else {
                // No rationale needed, so the permission is requested directly, again with the
                // type as request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // Already have permission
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
            pendingSoundType = -1;
            pendingTrackPosition = -1;
        }
    }

    /**
     * Ask the user to allow writing system settings before setting a system sound.
     *
     * @param type  kind of system sound to set
     * @param track position of the track in the playlist
     */
    private void requestWriteSettings(int type, int track) {
        // The pending request survives the trip to the system settings screen; onActivityResult
        // with code 50 picks it up and continues with setSoundWithPermission, or clears it if
        // permission is still missing.
        pendingSoundType = type;
        pendingTrackPosition = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system screen for this package's write-settings
                                // permission; the package name is written out in the URI rather
                                // than read from the context.
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingTrackPosition = -1;
                                break;
                            default:
                                pendingSoundType = -1;
                                pendingTrackPosition = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingSoundType = -1;
                        pendingTrackPosition = -1;
                    }
                });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog without a button goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Show a short message, reusing one toast for all messages.
     *
     * @param message text to show
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
            // The toast is created once with empty text and afterwards only given new text, so a
            // new message replaces the text of the same toast instead of creating another one.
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
     * Fill in the track info fields and show the track info dialog.
     *
     * @param item track to show info for
     * @param info stream metadata, if any
     */
    private void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Clearing the task and pending item first means the progress dialog's cancel listener
        // finds no task, and onSaveInstanceState stops saving the item.
        trackInfoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The work is posted because this runs from lookup callbacks as well as from the main
            // thread, and the dialog calls must run on the handler's thread.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 dismisses the progress dialog; dialog 2 then goes through
                    // onPrepareDialog, which reads the fields filled just before.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;
        // ShoutcastInfo.empty() is compared by reference as a marker; passing it or null gives
        // only the item title and an empty stream section, which onPrepareDialog hides.
        if ((info != null) && (info != ShoutcastInfo.empty())) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio One" and song title "Tune" give "Radio One", two line
            // separators, then "Tune"; with an empty song title only the item title is used.
            if (info.getSongTitle().length() > 0) {
                trackInfoTitle = item.title + separator + separator + info.getSongTitle();
            } else {
                trackInfoTitle = item.title;
            }
            // Builds five lines: online or offline status, current and unique listeners, peak,
            // maximum, and bitrate, each from its own format string.
            shoutcast = getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                    + getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)) + separator
                    + getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)) + separator
                    + getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)) + separator
                    + getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate));
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blank here, so those three sections are hidden
        // whenever the dialog shows data set by this method.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null value that differs from lastBadHtml. Callers pass a track URI, so a
     * stream whose lookup failed with code -3 or -1 is skipped next time, and a null URI counts as
     * not new.
     */
    private boolean isNewHtml(String html) {
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Needs a bound cache service and a non-empty name; the service turns the name into a path,
     * which is then checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0) &&
                new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * Delegates to TimeFormatter, so the progress updater, the receiver and refreshPlaybackUi all
     * format positions the same way.
     */
    private static String formatTime(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Bring the service playlist in line with a newly loaded playlist.
     *
     * @param newPlaylist playlist that was loaded
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Callers store the new list in playlist before calling, so playlist and newPlaylist are
        // the same object here. With no service playlist the new one is simply installed.
        // Otherwise, when the service's list isEqualTo the new one, only the playback state is
        // copied; when it is a different playlist the method returns and the service keeps its
        // own; when isEqualTo fails but isSamePlaylist holds, the current track index is carried
        // across.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.prepare();
                if (!oldPlaylist.isEqualTo((Object) playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The old index is kept if it still points at the service's current item;
                    // otherwise that item is looked up in the new list, first as an item and then
                    // by its URI. Example: the old current index is -1 and the service's item sits
                    // at index 6 of the new list, so 6 is set because it is a valid index.
                    int currentAudioIndex = oldPlaylist.getCurrentIndex();
                    if ((currentAudioIndex == -1) || !AudioItem.areSame(oldPlaylist.getItem(currentAudioIndex),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentAudioIndex = newPlaylist.indexOf(currentItem);
                            if (currentAudioIndex == -1) {
                                currentAudioIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentAudioIndex = -1;
                        }
                    }
                    // Update track index
                    if (newPlaylist.isValidIndex(currentAudioIndex)) {
                        newPlaylist.setCurrentIndex(currentAudioIndex);
                    }
                }
                // The service's state is copied into the new list in both the equal and the
                // index-carrying cases.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Fixed switches for this build: no seek bar handling, time text and now-playing text shown,
     * and no cache use, which turns auto-resume off wherever usesCache() is passed.
     */
    private static boolean usesSeekBar() {
        return false;
    }

    private static boolean showsTimeText() {
        return true;
    }

    private static boolean showsNowPlayingText() {
        return true;
    }

    private static boolean usesCache() {
        return false;
    }

    /**
     * Every playlist adopted from the playlist manager gets this repeat mode, whatever mode was
     * chosen before.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Forces the time text visible so stopping during the hidden phase does not leave it hidden.
     */
    private void stopBlinking() {
        if ((blinkHelper != null) && (timeCurrentView != null)) {
            blinkHelper.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null) {
            blinkHelper.start();
        }
    }

    /**
     * Zeroes the seek bar when the layout has one and always sets the time text to "0:00".
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Apply the text color of the toolbar theme to the playback controls.
     *
     * @param color color to use, or -1 to take it from the toolbar theme
     */
    private void applyToolbarColor(int color) {
        // With -1 the colour comes from the toolbar theme's text colour and stays unchanged if the
        // theme attribute is missing; any other value is used directly. The play, pause, stop,
        // title and time views all get textColor.
        if (color == -1) {
            int themeId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                textColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            textColor = color;
        }
        adjustedTextColor = textColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            adjustedTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), textColor);
        }
        ImageView playView = findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(textColor);
        }
        TextView timeView = findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(textColor);
        }
        ImageView stopView = findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Start the service that sets a track as a system sound.
     *
     * @param position  position of the track in the playlist
     * @param soundType RingtoneManager type of the sound to set
     */
    private void setAsSound(int position, int soundType) {
        // Checks run in order: mounted external storage, a loaded playlist, a valid item, not a
        // live stream, and for ringtones a phone-capable device; the first failure shows a long
        // toast. When all pass, SetRingtoneService receives the item, the playlist folder and the
        // RingtoneManager type, and reports back through broadcasts that SetRingtoneReceiver
        // listens for.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
                    } else if (!isPhoneCapable() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE",
                                soundType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other type throws
     * IllegalArgumentException, and callers pass only the three types handled here.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Looks the view up on first use and after the field was cleared; does nothing when the layout
     * has no time view.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * Stores the text before looking up the view, so statusText is saved even when the title view
     * is missing. playTrack and onStop clear trackTitleView, and refreshPlaybackUi sets the title
     * only while it is null.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Ask the audio service to play a track of this playlist.
     *
     * @param position position of the track in the playlist
     */
    private void playTrack(int position) {
        // Sets the current index locally, takes the item from the adapter, and stops there when
        // there is no adapter item or no service. Otherwise it installs this playlist in the
        // service, turns auto-resume off and sends the play action with TRACK_INDEX.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // Before refreshAdapter has run the list has no adapter, so nothing is played.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;
        if ((item != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", position);
            startService(serviceIntent);
            // Clearing the cached view makes the next refreshPlaybackUi read the now-playing text
            // from the service again.
            trackTitleView = null;
            // After a lost connection the service reference is still set, so the play intent is
            // sent and the activity binds again; onServiceConnected then refreshes the controls,
            // and serviceStartRequested makes onStop release this binding.
            if (!serviceBound) {
                serviceStartRequested = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of possible parent activities come from the activity_000_classes string
        // array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return Radio230522.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Continue setting a system sound once the user has returned from the write settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettings. If permission is
        // now held and a request is still pending, setSoundWithPermission continues with the
        // storage step; otherwise the pending request is dropped. Every code is also passed to the
        // superclass.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingSoundType != -1) && (pendingTrackPosition != -1)) {
                    setSoundWithPermission(pendingSoundType, pendingTrackPosition);
                }
            } else {
                pendingSoundType = -1;
                pendingTrackPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Intercept back behavior for back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Called by the system when the activity is first starting up.  This method does primary
     * initialization of the activity
     *
     * @param savedInstanceState state retained from a previous run, if any
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the controls stub is inflated before the buttons are looked up, and
        // the recycler view and layout manager exist before refreshAdapter can run. Saved state is
        // read before the playlist is requested, because showingTrackInfo and a pending item
        // change the max age passed to loadPlaylist.
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio230522_activity_title);

        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            // The radio controls layout replaces the stub; an inflated id of -1 (View.NO_ID) lets
            // the inflated root keep the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if still null and is skipped when the layout does not
        // contain it.
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the recycler view
        recyclerView = findViewById(R.id.recycler);
        // Fixed size tells the recycler view that adapter changes do not alter its own size, so it
        // can skip relayout of itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = AppTitles.getDefaultIndex(this);
        }

        boolean restoredFromInstance = false;
        // Restores what onSaveInstanceState wrote, key for key; the "LastBad7Html" key has to be
        // spelled identically in both places.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                restoredFromInstance = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // A restored title is pushed into the view at once rather than waiting for the next
            // broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // The intent is read only on first creation, so recreating the activity after rotation
        // does not auto-play the same track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is not already loading, an expandable list is loaded from the saved
        // JSON file and arrives later through PlaylistManagerReceiver, while a plain list is built
        // here from four resource arrays and shown at once.
        if (!Radio230522_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio230522_track_types,
                    R.array.Radio230522_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours: a fresh start accepts a saved list up to a day old,
                // while a restore with the dialog showing or a pending item passes 0.
                long maxAgeMillis = (!showingTrackInfo && !restoredFromInstance) ? 86400000L : 0L;
                loadPlaylist(maxAgeMillis);
            } else {
                // The builder gets the same name, source, repeat mode and id as in expandPlaylist,
                // and its shuffle mode comes from preferences.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio230522/radio_playlist_790958_260045_230522";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
                        R.array.Radio230522_track_files,
                        R.array.Radio230522_track_titles,
                        R.array.Radio230522_track_descriptions,
                        R.array.Radio230522_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            // A load is already running: only a fresh start recomputes the expandable flag, a
            // restore keeps the saved one, and the spinner starts if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio230522_track_types,
                        R.array.Radio230522_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio230522_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Load ads
        LinearLayout contentAdLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
        // Only the current display rotation is stored.
        WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowMgr.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 makes applyToolbarColor take the colour from the toolbar theme until
        // onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 holds the track info and dialog 3 the indeterminate progress shown while it is
        // fetched; both are only built here, and onPrepareDialog, which runs on every showDialog,
        // fills dialog 2 or starts the lookup for dialog 3.
        Dialog dialog;
        ProgressDialog progressDialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // OK and cancel both clear showingTrackInfo, so a later recreation
                            // does not reopen the dialog.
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
                return dialog;
            case 3:
                progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the lookup and forgets the item; once the
                // result has arrived no task is left and the listener does nothing.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Create the application options menu.  This method is overridden so we can hook into the
     * refresh action to show it updating.
     * @param menu System menu that we insert our items to
     * @return  true if the menu was created successfully, false otherwise
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share entry is pinned to the action bar when showShareAction is set and removed
        // otherwise. The refresh entry stays only when needRefreshAction is set, and a spinner
        // requested before the menu existed starts now.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (showShareAction) {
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

        if (needRefreshAction) {
            // Hang on to the refresh action to allow us to show it refreshing
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Reload ads into the content ad layout.
     */
    @Override
    public void onDelayedAdLoad() {
        // The ad container is looked up again on each delayed load, since no reference to it is
        // kept.
        super.onDelayedAdLoad();
        // Re-find ads
        LinearLayout contentAdLayout = this.findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, contentAdLayout);
    }

    /**
     * Called when the activity is finishing.
     */
    @Override
    protected void onDestroy() {
        // Cancels any info lookup, forgets the pending item and stops the blinker before dropping
        // the service reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        if (blinkHelper != null) {
            blinkHelper.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handle a selected options menu item.
     * @param item Menu item that was selected
     * @return true if the selected item has been handled, false otherwise
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Items handled here return true. Shuffle items, repeat items without a playlist and
        // unknown ids fall through to the superclass, so the shuffle items are processed both here
        // and there.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.share:
                // Share what is playing
                String track = "";
                // Share text priority: the service's now-playing text unless it equals no_track,
                // plus the URI for a remote current item; otherwise this playlist's current item
                // through describeTrack; and if that is still empty, the app title. Example:
                // now-playing "Tune" on a remote item gives the listening_to text for "Tune", a
                // space, then the item URI.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track))) {
                        track = getString(R.string.listening_to, title);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if ((trackItem != null) && trackItem.isRemote()) {
                        if (track.length() > 0) {
                            track += " ";
                        }
                        track = track + trackItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem trackItem = playlist.getCurrentItem();
                    track = describeTrack(trackItem);
                }
                if (track.length() == 0) {
                    String title = AppTitles.getTitle(this, accentColor);
                    track = getString(R.string.listening_to, title);
                }
                // Share track
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, track);
                startActivity(intent);
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.shuffle_mode_off:
                setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE, null);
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

            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            // The scroll position is saved first so refreshAdapter can restore it when the
            // expanded list arrives; expandPlaylist then also starts the spinner.
            case R.id.refresh:
                // Save list position
                saveListPosition();
                // Start service to expand the playlist
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;
            default:
                handled = false;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Called when the activity is going into the background.
     */
    @Override
    protected void onPause() {
        // The list position is saved on every pause, and refreshAdapter restores it the next time
        // the list is set.
        super.onPause();

        // Save list position
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * User has left this activity's task either by action or inaction.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Prepare a dialog before displaying it.  It is important to use this method to prepare
     * dialogs that are desired to persist across orientation changes.
     * @param id ID of the dialog to prepare
     * @param dialog dialog that was created earlier and is now being prepared
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Dialog 2 is filled from the saved info strings, and dialog 3 starts the lookup for
        // pendingTrackItem. Every section of dialog 2 follows one rule: heading, divider line and
        // text are shown with the text when the string is non-empty, and all three are set to GONE
        // otherwise.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title;
                        // A missing or empty title shows the track_has_no_title string instead of
                        // an empty line.
                        if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0)) {
                            title = getString(R.string.track_has_no_title);
                        } else {
                            title = trackInfoTitle;
                        }
                        titleText.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the saved scroll is applied after the new text has
                                // been laid out.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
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
                }
                return;
            case 3:
                final AudioItem pendingItem = pendingTrackItem;
                if (pendingItem != null) {
                    // Live streams are queried for stream metadata unless their URI failed before,
                    // in which case the info is shown at once with empty metadata.
                    if (pendingItem.type.isLiveStream()) {
                        if (!isNewHtml(pendingItem.uri)) {
                            showTrackInfo(pendingItem, ShoutcastInfo.empty());
                        } else {
                            pendingTrackItem = pendingItem;
                            StreamInfoTask2.ResultListener listener = new StreamInfoTask2.ResultListener() {
                                @Override
                                public void onResult(ShoutcastInfo info) {
                                    showTrackInfo(pendingItem, info);
                                }

                                @Override
                                public void onError(String html, int code) {
                                    // Only codes -3 and -1 mark the URI as bad; other errors leave
                                    // it eligible for another lookup.
                                    if ((code == -3) || (code == -1)) {
                                        lastBadHtml = html;
                                    }
                                }
                            };
                            StreamInfoTask2 shoutcastTask = new StreamInfoTask2(listener);
                            trackInfoTask = shoutcastTask;
                            shoutcastTask.execute(new String[]{pendingItem.uri});
                        }
                    } else {
                        pendingTrackItem = pendingItem;
                        // For non-live items the loaded TrackInfo is not read: the dialog shows
                        // the item's own fields with empty stream metadata. Assets go through
                        // AssetInfoTask with a file descriptor, and other items through
                        // StreamInfoTask with the URI.
                        LoadCallback listener = new LoadCallback() {
                            @Override
                            public void onLoaded(TrackInfo info) {
                                showTrackInfo(pendingItem, ShoutcastInfo.empty());
                            }
                        };
                        if (pendingItem.isAsset()) {
                            // Get asset path
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                // Example: folder "radio" and URI "a.mp3" open the asset
                                // "radio/a.mp3"; a null or empty folder opens the URI as given.
                                String filename = pendingItem.uri;
                                String audioFolder = (playlist != null) ? playlist.folder : null;
                                String assetPath;
                                if ((audioFolder != null) && !"".equals(audioFolder)) {
                                    assetPath = audioFolder + "/" + filename;
                                } else {
                                    assetPath = filename;
                                }
                                AssetManager assets = getAssets();
                                AssetFileDescriptor descriptor = assets.openFd(assetPath);
                                assetTask.execute(new AssetFileDescriptor[]{descriptor});
                            } catch (IOException exc) {
                                exc.printStackTrace();
                                trackInfoTask = null;
                                pendingTrackItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showTrackInfo(pendingItem, null);
                                        }
                                    });
                                }
                            }
                        } else {
                            // Get web stream metadata
                            StreamInfoTask streamTask = new StreamInfoTask(listener);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{pendingItem.uri});
                        }
                    }
                } else {
                    // No item to fetch, for example after a restore without a saved one; the
                    // progress dialog is removed by a posted call rather than during preparation.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                return;
        }
    }

    /**
     * Prepare the application options menu to update items that might show a different state for
     * different situations.
     * @param menu System menu that we add to for our activity
     * @return true
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Called with the result of a permission request (Android API 23+)
     * @param requestCode The request code passed in ActivityCompat
     *                    requestPermissions(android.app.Activity, String[], int)
     * @param permissions The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions
     *                     which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Codes 1, 2 and 3 come from setSoundWithPermission. A grant continues with setAsSound for
        // the pending position, while a denial or an empty result array does nothing. In every
        // case, including codes passed to the superclass, the pending request is cleared
        // afterwards.
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) &&
                        (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingSoundType = -1;
        pendingTrackPosition = -1;
    }

    /**
     * Reload or expand the playlist, depending on its status, after this activity has been
     * stopped.
     */
    @Override
    protected void onRestart() {
        // Only expandable lists are refreshed, after resetting the ad state. The manager's saved
        // status decides: EXPANDED expands the list again, SAVED loads it if it is at most a day
        // old, and any other status leaves the current list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio230522_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Load the saved playlist if it is no older than a day
                long maxAgeMillis = 86400000L;
                loadPlaylist(maxAgeMillis);
            }
        }
    }

    /**
     * Restore the user interface state from a previous use of this activity.
     *
     * @param savedInstanceState state retained during a prior use of this activity
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the activity will start interacting with the user.
     */
    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Called to find out whether we want to retain instance data of our children when a screen
     * rotation occurs.  The data will then be retrieved using getLastCustomNonConfigurationInstance.
     * @return instance state to save, if any
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the
     * state can be restored in onCreate or onRestoreInstanceState.
     * @param savedInstanceState Bundle in which to save the instance state
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Keys mirror those read in onCreate. The scroll position is taken from the live dialog
        // only while it shows; otherwise no scroll value is written and onCreate falls back to 0.
        super.onSaveInstanceState(savedInstanceState);
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    /**
     * Called when the activity is becoming visible to the user.
     */
    @Override
    protected void onStart() {
        super.onStart();

        // The service is bound once per start: serviceStartRequested blocks a second bindService
        // until onStop clears it. BIND_AUTO_CREATE creates the service if needed, and the binding
        // intent carries the START action with player type 3.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStartRequested) {
            serviceStartRequested = true;
            Intent serviceIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.START",
                    null, this, AudioService.class);
            serviceIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            // All receivers go through LocalBroadcastManager, so they only see broadcasts sent
            // within this app's process.
            String[] actions = new String[]{
                    "net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED",
                    "net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED",
                    "net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED",
                    "net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED",
                    // Note: Error is displayed like NowPlayingTextChanged
                    "net.mivorio.dev260045.app790958.broadcast.ERROR"
            };
            IntentFilter intentFilter = new IntentFilter(actions[0]);
            for (int i = 1; i < actions.length; ++i) {
                intentFilter.addAction(actions[i]);
            }
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Refreshes the controls from a service that may still be set from an earlier binding; a
        // fresh binding refreshes them again in onServiceConnected.
        refreshPlaybackUi();
    }

    /**
     * Called when the system is about to completely hide this activity from the user.
     */
    @Override
    protected void onStop() {
        // An expandable list is handed to the manager for saving unless a save is already running.
        super.onStop();

        // Save playlist state
        if (playlistExpandable && !Radio230522_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The binding is released only when one was made, because unbindService throws
        // IllegalArgumentException for a connection that is not bound.
        if (serviceBound || serviceStartRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStartRequested = false;
        }
        // Stop listening for intents from the services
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
        // The progress chain is removed from both views because it may be posted on either; the
        // cached views are then dropped so the next start looks them up again and
        // refreshPlaybackUi reads the title anew.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        trackTitleView = null;
        seekBar = null;
        stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int colorA, int colorB) {
        // colorA, unless -1, becomes the controls background; colorB goes to applyToolbarColor,
        // where -1 means the theme colour.
        if (colorA != -1) {
            toolbarColor = colorA;
            LinearLayout musicControls = findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(colorB);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Listen for user clicking a play or pause button that we supply.
     *
     * @param view view in the display that was clicked
     */
    @Override
    public void onClick(View view) {
        // Play installs this playlist in the service and sends the play action for the current
        // index, or 0 when there is no playlist. Previous and next go to the service when it is on
        // this playlist, and otherwise only move the local index and redraw the list.
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent serviceIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
                    serviceIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                    startService(serviceIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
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
                if (isPlayingThisPlaylist()) {
                    Intent serviceIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());
                    startService(serviceIntent);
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
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any stored mode other than
                // SEQUENTIAL switches to SEQUENTIAL.
                if (getPlaylistOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setPlaylistOrder(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaylistOrder(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // mode counts as OFF, so the first tap then selects ONE_TRACK.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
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
    }

    /**
     * Called when one of our context menu items has been pressed.
     *
     * @param item item that was selected
     * @return true if the context menu item was properly handled, false otherwise
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Menu items carry the playlist position as item id and the action as group id; id -1 goes
        // to the superclass. Groups 1 to 3 check write-settings permission first and storage next,
        // group 4 shares, group 6 opens the info progress dialog, and groups 11 to 19 drive
        // downloads, playback and cache state. Handled groups return true even when a guard
        // skipped the action.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        Intent intent;
        switch (group) {
            case 1:
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }
                break;
            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }
                break;
            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }
                break;
            case 4:
                if (canShare) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String track = describeTrack(selectedItem);
                            if (track.length() == 0) {
                                String title = AppTitles.getTitle(this, accentColor);
                                track = getString(R.string.listening_to, title);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, track);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 6:
                // Show track info
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        selectedItem.type.isLiveStream();
                        // onPrepareDialog for dialog 3 fetches info for this pending item.
                        pendingTrackItem = selectedItem;
                        showDialog(3);
                    }
                }
                break;
            case 11:
                // Download and play when done
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Download-then-play: a play intent for this track, with player type,
                        // playlist id, manager prefix and title, also carries a PendingIntent that
                        // asks the manager to load the saved JSON list; the play intent itself is
                        // wrapped in a PendingIntent and given to the cache service as its
                        // autoplay intent. Each PendingIntent gets its own request code from
                        // RequestCodes.next().
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item1.title;
                        Intent playbackIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY",
                                null, this, AudioService.class);
                        playbackIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", position);
                        playbackIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playbackIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        // Provide the data needed to reload the playlist when play is called
                        playbackIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio230522_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            playbackIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio230522_PlaylistManager.createLoadIntent(this,
                                "Radio230522_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(
                                this, RequestCodes.next(), loadIntent, 0);
                        playbackIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT",
                                loadPendingIntent);
                        PendingIntent cachePendingIntent = PendingIntent.getService(this,
                                requestCode, playbackIntent, 0);
                        // A null PendingIntent aborts with a toast, and the item still counts as
                        // handled.
                        if (cachePendingIntent == null) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // With a bound cache service the download starts directly; otherwise the
                        // same request goes out as a DOWNLOAD intent with AUTOPLAY set.
                        if (cacheService != null) {
                            cacheService.startDownload(item1.uri, false,
                                    true, cachePendingIntent);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                            cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT",
                                    cachePendingIntent);
                            startService(cacheIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                // Download without playing
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if ((item1 != null) && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        // Same download path without autoplay; live streams and items that are not
                        // downloadable are ignored.
                        if (cacheService != null) {
                            cacheService.download(item1.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item1.uri);
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case 13:
                // Cancelling needs a bound cache service; without one nothing happens.
                if ((playlist != null) && (cacheService != null)) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        cacheService.cancelDownload(item1.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen
                // position is its current track, so the same entries on another row do nothing.
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17:
                if ((audioService != null) && (playlist != null) &&
                        playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 18:
                if ((audioService != null) && (playlist != null)) {
                    boolean updatePlaylist = false;
                    // Resetting the current track rewinds the service and zeroes the stored cache
                    // value; for other tracks only the stored value is zeroed, which needs the
                    // cache service. Example: position 2 while the service plays position 5 only
                    // zeroes the value for the URI at 2.
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (cacheService != null) {
                            cacheService.setValue(playlist.getUri(position), 0);
                        }
                        updatePlaylist = true;
                    } else if (cacheService != null) {
                        cacheService.setValue(playlist.getUri(position), 0);
                        updatePlaylist = true;
                    }
                    if (updatePlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Delete the cached file
                if (playlist != null) {
                    // Deletion goes to the cache service directly when it is bound and otherwise
                    // as a DELETE intent.
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (cacheService != null) {
                            cacheService.deleteItem(item1.uri);
                        } else {
                            intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item1.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Play the track that was clicked in the list.
     *
     * @param position index of item in the list that was clicked
     */
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Create a context menu to show for an item.
     *
     * @param menu populate this menu with the menu items to display
     * @param id   position in the list where the context menu will be created
     */
    @Override
    public void onItemContextMenu(ContextMenu menu, int id) {
        // Each entry is added with the list position as item id and an action group id that
        // onContextItemSelected switches on. The info entry appears only when the item exists, and
        // the ringtone entry also needs a phone-capable device.
        if ((playlist != null) && playlist.isValidIndex(id)) {
            AudioItem selectedItem = playlist.getItem(id);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                menu.add(6, id, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && isPhoneCapable()) {
                menu.add(1, id, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, id, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, id, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, id, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230522_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private static String getEventName() {
        // Always yields "radio_event": "Radio" lowercased plus "_event".
        String activityType = "Radio";
        activityType = activityType.toLowerCase();
        String eventName = activityType + "_event";
        return eventName;
    }

    /**
     * Start a service that will expand and save the playlist.
     */
    private void expandPlaylist() {
        // A playlist built only from name, source, modes and id is placed in the manager's static
        // slot, then the manager is asked to fill it from the four resource arrays and save it to
        // the JSON file afterwards. Its PLAYLIST_EXPANDED or ERROR answer stops the spinner
        // started here.
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio230522_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio230522/radio_playlist_790958_260045_230522";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio230522_PlaylistManager.setCurrentPlaylist(builder.build());
        serviceIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio230522_track_files);
        serviceIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio230522_track_titles);
        serviceIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio230522_track_descriptions);
        serviceIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio230522_track_types);
        serviceIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME",
                "Radio230522_playlist.json");
        serviceIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(serviceIntent);
        startRefreshSpinner();
    }

    /**
     * Update the recyclerView based on the playlist value.
     */
    private void refreshAdapter() {
        // Creates the adapter on first use and only swaps the playlist in later, restores the
        // scroll position saved under "listIndex" (0 if none), then applies a pending auto-play.
        // Auto-play needs both a playlist and a service; without a service the requests stay
        // pending for onServiceConnected.
        if (recyclerView == null) {
            return;
        }
        // Update the displayed list
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    playlist, R.layout.audio_list_row_radio230522));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Restore list position
        SharedPreferences sharedPreferences = getPreferences(MODE_PRIVATE);
        if (sharedPreferences != null) {
            int index = sharedPreferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrackIndex >= 0) {
                // Check if this playlist is currently in use
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Play track if nothing is currently playing or this list
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else {
                if (!pendingAutoPlay) {
                    return;
                }
                // Check if this playlist is currently in use
                boolean currentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start playing first track if nothing is currently playing, or if something
                // might be and it's not from this list
                if (audioService.isStopped() || (audioService.isPaused() && !currentPlaylist)) {
                    playTrack(0);
                }
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Get per-instance prefs filename
     *
     * @return prefs object
     */
    private SharedPreferences getPrefs() {
        // A named preferences file, unlike getPreferences, which is tied to this activity class;
        // the shuffle and repeat modes are stored here while the list position goes through
        // getPreferences.
        return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Get the shuffle mode to use for the playlist.
     *
     * @return shuffle mode
     */
    private Playlist.ShuffleMode getPlaylistOrder() {
        // A stored name wins and must match a ShuffleMode constant, or valueOf throws. Without one
        // the mode comes from the playlist, then the service, then SEQUENTIAL.
        SharedPreferences prefs = getPrefs();
        String stored = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = (stored != null) ? Playlist.ShuffleMode.valueOf(stored) : null;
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
     * Save the track list current position in a preference.
     */
    private void saveListPosition() {
        // Save list position
        if (layoutManager != null) {
            // Stores the first fully visible row, or 0 when none is fully visible, plus the
            // playlist's state name and current index; commit writes synchronously before
            // returning.
            int firstVisibleItem =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
                firstVisibleItem = 0;
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Show the refresh action as busy, or remember to do so once the action is available.
     */
    private void startRefreshSpinner() {
        // When the menu is not built yet the request is remembered in refreshSpinning and applied
        // by onCreateOptionsMenu.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        } else {
            refreshSpinning = true;
        }
    }

    /**
     * Show the refresh action as no longer busy.
     */
    private void stopRefreshSpinner() {
        // Clears the remembered request too, so a later menu build does not restart the spinner.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Update the playback UI after either initial switching to this activity or to this interface
     * from a track list selection, or from the update receiver.
     */
    private void refreshPlaybackUi() {
        // Acts only when the service holds this playlist. The title is read from the service only
        // while trackTitleView is null, which playTrack and onStop arrange; otherwise broadcasts
        // keep it current. While playing, the progress chain is removed from both views and
        // restarted on the time view, so at most one chain runs.
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    // Set to actual track title
                    String trackTitle = audioService.getNowPlayingText();
                    setTrackTitle(trackTitle);
                }
                int position = audioService.getPosition();
                String timeString = (position != -1) ?
                        TimeFormatter.format(position) : "0:00";
                setTimeText(timeString);
                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        if (seekBar != null) {
                            seekBar.removeCallbacks(progressUpdater);
                        }
                        timeCurrentView.removeCallbacks(progressUpdater);
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                // Set time text
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Ask the playlist manager to save the current playlist to "Radio230522_playlist.json".
     */
    private void savePlaylist() {
        // The manager reads the playlist from its static slot rather than from the intent, so the
        // slot is set before the service is started.
        Intent saveIntent = new Intent("net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.action.SAVE",
                null, this, Radio230522_PlaylistManager.class);
        saveIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME",
                "Radio230522_playlist.json");
        // Set current playlist for the manager to access from a static in the manager
        Radio230522_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Ask the playlist manager to load the playlist saved in "Radio230522_playlist.json".
     *
     * @param maxAgeMillis maximum age of the saved playlist
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The manager answers with PLAYLIST_LOADED, after which the receiver adopts the list from
        // its static slot, or with PLAYLIST_NOT_LOADED, which makes the receiver fall back to
        // expandPlaylist.
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.action.LOAD",
                null, this, Radio230522_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME",
                "Radio230522_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Receive a broadcast from the ringtone service.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        /**
         * React to a ringtone service broadcast.
         *
         * @param context application context from which an activity will be created
         * @param intent  indicate broadcast intent that invoked this receiver
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Both ringtone results are received, and neither changes the UI.
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do for this notification
            } else if ("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR".equals(action)) {
                // Nothing to do for this notification
            }
        }
    }

    /**
     * Receive a broadcast from the playlist manager.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * React to a playlist manager broadcast to refresh the list.
         *
         * @param context application context from which an activity will be created
         * @param intent  indicate broadcast intent that invoked this receiver
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // LOADED and EXPANDED both adopt the manager's playlist from its static slot, reset
            // repeat to the default, apply the stored shuffle mode, sync it into the service and
            // rebuild the list. LOADED also saves it back and refreshes the controls; EXPANDED
            // skips the save because expandPlaylist asked the manager to save after expanding, and
            // stops the spinner.
            String action = intent.getAction();
            boolean samePlaylist;
            // samePlaylist is computed before the field is replaced: true when the service has no
            // playlist or holds the old one, in which case the new list is installed in the
            // service below; a null service gives false.
            if ("net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Update the display
                samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist newPlaylist = Radio230522_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Restore the current playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    // Saving right away writes the list back with the repeat and shuffle modes
                    // just applied.
                    savePlaylist();
                    // Sync audio playlist info if service is running
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesSeekBar();
                    showsTimeText();
                    refreshPlaybackUi();

                    // Blink if paused
                    if ((audioService != null) && isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                    usesCache();
                }
            } else if ("net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so it is built again from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Update the display
                samePlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistOrder();
                Playlist newPlaylist = Radio230522_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Restore the current playlist
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshAdapter();
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    usesCache();
                }
                stopRefreshSpinner();
            } else if ("net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Note: Currently no UI update is needed
            } else if ("net.mivorio.dev260045.app790958.Radio230522.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra(
                        "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // The status name must match a PlaylistStatus constant, or valueOf throws;
                    // only an expansion error needs the spinner stopped.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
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
     * Receive a broadcast from the audio cache service.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            usesCache();
        }
    }

    /**
     * Receive a broadcast from the audio service summarizing the service state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * React to an audio service broadcast that the playback state has changed.
         *
         * @param context application context from which an activity will be created
         * @param intent  indicate broadcast intent that invoked this receiver
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            // Note: onReceive does no work unless this is the current playlist
            String action = intent.getAction();
            // Broadcasts about another playlist are dropped, so the controls here only follow the
            // service while it plays this list.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState name, or valueOf throws. Preparing
                // shows the pause button and zero progress, Stopped resets progress and the title,
                // Playing restarts progress updates through refreshPlaybackUi, and Paused blinks
                // the time; the list is redrawn afterwards in every case.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Update track title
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
                    case Stopped:
                        // Update player UI
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked unless it already shows no_track, so a "no track"
                        // message survives a stop.
                        if ((statusText != null) &&
                                !statusText.equals(getString(R.string.no_track))) {
                            // Clear the status text
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        usesSeekBar();
                        showsTimeText();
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
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
                // SEEK_POSITION defaults to 0 when absent; without a seek bar only the time text
                // is updated.
                if (seekBar != null) {
                    int position = intent.getIntExtra(
                            "net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String positionString = formatTime(position);
                    setTimeText(positionString);
                } else {
                    showsTimeText();
                    int position = intent.getIntExtra(
                            "net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    String positionString = formatTime(position);
                    setTimeText(positionString);
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                showsNowPlayingText();
                final String entry = intent.getStringExtra(
                        "net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                String statusString;
                // Example: an empty entry shows no_track; a real entry while the service is
                // stopped and the title shows something other than no_track blanks the title;
                // otherwise the entry itself is shown.
                if ((entry == null) || (entry.length() == 0)) {
                    statusString = getString(R.string.no_track);
                } else if ((audioService != null) &&
                        (audioService.getState() == AudioService.PlaybackState.Stopped) &&
                        (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    statusString = "";
                } else {
                    statusString = entry;
                }
                setTrackTitle(statusString);
            } else if ("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do for this notification
            } else if ("net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                // An error message takes the title's place, and a missing message leaves the title
                // unchanged.
                String entry = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (entry != null) {
                    setTrackTitle(entry);
                }
            }
        }
    }

    /**
     * Show UI based on the Radio Playback Service playback state.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only while playing this playlist, and play otherwise. Example: with the
        // service playing another list the argument is true, yet play is shown.
        boolean useBuffering = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(useBuffering ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(useBuffering ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Return true if this playlist or track instance matches that held in the audio service.
     *
     * @return true if the service is running the same playlist instance that we were interfacing with
     */
    private boolean isPlayingThisPlaylist() {
        // False when either side is missing; otherwise isSamePlaylist decides.
        return ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Check whether this app may write system settings.
     *
     * @return true if permission to write settings is already granted
     */
    private boolean canWriteSettings() {
        // Check for settings write permission (needed for API 23)
        boolean settingsGranted;
        // Settings.System.canWrite exists from API 23 (M); earlier versions have no such check
        // here, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            settingsGranted = Settings.System.canWrite(this);
        } else {
            settingsGranted = true;
        }
        return settingsGranted;
    }

    /**
     * Check whether the device can be used as a phone.
     *
     * @return true if there is no telephony service or the device has a phone type
     */
    private boolean isPhoneCapable() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Set a new shuffle setting and show a message about the change.  Nothing is shown if there
     * is no message.
     *
     * @param shuffleMode shuffle mode to set
     * @param message message to show, or null to not show a message
     */
    private void setPlaylistOrder(Playlist.ShuffleMode shuffleMode, String message) {
        // Update mode or order
        if (playlist != null) {
            // Sets the mode on both the local and the service playlists, which may be the same
            // object, and stores its name under "PLAYLIST_MODE", where getPlaylistOrder and later
            // adopted playlists pick it up. Menu callers pass null and get no toast.
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        // Update shared preferences
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Set a new repeat mode and show a message about the change.  Nothing is shown if there
     * is no message.
     *
     * @param repeatMode repeat mode to set
     * @param message message to show, or null to not show a message
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        // The service gets the mode through its own setter and the local list through its field,
        // and the name is stored under "REPEAT_MODE"; a later manager load still resets the list
        // to getDefaultRepeatMode.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * Bring the cache state of the playlist items up to date and queue wanted downloads.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads; every access in doInBackground goes
         * through this field.
         */
        Radio230522 activity;

        /**
         * Update the cache state of every playlist item.
         *
         * @param input unused
         * @return true if any cache state was changed
         */
        @Override
        protected final Object doInBackground(Object[] input) {
            // Reconciles each tracked playlist item's cache record with files on disk and with
            // playback. A cached flag whose file or storage is gone is cleared; a DOWNLOADED
            // record gets the flag when its file exists and NONE otherwise. With a service, queued
            // downloadable non-live items start downloading when downloads are allowed, PLAYING or
            // STREAMING records not belonging to the service's item become STOPPED, and the
            // service's item gets STREAMING, PLAYING or PAUSED. The loop ends early once
            // cancelled.
            Playlist currentPlaylist = activity.playlist;
            boolean update = false;
            if ((currentPlaylist != null) && (activity.cacheService != null)) {
                boolean cacheEnabled = NetworkState.isStorageAvailable();
                boolean allowDownloads = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    // When the service holds another playlist, AudioItem.empty() is compared
                    // instead of a real item, so no row counts as the service item.
                    boolean servicePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // Get now-playing track
                    AudioItem serviceItem = servicePlaylist ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem fileItem = activity.playlist.getItem(i);
                        if (fileItem != null) {
                            String fileName = fileItem.uri;
                            boolean isServiceItem = fileItem.isSameAs(serviceItem);
                            // Update the item state based on the current cache state
                            if (activity.cacheService.isTracked(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                if (cacheItem.cached) {
                                    // Example: an item marked cached whose file was deleted gets
                                    // its flag cleared and sets update, so onPostExecute redraws
                                    // the list.
                                    if (!(cacheEnabled && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(fileName, false);
                                        update = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                    update = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (allowDownloads && (state == CacheItem.CacheState.QUEUED)) {
                                    // Don't cache streams
                                    if (fileItem.isDownloadable() && !fileItem.type.isLiveStream()) {
                                        activity.cacheService.download(fileItem.uri);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                        (state == CacheItem.CacheState.STREAMING)) &&
                                        (!servicePlaylist || !isServiceItem)) {
                                    // Reset to stopped if not the current service item
                                    activity.cacheService.setState(fileName,
                                            CacheItem.CacheState.STOPPED);
                                    update = true;
                                }
                            }
                            if (servicePlaylist && isServiceItem) {
                                CacheItem.CacheState playbackState;
                                if (activity.audioService.isPlaying()) {
                                    playbackState = activity.audioService.isStreaming() ?
                                            CacheItem.CacheState.STREAMING :
                                            CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    playbackState = CacheItem.CacheState.PAUSED;
                                } else {
                                    // A stopped service leaves the record of its current item as
                                    // it is.
                                    continue;
                                }
                                activity.cacheService.setState(fileName, playbackState);
                                update = true;
                            }
                        }
                    }
                } else {
                    int length = activity.playlist.size();
                    for (int i = 0; i < length && !isCancelled(); ++i) {
                        AudioItem fileItem = activity.playlist.getItem(i);
                        if (fileItem != null) {
                            String fileName = fileItem.uri;
                            if (activity.cacheService.isTracked(fileName)) {
                                CacheItem cacheItem = activity.cacheService.getItem(fileName);
                                // Without a service only the flag and file checks run; rows whose
                                // record already matches are skipped with continue, so update is
                                // set only when a record changes.
                                if (cacheItem.cached) {
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setFlag(fileName, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (cacheEnabled && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(fileName, true);
                                    } else {
                                        activity.cacheService.setState(fileName, CacheItem.CacheState.NONE);
                                    }
                                }
                                update = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // The Boolean tells onPostExecute whether any record changed.
            return new Boolean(update);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Refresh the list if any cache state was changed.
         *
         * @param output results of processing the playlist
         */
        @Override
        protected final void onPostExecute(Object output) {
            // Redraws the list only when the task was not cancelled and some record changed.
            Boolean updates = (Boolean) output;
            if (!isCancelled() && updates && (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
