/*
 * Runs a radio playlist screen: a RecyclerView of stations, a control strip bound to AudioService,
 * and a track-info dialog. The playlist comes either from resource arrays or from
 * Radio230701_PlaylistManager, which loads, expands and saves it. The manager's broadcasts, like
 * the service's, reach receivers that are registered in onStart and removed in onStop. Whenever
 * isSamePlaylist matches, the activity and the service share one Playlist object, so index,
 * shuffle and repeat changes made here reach playback. Context-menu actions set ringtones after
 * write-settings and storage permission round trips, share track text, fetch stream or asset info
 * and drive cache downloads, and dialog contents and loading flags survive recreation through the
 * instance state.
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
 * The activity is itself the click, row-click and row-context-menu listener for its views and for
 * PlaylistAdapter. Every user action therefore arrives in onClick, onItemClick or
 * onContextItemSelected.
 */
public class Radio230701 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean enabled = true;
    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen for the
     * "material" key can be reached.
     */
    private static MivorioActivity.ParentChecker themeChecker = new MivorioActivity.ParentChecker();
    private Radio230701.SetRingtoneReceiver setRingtoneReceiver;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Texts for the track-info dialog (id 2). showTrackInfo fills them, onPrepareDialog copies
     * them into the views and hides each row whose text is null or empty, and onSaveInstanceState
     * keeps them across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set while the progress dialog (id 3) is pending and
     * saved as "GettingTrackInfo", so a recreated activity knows a fetch was under way and passes
     * a 0 max age to loadPlaylist.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URL compared by isNewBadPage. A live stream whose URL equals it skips the network task and
     * gets empty stream info. volatile makes a write from one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Scroll offset of the dialog's description. It is captured in onSaveInstanceState, reapplied
     * by a posted scrollTo in onPrepareDialog, and reset to 0 by showTrackInfo for new info.
     */
    int trackInfoScrollY;
    /**
     * True from showTrackInfo until the dialog's OK or cancel. onPrepareDialog fills the views
     * only while it is set, and onSaveInstanceState reads the scroll offset only then.
     */
    boolean showingTrackInfo;
    /**
     * Stays -1 until onCreate sets AppTitles.getDefaultIndex. It picks the app title used in share
     * text when no track can be described.
     */
    int themeIndex = -1;
    private int toolbarColor;
    private AudioService audioService;
    private Radio230701.AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound tracks a live connection, and serviceBindRequested marks a bindService call
     * already made so that onStart does not bind twice. onStop unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;
    private LocalBroadcastManager broadcastManager;
    /**
     * Connection to AudioService, bound in onStart and, after a disconnect, again in playTrack.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio230701.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Radio230701.this.serviceBound = true;
            // Brings title, time and buttons in line with the service's current state as soon as
            // the service can be reached.
            Radio230701.this.refreshPlaybackUi();
            // When the service is already paused on this playlist, the blinker is started, just as
            // AudioServiceReceiver does on a Paused broadcast.
            if (Radio230701.this.audioService != null && Radio230701.this.isCurrentPlaylistPlaying()) {
                AudioService.PlaybackState playbackState = Radio230701.this.audioService.getState();
                if (playbackState == AudioService.PlaybackState.Paused && Radio230701.this.blinker != null) {
                    Radio230701.this.blinker.start();
                }
            }

            // Playlist handoff. An idle service with no playlist or an empty one receives this
            // playlist. A service already holding the same playlist keeps its own instance, and
            // the activity and adapter adopt it, so both work on one object that carries the
            // service's index and state. A service holding some other playlist is left untouched.
            if (Radio230701.this.playlist != null && Radio230701.this.audioService != null) {
                Playlist audioServicePlaylist = Radio230701.this.audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    Radio230701.this.audioService.setPlaylist(Radio230701.this.playlist);
                    Radio230701.this.audioService.playerType = 3;
                    Radio230701.this.audioService.setAutoResume(false);
                } else if (Radio230701.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                    Radio230701.this.playlist = audioServicePlaylist;
                    Radio230701.this.audioService.playerType = 3;
                    Radio230701.this.audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Radio230701.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // A track asked for through the AutoPlayTrack extra takes precedence over a plain
                // start request. As in refreshAdapter it plays only when the service is stopped, or
                // paused on another playlist. Both flags are consumed here, so each request plays
                // at most once.
                if (Radio230701.this.autoPlayTrack >= 0) {
                    if (Radio230701.this.audioService.isStopped() || Radio230701.this.audioService.isPaused() && !Radio230701.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                        Radio230701.this.playTrack(Radio230701.this.autoPlayTrack);
                    }
                    Radio230701.this.autoPlayTrack = -1;
                    Radio230701.this.startPlayPending = false;
                } else if (Radio230701.this.startPlayPending) {
                    // A plain start request plays from the first track without checking the
                    // service state, unlike the AutoPlayTrack branch above.
                    Radio230701.this.playTrack(0);
                    Radio230701.this.startPlayPending = false;
                }
            }

        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // audioService keeps its last value and only the flag is cleared, which makes
            // playTrack rebind on the next play.
            Radio230701.this.serviceBound = false;
        }
    };
    /**
     * Connection to AudioCacheService. On connect it switches the service to the shared
     * "audio_cache.dat" file and then merges this screen's "Radio230701_cache.dat" file, in that
     * order.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            Radio230701.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Radio230701.this.cacheBound = true;
            Radio230701.this.audioCacheService.changeCacheFile("audio_cache.dat");
            Radio230701.this.audioCacheService.mergeCacheFile("Radio230701_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            Radio230701.this.cacheBound = false;
            Radio230701.this.pendingLoader = null;
        }
    };
    /**
     * Set when Playlist.isExpandable reports the resource arrays as expandable. It selects the
     * asynchronous load path in onCreate, re-expansion or reload in onRestart, and saving in
     * onStop, and it is kept in the instance state.
     */
    private boolean playlistExpandable;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The list on screen. It can be null until the manager's PLAYLIST_LOADED or PLAYLIST_EXPANDED
     * broadcast arrives, which is why almost every user action checks it.
     */
    private Playlist playlist;
    /**
     * Last text passed to setTrackTitle. It is saved and restored as "StatusText" and compared
     * with the no_track string when playback stops.
     */
    private String statusText;
    private CacheHelper pendingLoader;
    /**
     * Request to start at track 0 once both the playlist and the service exist. onCreate clears
     * it, and refreshAdapter or onServiceConnected consume it.
     */
    private boolean startPlayPending;
    /**
     * Set when the activity is retained across a configuration change, and cleared again in
     * onPause.
     */
    private boolean configChanging;
    private Toast toast = null;
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheSyncTask metadataTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Colour of the control icons and texts. applyToolbarColor replaces this initial value once a
     * theme or swatch colour is known, and secondaryColor is derived from it.
     */
    private int controlColor = -536870913;
    private int secondaryColor = -536870913;
    private MenuItem refreshItem;
    /**
     * Spinner request made before the refresh menu item existed. onCreateOptionsMenu starts the
     * spinner when it finds the flag set, and the flag is saved across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set for expandable
     * playlists and saved across recreation.
     */
    private boolean refreshNeeded;
    private View trackInfoView;
    /**
     * Ringtone request waiting on a permission: the code (1 ringtone, 2 notification, 3 alarm) and
     * the playlist position. Both fields go back to -1 when the request finishes or is refused.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;
    /**
     * These flags choose which context-menu entries onItemContextMenu adds and
     * onContextItemSelected acts on. With these initial values, share is the only one offered of
     * the ringtone, notification, alarm and share entries.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    /**
     * Keeps the toolbar share item visible as an action; when false, onCreateOptionsMenu removes
     * it.
     */
    private boolean showShareAction = true;
    private boolean blinkVisible = false;
    /**
     * Each run flips the time view between visible and invisible. It is started while playback is
     * paused, and stopped, with the view forced visible, on the Playing, Stopped and Preparing
     * states.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (Radio230701.this.currentTimeView != null) {
                if (Radio230701.this.blinkVisible) {
                    Radio230701.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio230701.this.currentTimeView.setVisibility(View.INVISIBLE);
                }

                Radio230701.this.blinkVisible = !Radio230701.this.blinkVisible;
            }

        }
    });
    /**
     * Created with the activity on the main thread, so the posts from showTrackInfo and from the
     * info-fetch error paths run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, or -1 when there is none.
     * refreshAdapter or onServiceConnected consume it once.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Ticks once a second while the service plays. It shows the position on the seek bar when one
     * exists and as text in either case, then reposts itself on the view it used. A position of -1
     * shows "0:00". Once isPlaying turns false, the loop ends by not reposting.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (Radio230701.this.audioService != null) {
                if (Radio230701.this.seekBar != null) {
                    int seekPosition = Radio230701.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Radio230701.this.seekBar.setProgress(seekPosition);
                        Radio230701.this.setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Radio230701.this.seekBar.setProgress(seekPosition);
                        Radio230701.this.setTimeText("0:00");
                    }

                    if (Radio230701.this.audioService.isPlaying()) {
                        Radio230701.this.seekBar.postDelayed(Radio230701.this.progressRunnable, 1000L);
                    }
                } else {
                    int seekPosition = Radio230701.this.audioService.getPosition();
                    if (seekPosition != -1) {
                        Radio230701.this.setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        Radio230701.this.setTimeText("0:00");
                    }

                    if (Radio230701.this.audioService.isPlaying()) {
                        Radio230701.this.currentTimeView.postDelayed(Radio230701.this.progressRunnable, 1000L);
                    }
                }
            }

        }
    };

    /**
     * Builds the share text for an item. When there is a title, the artist, album and year that
     * are present follow it in parentheses, separated by commas, and a remote item then gets its
     * URI after a space. Without a title, the URI is used alone. The result is wrapped in the
     * listening_to string, or is empty when the item has neither. Example: title "Song", artist
     * "Band", no album, year "1999" and a remote URI U give "Song (Band, 1999) U".
     */
    private String describeItem(AudioItem audioItem) {
        String info = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    info = title + " (";
                    if (hasArtist) {
                        info = info + artist;
                        if (hasAlbum) {
                            info = info + ", " + album;
                        }

                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else if (hasAlbum) {
                        info = info + album;
                        if (hasYear) {
                            info = info + ", " + year;
                        }
                    } else if (hasYear) {
                        info = info + year;
                    }

                    title = info + ")";
                }

                if (audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }

                    title = title + audioItem.uri;
                }

                info = title;
            } else {
                String fromUri = audioItem.uri;
                if (fromUri != null && fromUri.length() > 0) {
                    info = audioItem.uri;
                }
            }
        }

        return info.length() > 0 ? this.getString(net.mivorio.dev260045.app790958.R.string.listening_to, info) : "";
    }

    /**
     * Second step of a ringtone request, reached once write-settings access exists. With storage
     * permission it calls setRingtone at once, mapping code 3 to type 4, the alarm label in
     * getRingtoneTypeLabel. Otherwise it requests WRITE_EXTERNAL_STORAGE with code as the request
     * code, and onRequestPermissionsResult finishes the request. The pending fields carry code and
     * position across that round trip. Example: ringtone on row 5 gives code 1, which becomes
     * setRingtone(5, 1).
     */
    private void handleStorageRequest(int code, int which) {
        this.pendingRequestCode = code;
        this.pendingRequestType = which;
        // 0 is PackageManager.PERMISSION_GRANTED, so this branch runs when the permission has not
        // been granted.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says a rationale is due, the explanation dialog comes first and
            // only its OK button requests the permission. Cancel, back or dismissal clears the
            // pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(net.mivorio.dev260045.app790958.R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int buttonId) {
                        // -1 and -2 are DialogInterface's positive and negative button ids;
                        // showPermissionDialog wires both buttons to this one listener.
                        switch (buttonId) {
                            case -2:
                                Radio230701.this.pendingRequestCode = -1;
                                Radio230701.this.pendingRequestType = -1;
                                break;
                            case -1:
                                // Requests with pendingRequestCode, so the result maps back to the
                                // request stored above.
                                ActivityCompat.requestPermissions(Radio230701.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio230701.this.pendingRequestCode);
                                break;
                            default:
                                Radio230701.this.pendingRequestCode = -1;
                                Radio230701.this.pendingRequestType = -1;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio230701.this.pendingRequestCode = -1;
                        Radio230701.this.pendingRequestType = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, code);
            }
        } else {
            switch (code) {
                case 1:
                    this.setRingtone(which, 1);
                    break;
                case 2:
                    this.setRingtone(which, 2);
                    break;
                case 3:
                    this.setRingtone(which, 4);
            }

            // The request completed synchronously, so nothing remains pending.
            this.pendingRequestCode = -1;
            this.pendingRequestType = -1;
        }

    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing how old the saved
     * copy may be. The outcome arrives in PlaylistManagerReceiver as PLAYLIST_LOADED, or as
     * PLAYLIST_NOT_LOADED, which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillisecs) {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230701.PlaylistManager.action.LOAD", null, this, Radio230701_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230701_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }

    /**
     * OK and Cancel share onOkClick, which tells them apart by button id. onCancelClick covers
     * dismissal by back press or an outside touch.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onOkClick, DialogInterface.OnCancelListener onCancelClick) {
        (new AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, onOkClick).setNegativeButton(android.R.string.cancel, onOkClick).setOnCancelListener(onCancelClick).create().show();
    }

    /**
     * Turns fetched info into the track-info dialog. The task and item are cleared first, so
     * onSaveInstanceState stops recording a fetch in progress and a later cancel of the progress
     * dialog finds no task. The rest is posted to the handler so the dialogs change on the UI
     * thread: the progress dialog (id 3) is removed and the info dialog (id 2) is shown, and its
     * onPrepareDialog reads the fields set here.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio230701.this.removeDialog(3);
                    String shoutcastString = "";
                    String eol = System.getProperty("line.separator");
                    // Stream info counts only when it is not the ShoutcastInfo.empty() object,
                    // compared by identity. In that case the song title goes under the item title
                    // after a blank line, and the status, listener counts and bitrate form the
                    // stream section.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            Radio230701.this.trackInfoTitle = audioItem.title + eol + eol + shoutcastInfo.getSongTitle();
                        } else {
                            Radio230701.this.trackInfoTitle = audioItem.title;
                        }

                        int status = shoutcastInfo.status;
                        // A status of 0 selects the offline label; any other value selects online.
                        shoutcastString = Radio230701.this.getString(status != 0 ? net.mivorio.dev260045.app790958.R.string.metadata_status_online : net.mivorio.dev260045.app790958.R.string.metadata_status_offline) + eol + Radio230701.this.getString(net.mivorio.dev260045.app790958.R.string.metadata_current_listeners, new Object[]{shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners}) + eol + Radio230701.this.getString(net.mivorio.dev260045.app790958.R.string.metadata_peak_listeners, new Object[]{shoutcastInfo.peakListeners}) + eol + Radio230701.this.getString(net.mivorio.dev260045.app790958.R.string.metadata_max_listeners, new Object[]{shoutcastInfo.maxListeners}) + eol + Radio230701.this.getString(net.mivorio.dev260045.app790958.R.string.metadata_bitrate, new Object[]{shoutcastInfo.bitrate});
                    } else {
                        Radio230701.this.trackInfoTitle = audioItem.title;
                    }

                    Radio230701.this.trackInfoShoutcast = shoutcastString;
                    // Artist, album and year are blanked, so onPrepareDialog hides those rows for
                    // this kind of info.
                    Radio230701.this.trackInfoArtist = "";
                    Radio230701.this.trackInfoAlbum = "";
                    Radio230701.this.trackInfoYear = "";
                    Radio230701.this.trackInfoDescription = audioItem.description;
                    Radio230701.this.trackInfoScrollY = 0;
                    Radio230701.this.showingTrackInfo = true;
                    Radio230701.this.showDialog(2);
                    Radio230701.this.isNewBadPage(audioItem.uri);
                }
            });
        }

    }

    /**
     * Shows one of play and pause. Pause appears only when isPlaying is true and the service holds
     * this screen's playlist, so playback of another playlist leaves play showing. The button
     * references are looked up on first use and kept.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && this.isCurrentPlaylistPlaying();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(net.mivorio.dev260045.app790958.R.id.play);
        }

        if (this.playButton != null) {
            if (playing) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(net.mivorio.dev260045.app790958.R.id.pause);
        }

        if (this.pauseButton != null) {
            if (playing) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * True for a non-null URL that differs from lastBadHtml. While lastBadHtml is null, any
     * non-null URL counts as new.
     */
    private boolean isNewBadPage(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }

    /**
     * Applies the shuffle mode to this playlist and to the service's playlist, which can be
     * separate objects. It then stores the mode's name under PLAYLIST_MODE, the key
     * getPlaylistMode reads first, and shows the feedback toast when text is given.
     */
    private void setPlaybackOrder(Playlist.ShuffleMode mode, String feedbackString) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist audioPlaylist = null;
        if (this.audioService != null) {
            audioPlaylist = this.audioService.getPlaylist();
        }

        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = mode;
        }

        android.content.SharedPreferences audioSettings = this.getAudioPreferences();
        if (audioSettings != null) {
            android.content.SharedPreferences.Editor editor = audioSettings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (feedbackString != null && feedbackString.length() > 0) {
            this.showToast(feedbackString);
        }

    }

    /**
     * Sets the repeat mode through the service and on this playlist, stores it under REPEAT_MODE
     * and shows the optional toast. PlaylistManagerReceiver sets loaded or expanded playlists to
     * OFF whatever value is stored here.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String feedbackString) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }

        android.content.SharedPreferences audioSettings = this.getAudioPreferences();
        if (audioSettings != null) {
            android.content.SharedPreferences.Editor editor = audioSettings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (feedbackString != null && feedbackString.length() > 0) {
            this.showToast(feedbackString);
        }

    }

    /**
     * Resolves a cache file name to a path through the cache service and checks that the file
     * exists. It returns false without a connected cache service or for a null or empty name.
     * CacheSyncTask calls it from its background thread.
     */
    private boolean isCachedFile(String url) {
        boolean cached = false;
        if (this.audioCacheService != null && url != null && url.length() > 0) {
            String filePath = this.audioCacheService.getPath(url);
            File localFile = new File(filePath);
            cached = localFile.exists();
        }

        return cached;
    }

    /**
     * First step of a ringtone request when write-settings access is not granted. After the
     * explanation dialog, OK opens the system screen for this package with request code 50, and
     * onActivityResult continues with handleStorageRequest once access exists. Cancel or dismissal
     * clears the pending request.
     */
    private void requestWriteSettings(int code, int which) {
        this.pendingRequestCode = code;
        this.pendingRequestType = which;
        this.showPermissionDialog(this.getString(net.mivorio.dev260045.app790958.R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int buttonId) {
                switch (buttonId) {
                    case -2:
                        Radio230701.this.pendingRequestCode = -1;
                        Radio230701.this.pendingRequestType = -1;
                        break;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                        Radio230701.this.startActivityForResult(intent, 50);
                        break;
                    default:
                        Radio230701.this.pendingRequestCode = -1;
                        Radio230701.this.pendingRequestType = -1;
                }

            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio230701.this.pendingRequestCode = -1;
                Radio230701.this.pendingRequestType = -1;
            }
        });
    }

    /**
     * Reuses one Toast and only replaces its text, so quick successive messages update the visible
     * toast instead of queuing. Null or empty text shows nothing.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }

    }

    // Carries the current track position over when the freshly loaded playlist replaces the one the service plays.
    private void replaceWithPlaylistState(Playlist newPlaylist) {
        // Without a connected service or a new playlist nothing happens. When the service has a
        // connection but no playlist, the new one is handed over directly.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service still holds the activity's previous playlist, only the state is
                // copied. Otherwise the new playlist must be the same playlist as the service's;
                // if it is not, the service keeps what it has.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // The service's index is kept when the item at it is the item playing.
                    // Otherwise the playing item is looked up in the new list, first as an item
                    // and then by URI. Example: the service is at index 4, but its current item
                    // sits at 2 in the reloaded list, so the index becomes 2. An index that is
                    // invalid in the new list leaves that list's current index unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copies the service's playback state onto the new object, so the list and the
                // controls show it.
                newPlaylist.playbackState = this.audioService.getState();
            }

            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }

    }

    /**
     * A colour of -1 asks for the toolbar theme's text colour; without that theme attribute,
     * controlColor keeps its previous value. secondaryColor starts as controlColor and becomes the
     * theme's tint of it when the theme exists. The play, pause and stop icons are tinted with
     * SRC_IN, which keeps each icon's shape and replaces its colour, and the title and time texts
     * take the same colour.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, net.mivorio.dev260045.app790958.R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.controlColor = color;
            }
        } else {
            this.controlColor = color;
        }

        this.secondaryColor = this.controlColor;
        int themeResId = ThemeUtils.getThemeResId(this, net.mivorio.dev260045.app790958.R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.secondaryColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.controlColor);
        }

        ImageView playView = (ImageView) this.findViewById(net.mivorio.dev260045.app790958.R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView) this.findViewById(net.mivorio.dev260045.app790958.R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView) this.findViewById(net.mivorio.dev260045.app790958.R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.controlColor);
        }

        TextView timeView = (TextView) this.findViewById(net.mivorio.dev260045.app790958.R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.controlColor);
        }

        ImageView stopView = (ImageView) this.findViewById(net.mivorio.dev260045.app790958.R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid position, not a live stream,
     * and a phone radio when the type is 1. Each failure shows its own toast and returns.
     * Otherwise SetRingtoneService receives the item, the playlist folder and the type. For any
     * type but 1, 2 or 4, getRingtoneTypeLabel throws when a message needs a label.
     */
    private void setRingtone(int position, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem audioItem;
                if (this.playlist.isValidIndex(position)) {
                    audioItem = this.playlist.getItem(position);
                } else {
                    audioItem = null;
                }

                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(net.mivorio.dev260045.app790958.R.string.unable_to_set_live_stream, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!this.hasPhoneRadio() && type == 1) {
                        Toast.makeText(this, net.mivorio.dev260045.app790958.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", type);
                    this.startService(intent);
                    return;
                }

                Toast.makeText(this, net.mivorio.dev260045.app790958.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, net.mivorio.dev260045.app790958.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, this.getString(net.mivorio.dev260045.app790958.R.string.unable_to_set_no_external_storage, this.getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use and keeps it, and does nothing when the layout has no
     * such view.
     */
    private void setTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(net.mivorio.dev260045.app790958.R.id.time_current);
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }

    }

    /**
     * Sets the playlist index first, so the service receives the playlist already pointing at the
     * track, then sends the play action with TRACK_INDEX. Nothing plays while the row has no
     * adapter item or audioService is null. Clearing trackTitleView matters because
     * refreshPlaybackUi writes the title only while that reference is null. If the connection has
     * dropped, the same intent rebinds, and onServiceConnected refreshes the UI instead.
     */
    private void playTrack(int position) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", position);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBindRequested = true;
                // 1 is Context.BIND_AUTO_CREATE.
                this.bindService(intent, this.audioConnection, 1);
                return;
            }

            this.refreshPlaybackUi();
        }

    }

    /**
     * Records the text as statusText before showing it, so it survives recreation even when the
     * view cannot be found.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(net.mivorio.dev260045.app790958.R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }

    }

    /**
     * Only 1, 2 and 4 are valid, matching the types setRingtone passes; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int labelId;
        switch (type) {
            case 1:
                labelId = net.mivorio.dev260045.app790958.R.string.ringtone;
                break;
            case 2:
                labelId = net.mivorio.dev260045.app790958.R.string.notification_sound;
                break;
            case 4:
                labelId = net.mivorio.dev260045.app790958.R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        String typeLabel = this.getString(labelId);
        return typeLabel;
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Registers a fresh named playlist with the manager, then asks the manager to expand the
     * resource arrays into it and save the result to the JSON file. The spinner runs until a
     * PLAYLIST_EXPANDED or ERROR_EXPANDING broadcast stops it. Repeat is reset to OFF, shuffle
     * comes from getPlaylistMode, and the id is the class name, as for the resource-built playlist
     * in onCreate.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230701.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio230701_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.name = "Radio230701/radio_playlist_790958_260045_230701";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = this.getPlaylistMode();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = this.getClass().getName();
        Playlist playlist = playlistBuilder.build();
        Radio230701_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", net.mivorio.dev260045.app790958.R.array.Radio230701_track_files);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", net.mivorio.dev260045.app790958.R.array.Radio230701_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", net.mivorio.dev260045.app790958.R.array.Radio230701_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", net.mivorio.dev260045.app790958.R.array.Radio230701_track_types);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230701_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.startRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and afterwards swaps in the current playlist, then
     * scrolls to the row savePlaybackState stored. Pending autoplay runs only once both the
     * playlist and the service exist; until then the flags stay set for onServiceConnected. A
     * requested track never interrupts playback that is running, because a playing service is
     * neither stopped nor paused.
     */
    private void refreshAdapter() {
        if (this.recyclerView != null) {
            PlaylistAdapter adapter;
            if (this.recyclerView.getAdapter() == null) {
                adapter = new PlaylistAdapter(this, this, this, this.playlist, net.mivorio.dev260045.app790958.R.layout.audio_list_row_radio230701);
                this.recyclerView.setAdapter(adapter);
            } else {
                adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }

            // 0 is Context.MODE_PRIVATE; these are the activity's own preferences, shared with
            // savePlaybackState.
            android.content.SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }

            }

            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    boolean samePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(this.autoPlayTrack);
                    }

                    this.autoPlayTrack = -1;
                } else {
                    if (!this.startPlayPending) {
                        return;
                    }

                    Playlist servicePlaylist = this.audioService.getPlaylist();
                    boolean samePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                    if (this.audioService.isStopped() || this.audioService.isPaused() && !samePlaylist) {
                        this.playTrack(0);
                    }
                }

                this.startPlayPending = false;
            }

        }
    }

    /**
     * Preferences file holding PLAYLIST_MODE and REPEAT_MODE.
     */
    private android.content.SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", 0);
    }

    /**
     * Shuffle mode by precedence: the stored PLAYLIST_MODE, then this playlist's mode, then the
     * service's, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        android.content.SharedPreferences audioSettings = this.getAudioPreferences();
        String savedMode = audioSettings != null ? audioSettings.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Stores the first fully visible row for refreshAdapter to scroll back to, with 0 when
     * findFirstCompletelyVisibleItemPosition reports -1 because no row is fully visible. It also
     * stores the playlist's playback state and current index. onPause calls it, and so does a
     * refresh before expanding the playlist.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int firstItemPosition = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == firstItemPosition) {
                firstItemPosition = 0;
            }

            android.content.SharedPreferences prefs = this.getPreferences(0);
            if (prefs != null) {
                android.content.SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstItemPosition);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }

    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     * Receivers and buttons use it to decide whether service events concern this screen.
     */
    private boolean isCurrentPlaylistPlaying() {
        return this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }


    /**
     * Runtime write-settings permission exists only from API 23, so earlier releases pass without
     * a check.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE. Without a TelephonyManager, the device is treated as
     * having a phone.
     */
    private boolean hasPhoneRadio() {
        boolean hasPhone = true;
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        if (telephonyManager != null) {
            hasPhone = telephonyManager.getPhoneType() != 0;
        }

        return hasPhone;
    }

    /**
     * Puts a progress view into the refresh item. If the menu has not been created yet, the
     * request is remembered in progressWhenReady instead.
     */
    private void startRefreshSpinner() {
        boolean showProgressWhenActionItemReady = true;
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            showProgressWhenActionItemReady = false;
        }

        this.progressWhenReady = showProgressWhenActionItemReady;
    }

    /**
     * Also drops a remembered request, so a later menu creation shows no spinner.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (android.view.View) null);
        }

        this.progressWhenReady = false;
    }

    /**
     * Syncs title, time and buttons with the service, but only while the service holds this
     * playlist. The title is written only while trackTitleView is null, which is the case after a
     * start, after onStop or after playTrack. Callbacks are removed from both views before
     * reposting, so repeated calls keep a single progress loop instead of stacking several.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null) {
            if (this.isCurrentPlaylistPlaying()) {
                if (this.audioService.hasTrack()) {
                    if (this.trackTitleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int seekPosition = this.audioService.getPosition();
                    if (seekPosition != -1) {
                        this.setTimeText(TimeFormatter.format(seekPosition));
                    } else {
                        this.setTimeText("0:00");
                    }

                    if (this.audioService.isPlaying() && this.currentTimeView != null) {
                        if (this.seekBar != null) {
                            this.seekBar.removeCallbacks(this.progressRunnable);
                        }
                        this.currentTimeView.removeCallbacks(this.progressRunnable);
                        this.currentTimeView.postDelayed(this.progressRunnable, 1000L);
                    }
                } else {
                    this.setTimeText("0:00");
                }

                this.updatePlayPauseButtons(this.audioService.isPlaying());
            }

        }
    }

    /**
     * Puts the playlist into the manager's static current slot, then sends SAVE, whose intent
     * carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230701.PlaylistManager.action.SAVE", null, this, Radio230701_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230701_playlist.json");
        Radio230701_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position >= 0) {
            this.playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem audioItem = this.playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, net.mivorio.dev260045.app790958.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(net.mivorio.dev260045.app790958.R.string.audio_context_menu_title);
            }

            if (this.ringtoneMenuEnabled && this.hasPhoneRadio()) {
                menu.add(1, position, 0, net.mivorio.dev260045.app790958.R.string.audio_context_menu_ringtone);
            }

            if (this.notificationMenuEnabled) {
                menu.add(2, position, 0, net.mivorio.dev260045.app790958.R.string.audio_context_menu_notification_sound);
            }

            if (this.alarmMenuEnabled) {
                menu.add(3, position, 0, net.mivorio.dev260045.app790958.R.string.audio_context_menu_alarm_sound);
            }

            if (this.shareMenuEnabled) {
                menu.add(4, position, 0, net.mivorio.dev260045.app790958.R.string.audio_context_menu_share);
            }
        }

    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String activityTitle = this.getString(net.mivorio.dev260045.app790958.R.string.Radio230701_activity_title);
        return activityTitle;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String activityType = "Radio";
        return activityType;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        boolean handleCustomTint = false;
        return handleCustomTint;
    }

    @Override
    public String[] getParentClassNamesArray() {
        String[] classNames = this.getResources().getStringArray(net.mivorio.dev260045.app790958.R.array.activity_000_classes);
        return classNames;
    }

    @Override
    protected boolean isDetailActivity() {
        boolean isDetail = false;
        return isDetail;
    }

    @Override
    protected boolean isParentReachable() {
        boolean reachable = themeChecker.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() {
        boolean toolbarEnabled = true;
        return toolbarEnabled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Result of the write-settings screen opened by requestWriteSettings. The result code is
        // not used, only whether access now exists: granted continues the stored request, and
        // refused clears it.
        if (requestCode == 50) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingRequestType != -1) {
                    this.handleStorageRequest(this.pendingRequestCode, this.pendingRequestType);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingRequestType = -1;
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
            int itemId = view.getId();
            Intent intent;
            if (itemId == net.mivorio.dev260045.app790958.R.id.play) {
                if (this.audioService != null) {
                    // Play hands this playlist to the service again and resumes at its current
                    // index, or at 0 when there is no playlist.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.playerType = 3;
                    intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                    this.startService(intent);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (itemId == net.mivorio.dev260045.app790958.R.id.pause) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (itemId == net.mivorio.dev260045.app790958.R.id.stop) {
                if (this.audioService != null) {
                    intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }
            } else if (itemId == net.mivorio.dev260045.app790958.R.id.prev) {
                // Prev and next go through the service when it holds this playlist. Otherwise they
                // only move the local current index and redraw the list, without starting
                // playback.
                if (this.isCurrentPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.previous();
                    RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app790958.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == net.mivorio.dev260045.app790958.R.id.next) {
                if (this.isCurrentPlaylistPlaying()) {
                    intent = new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                } else if (this.playlist != null) {
                    this.playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                    if (recyclerAdapter != null) {
                        recyclerAdapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, net.mivorio.dev260045.app790958.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (itemId == net.mivorio.dev260045.app790958.R.id.indicator_shuffle) {
                // Toggles between sequential and shuffle based on the mode getPlaylistMode
                // returns, so a stored preference wins over the playlist field.
                if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, this.getString(net.mivorio.dev260045.app790958.R.string.audio_shuffle_is_on));
                } else {
                    this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, this.getString(net.mivorio.dev260045.app790958.R.string.audio_shuffle_is_off));
                }
            } else if (itemId == net.mivorio.dev260045.app790958.R.id.indicator_repeat) {
                // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a
                // missing playlist or mode as OFF.
                Playlist.RepeatMode repeatMode = this.playlist != null && this.playlist.repeatMode != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(net.mivorio.dev260045.app790958.R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(net.mivorio.dev260045.app790958.R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(net.mivorio.dev260045.app790958.R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }

        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu item id is the playlist position, as set in onItemContextMenu, and the group id
        // selects the action.
        int position = item.getItemId();
        boolean handled = false;
        // Any group matched by a case below returns true, even when its checks keep it from
        // acting. Only unknown groups and an id of -1 reach the superclass.
        if (position != -1) {
            Intent downloadIntent;
            int typeState;
            switch (item.getGroupId()) {
                case 1:
                    // Ringtone, notification and alarm share one path: write-settings access
                    // first, then storage permission, with the pending request fields carrying the
                    // position across both dialogs.
                    if (this.ringtoneMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStorageRequest(1, position);
                        } else {
                            this.requestWriteSettings(1, position);
                        }

                        return true;
                    }
                    break;
                case 2:
                    if (this.notificationMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStorageRequest(2, position);
                        } else {
                            this.requestWriteSettings(2, position);
                        }

                        return true;
                    }
                    break;
                case 3:
                    if (this.alarmMenuEnabled) {
                        if (this.canWriteSettings()) {
                            this.handleStorageRequest(3, position);
                        } else {
                            this.requestWriteSettings(3, position);
                        }

                        return true;
                    }
                    break;
                case 6:
                    if (this.playlist != null) {
                        AudioItem trackInfoAudioItem = this.playlist.getItem(position);
                        if (trackInfoAudioItem != null) {
                            trackInfoAudioItem.type.isLiveStream();
                            // Remembers the item and shows the progress dialog; onPrepareDialog
                            // for that dialog starts the fetch.
                            this.trackInfoItem = trackInfoAudioItem;
                            this.showDialog(3);
                        }
                    }
                    break;
                case 4:
                    if (this.shareMenuEnabled) {
                        Intent share = null;
                        String idString;
                        String msg;
                        if (this.playlist != null) {
                            AudioItem audioItem = this.playlist.getItem(position);
                            if (audioItem != null) {
                                idString = this.describeItem(audioItem);
                                // When the item has neither title nor URI, this falls back to a
                                // generic listening-to text with the app title.
                                if (idString.length() == 0) {
                                    msg = this.getString(net.mivorio.dev260045.app790958.R.string.listening_to, AppTitles.getTitle(this, this.themeIndex));
                                } else {
                                    msg = idString;
                                }

                                share = new Intent("android.intent.action.SEND");
                                share.setType("text/plain");
                                share.putExtra("android.intent.extra.TEXT", msg);
                            } else {
                                Toast.makeText(this, net.mivorio.dev260045.app790958.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, net.mivorio.dev260045.app790958.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (share != null) {
                            this.startActivity(share);
                            return true;
                        }
                    }
                    break;
                // Queues a download of a downloadable item that is not a live stream. It goes
                // directly through the bound cache service, or through an intent with AUTOPLAY
                // false when the service is not bound.
                case 12:
                    if (this.playlist != null) {
                        AudioItem downloadAudioItem = this.playlist.getItem(position);
                        if (downloadAudioItem != null && downloadAudioItem.isDownloadable() && !downloadAudioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.download(downloadAudioItem.uri);
                            } else {
                                downloadIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", downloadAudioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                                this.startService(downloadIntent);
                            }
                        }
                    }
                    break;
                // Downloads an item and plays it afterwards. The play request is wrapped in a
                // PendingIntent handed to the cache service with the download. It carries the
                // track, playlist id, manager prefix, title and a second PendingIntent that
                // reloads the playlist JSON. Each PendingIntent takes a fresh code from
                // RequestCodes.next(), because the platform treats PendingIntents that differ only
                // in extras and share a request code as the same one.
                case 11:
                    if (this.playlist != null) {
                        AudioItem playItem = this.playlist.getItem(position);
                        if (playItem != null && playItem.isDownloadable() && !playItem.type.isLiveStream()) {
                            int notificationId = RequestCodes.next();
                            Playlist playPlaylist = this.playlist;
                            String playItemTitle = playItem.title;
                            Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", position);
                            typeState = 3;
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", typeState);
                            if (playPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", playPlaylist.id);
                            }

                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX", Radio230701_PlaylistManager.getActionPrefix());
                            if (playItemTitle != null && !playItemTitle.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", playItemTitle);
                            }

                            Intent loadIntent = Radio230701_PlaylistManager.createLoadIntent(this, "Radio230701_playlist.json");
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent notificationIntent = PendingIntent.getService(this, notificationId, playIntent, 0);
                            if (notificationIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.startDownload(playItem.uri, false, true, notificationIntent);
                                } else {
                                    Intent downloadIntent1 = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    downloadIntent1.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", playItem.uri);
                                    downloadIntent1.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                                    downloadIntent1.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", notificationIntent);
                                    this.startService(downloadIntent1);
                                }

                                getAnalyticsEventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            } else {
                                Toast.makeText(this, net.mivorio.dev260045.app790958.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                // Both groups simply play the row.
                case 15:
                case 14:
                    this.playTrack(position);
                    getAnalyticsEventName();
                    this.getActivityTitleForAnalytics();
                    return true;
                // Cancels a running download of the row's URI, which needs the bound cache
                // service.
                case 13:
                    if (this.playlist != null && this.audioCacheService != null) {
                        AudioItem cancelItem = this.playlist.getItem(position);
                        if (cancelItem != null) {
                            String sourceUrl = cancelItem.uri;
                            this.audioCacheService.cancelDownload(sourceUrl);
                            return true;
                        }
                        break;
                    }
                    break;
                // Resets the stored position of the row. For the service's current track in this
                // playlist, the service's own position is reset as well; for other rows, only the
                // cache service's value is set to 0.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        Playlist cancelServicePlaylist = this.audioService.getPlaylist();
                        if (this.playlist.isSamePlaylist(cancelServicePlaylist) && this.playlist.isCurrentIndex(position)) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            this.audioService.resetPosition();
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setValue(this.playlist.getUri(position), 0);
                            }

                            handled = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.setValue(this.playlist.getUri(position), 0);
                            handled = true;
                        }

                        if (handled) {
                            RecyclerView.Adapter recyclerAdapter = this.recyclerView.getAdapter();
                            if (recyclerAdapter != null) {
                                recyclerAdapter.notifyDataSetChanged();
                            }

                            return true;
                        }
                    }
                    break;
                // Deletes the row's cached file through the bound cache service or, when it is not
                // bound, through a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        AudioItem deleteItem = this.playlist.getItem(position);
                        if (deleteItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteItem(deleteItem.uri);
                            } else {
                                downloadIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", deleteItem.uri);
                                this.startService(downloadIntent);
                            }

                            return true;
                        }
                    }
                    break;
                // Pause here, like stop in group 17, acts only when the row is the service's
                // current track in this playlist, and switches autoresume off before sending the
                // action.
                case 16:
                    if (this.audioService != null && this.playlist != null) {
                        Playlist stopPlaylist = this.audioService.getPlaylist();
                        boolean sameStopPlaylist = this.playlist.isSamePlaylist(stopPlaylist);
                        boolean stopThisTrack = sameStopPlaylist && this.playlist.isCurrentIndex(position);
                        if (stopThisTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            downloadIntent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null) {
                        Playlist servicePlaylist = this.audioService.getPlaylist();
                        boolean sameServicePlaylist = this.playlist.isSamePlaylist(servicePlaylist);
                        boolean sameServiceTrack = sameServicePlaylist && this.playlist.isCurrentIndex(position);
                        if (sameServiceTrack) {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoResume(false);
                            downloadIntent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            this.startService(downloadIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters here: the views and the RecyclerView must exist before refreshAdapter
        // runs, and the saved state is read before the playlist load, so a restored track-info
        // state can change the load's max age.
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        this.setToolbarTitle(net.mivorio.dev260045.app790958.R.string.Radio230701_activity_title);
        ViewStub stub = (ViewStub) findViewById(net.mivorio.dev260045.app790958.R.id.music_controls);
        if (stub != null) {
            // The controls stub is inflated with the radio layout. -1 is View.NO_ID, so the
            // inflated root keeps the id from its own layout.
            stub.setLayoutResource(net.mivorio.dev260045.app790958.R.layout.radio_controls);
            stub.setInflatedId(-1);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(net.mivorio.dev260045.app790958.R.id.play);
        }

        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(net.mivorio.dev260045.app790958.R.id.pause);
        }

        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(net.mivorio.dev260045.app790958.R.id.stop);
        }

        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) this.findViewById(net.mivorio.dev260045.app790958.R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip relayout of itself.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeIndex == -1) {
            this.themeIndex = AppTitles.getDefaultIndex(this);
        }

        boolean readyForTrackInfo = false;
        // Restores the dialog texts, the status title and the loading flags saved in
        // onSaveInstanceState. A saved trackInfoItem means a fetch was in progress.
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            readyForTrackInfo = this.trackInfoItem != null;
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }

            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent activityIntent = this.getIntent();
        // The autoplay extra is read only on a fresh start, so recreation does not play the track
        // again.
        if (activityIntent != null && savedInstanceState == null) {
            this.autoPlayTrack = activityIntent.getIntExtra("AutoPlayTrack", -1);
            activityIntent.getBooleanExtra("fromNotification", false);
        }

        this.startPlayPending = false;
        // When the manager is not already loading, an expandable playlist is loaded asynchronously
        // with a 24-hour (86400000 ms) max age, or 0 while track info is shown or being fetched. A
        // playlist that is not expandable is built from the resource arrays at once. If a load is
        // already in progress, its broadcast delivers the playlist, and only the flags and spinner
        // are set up here.
        if (!Radio230701_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app790958.R.array.Radio230701_track_types, net.mivorio.dev260045.app790958.R.array.Radio230701_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                this.loadPlaylist(!this.showingTrackInfo && !readyForTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.name = "Radio230701/radio_playlist_790958_260045_230701";
                playlistBuilder = playlistBuilder.fromResources(this, net.mivorio.dev260045.app790958.R.array.Radio230701_track_files, net.mivorio.dev260045.app790958.R.array.Radio230701_track_titles, net.mivorio.dev260045.app790958.R.array.Radio230701_track_descriptions, net.mivorio.dev260045.app790958.R.array.Radio230701_track_types);
                playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                playlistBuilder.shuffleMode = this.getPlaylistMode();
                playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
                playlistBuilder.id = this.getClass().getName();
                this.playlist = playlistBuilder.build();
                this.refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, net.mivorio.dev260045.app790958.R.array.Radio230701_track_types, net.mivorio.dev260045.app790958.R.array.Radio230701_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }

            if (Radio230701_PlaylistManager.isExpanding(this)) {
                this.startRefreshSpinner();
            }
        }

        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume on this
        // screen.
        this.setVolumeControlStream(3);
        LinearLayout linearLayout = (LinearLayout) findViewById(net.mivorio.dev260045.app790958.R.id.contentAdLayout);
        AdHelper.loadContentAd(this, linearLayout);
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            this.lastRotation = display.getRotation();
        }

        // -1 takes the toolbar theme's text colour until a swatch colour arrives in
        // onToolbarSwatchReady.
        this.applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 is the track-info dialog, and its inflated view is kept in trackInfoView for
        // onPrepareDialog; both ways of closing it clear showingTrackInfo. Dialog 3 is the
        // indeterminate progress dialog shown during a fetch. Cancelling it cancels any running
        // task and removes the dialog, so the dialog is built again next time.
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(net.mivorio.dev260045.app790958.R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setTitle(net.mivorio.dev260045.app790958.R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio230701.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio230701.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(net.mivorio.dev260045.app790958.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Radio230701.this.trackInfoTask != null) {
                            Radio230701.this.trackInfoTask.cancel(true);
                            Radio230701.this.trackInfoTask = null;
                            Radio230701.this.trackInfoItem = null;
                            Radio230701.this.removeDialog(3);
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(net.mivorio.dev260045.app790958.R.menu.radio_list_options_menu, menu);
        // Share is forced into the toolbar as an icon or removed. The refresh item is kept and
        // remembered only when refreshNeeded is set, and a spinner request made before the menu
        // existed is started now.
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(net.mivorio.dev260045.app790958.R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(net.mivorio.dev260045.app790958.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(net.mivorio.dev260045.app790958.R.id.share);
        }

        if (this.refreshNeeded) {
            this.refreshItem = menu.findItem(net.mivorio.dev260045.app790958.R.id.refresh);
            if (this.progressWhenReady) {
                this.startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(net.mivorio.dev260045.app790958.R.id.refresh);
        }

        boolean retValue = super.onCreateOptionsMenu(inflater, menu, false);
        return retValue;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout linearLayout = (LinearLayout) findViewById(net.mivorio.dev260045.app790958.R.id.contentAdLayout);
        AdHelper.loadContentAd(this, linearLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels any info fetch and stops the blinker so neither acts on this activity after it
        // is gone. The service reference is dropped here, while the binding itself was released in
        // onStop.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        // The shuffle cases leave handled false, so the superclass also receives those items after
        // the mode is set.
        switch (itemId) {
            case net.mivorio.dev260045.app790958.R.id.stop:
                if (this.audioService != null) {
                    Intent intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                    this.startService(intent);
                }

                handled = true;
                break;
            case net.mivorio.dev260045.app790958.R.id.shuffle_mode_off:
                this.setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case net.mivorio.dev260045.app790958.R.id.shuffle_mode_on:
                this.setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case net.mivorio.dev260045.app790958.R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app790958.R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app790958.R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case net.mivorio.dev260045.app790958.R.id.goto_current_track:
                Toast.makeText(this, net.mivorio.dev260045.app790958.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case net.mivorio.dev260045.app790958.R.id.share:
                // With a track in the service, the now-playing text, unless it is the no_track
                // placeholder, is wrapped in listening_to, and a remote item's URI is appended.
                // Otherwise the playlist's current item goes through describeItem, and empty text
                // falls back to the app title.
                String trackInfo = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(this.getString(net.mivorio.dev260045.app790958.R.string.no_track))) {
                        trackInfo = this.getString(net.mivorio.dev260045.app790958.R.string.listening_to, trackTitle);
                    }

                    AudioItem audioItem = this.audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (trackInfo.length() > 0) {
                            trackInfo = trackInfo + " ";
                        }

                        trackInfo = trackInfo + audioItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    trackInfo = this.describeItem(this.playlist.getCurrentItem());
                }

                String msg;
                if (trackInfo.length() == 0) {
                    msg = this.getString(net.mivorio.dev260045.app790958.R.string.listening_to, AppTitles.getTitle(this, this.themeIndex));
                } else {
                    msg = trackInfo;
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", msg);
                this.startActivity(intent);
                handled = true;
                break;
            case net.mivorio.dev260045.app790958.R.id.refresh:
                // Saves the scroll position and state first, so refreshAdapter can scroll back to
                // it when the expanded playlist arrives.
                this.savePlaybackState();
                this.expandPlaylist();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                handled = true;
        }

        boolean result;
        if (!handled) {
            result = super.onOptionsItemSelected(item);
        } else {
            result = true;
        }

        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores scroll position, state and index each time the screen leaves the foreground.
        this.savePlaybackState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before each showing of a managed dialog. For dialog 2 it fills the title, falling
        // back to track_has_no_title, and sets the artist, album, year, stream and description
        // rows, hiding heading, line and text together when a value is null or empty. For dialog 3
        // it starts the fetch for trackInfoItem.
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                View item = this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.title_text);
                TextView textView;
                if (item != null) {
                    textView = (TextView) item;
                    String dialogText;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        dialogText = this.trackInfoTitle;
                    } else {
                        dialogText = this.getString(net.mivorio.dev260045.app790958.R.string.track_has_no_title);
                    }

                    textView.setText(dialogText);
                }

                View artistHeadingView = this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.artist_heading);
                View artistLineView = this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.artist_line);
                TextView artistTextView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setText(this.trackInfoArtist);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }

                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }

                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                View albumHeadingView = this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.album_heading);
                View albumLineView = this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.album_line);
                TextView albumTextView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.VISIBLE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setText(this.trackInfoAlbum);
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeadingView != null) {
                        albumHeadingView.setVisibility(View.GONE);
                    }

                    if (albumLineView != null) {
                        albumLineView.setVisibility(View.GONE);
                    }

                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                }

                View yearHeadingView = this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.year_heading);
                View yearLineView = this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.year_line);
                TextView yearTextView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.VISIBLE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setText(this.trackInfoYear);
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeadingView != null) {
                        yearHeadingView.setVisibility(View.GONE);
                    }

                    if (yearLineView != null) {
                        yearLineView.setVisibility(View.GONE);
                    }

                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeadingView = this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.shoutcast_heading);
                View shoutcastLineView = this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setText(this.trackInfoShoutcast);
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeadingView != null) {
                        shoutcastHeadingView.setVisibility(View.GONE);
                    }

                    if (shoutcastLineView != null) {
                        shoutcastLineView.setVisibility(View.GONE);
                    }

                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeadingView = this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.description_heading);
                View descriptionLineView = this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.description_line);
                TextView descriptionTextView = (TextView) this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.VISIBLE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setText(this.trackInfoDescription);
                        descriptionTextView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll happens after the new description text has been
                            // laid out; scrolling at once would use the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio230701.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeadingView != null) {
                        descriptionHeadingView.setVisibility(View.GONE);
                    }

                    if (descriptionLineView != null) {
                        descriptionLineView.setVisibility(View.GONE);
                    }

                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }

                return;
            }
        } else if (id == 3) {
            final AudioItem audioItem = this.trackInfoItem;
            if (audioItem != null) {
                String itemUrl = audioItem.uri;
                // Live streams use StreamInfoTask2, unless their URL equals lastBadHtml, in which
                // case empty info is shown at once without a network request.
                if (audioItem.type.isLiveStream()) {
                    if (this.isNewBadPage(itemUrl)) {
                        this.trackInfoItem = audioItem;
                        StreamInfoTask2.ResultListener shoutcastListener = new Radio230701_TrackInfoResultListener(this, audioItem);
                        StreamInfoTask2 trackInfoTaskStream = new StreamInfoTask2(shoutcastListener);
                        this.trackInfoTask = trackInfoTaskStream;
                        trackInfoTaskStream.execute(new String[]{itemUrl});
                    } else {
                        this.showTrackInfo(audioItem, ShoutcastInfo.empty());
                    }

                    return;
                }

                this.trackInfoItem = audioItem;
                LoadCallback shoutcastInfoListener = new Radio230701_TrackInfoLoadCallback(this, audioItem);
                // Assets are opened as a file descriptor from the app's assets, under the playlist
                // folder when one is set. Folder "music" and uri "a.mp3" give "music/a.mp3".
                // openFd throws an IOException for an asset it cannot open.
                if (audioItem.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(shoutcastInfoListener);
                    this.trackInfoTask = assetInfoTask;

                    try {
                        String resourceName = audioItem.uri;
                        String plistFolder = this.playlist != null ? this.playlist.folder : null;
                        String expandedPath;
                        if (plistFolder != null && !"".equals(plistFolder)) {
                            expandedPath = plistFolder + "/" + resourceName;
                        } else {
                            expandedPath = resourceName;
                        }

                        assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(expandedPath)});
                    } catch (IOException e) {
                        // The failure path clears the request, then posts removal of the progress
                        // dialog together with a file-not-found toast.
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.trackInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio230701.this.removeDialog(3);
                                    String fileNotFound = Radio230701.this.getString(net.mivorio.dev260045.app790958.R.string.error_file_not_found);
                                    Toast.makeText(Radio230701.this, fileNotFound, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                } else {
                    // Other items are probed by StreamInfoTask using their URI.
                    StreamInfoTask streamInfoTask = new StreamInfoTask(shoutcastInfoListener);
                    this.trackInfoTask = streamInfoTask;
                    streamInfoTask.execute(new String[]{itemUrl});
                }

            } else {
                // Without an item to fetch, the progress dialog is removed and a file-not-found
                // error is shown.
                if (this.handler != null) {
                    this.handler.post(new Runnable() {
                        @Override
                        public final void run() {
                            Radio230701.this.removeDialog(3);
                            String fileNotFound = Radio230701.this.getString(net.mivorio.dev260045.app790958.R.string.error_file_not_found);
                            Toast.makeText(Radio230701.this, fileNotFound, Toast.LENGTH_LONG).show();
                        }
                    });
                }

            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Finishes a storage-permission request from handleStorageRequest. A grant for code 1, 2
        // or 3 sets the ringtone, notification or alarm sound (type 1, 2 or 4) for the stored
        // position. An empty grantResults, as from an interrupted request, counts as refused, and
        // the pending fields are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    break;
                }

                this.setRingtone(this.pendingRequestType, 1);
                break;
            case 2:
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    break;
                }

                this.setRingtone(this.pendingRequestType, 2);
                break;
            case 3:
                if (grantResults.length <= 0 || grantResults[0] != 0) {
                    break;
                }

                this.setRingtone(this.pendingRequestType, 4);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        this.pendingRequestCode = -1;
        this.pendingRequestType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // An expandable playlist is refreshed on return from the background: it is expanded again
        // if the manager last expanded it, or reloaded with a 24-hour max age if it was saved.
        // AdHelper.reset runs only on this path.
        if (this.playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio230701_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long twentyFourHours = 86400000L;
                this.loadPlaylist(twentyFourHours);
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
        // Marks a configuration change in progress; onPause clears the flag.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves what onCreate restores. The description's scroll offset is read from the live view
        // only while the info dialog is showing; otherwise the key is absent and onCreate's
        // default of 0 applies.
        super.onSaveInstanceState(outState);
        if (this.trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.trackInfoItem);
        }

        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View scrollView = this.trackInfoView.findViewById(net.mivorio.dev260045.app790958.R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        // Binds to AudioService at most once per start, sending the START action with player type
        // 3, and BIND_AUTO_CREATE creates the service if needed.
        if (!this.serviceBound && !this.serviceBindRequested) {
            this.serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.audioConnection, 1);
        }

        // Each receiver is created and registered only while its field is null. onStop unregisters
        // it and nulls the field, which keeps each registration paired with one removal.
        if (this.audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new Radio230701.AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, intentFilter);
            }
        }

        if (this.setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new Radio230701.SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230701.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.Radio230701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.Radio230701.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.Radio230701.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app790958.Radio230701.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new Radio230701.PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // audioService survives onStop, so the controls are synced from it before the new binding
        // completes.
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        // Saves an expandable playlist unless the manager is already saving, cancels the cache
        // sync, then unbinds and unregisters all three receivers. It also ends the progress loop,
        // drops the title and seek bar references so the next start looks them up again, and stops
        // the refresh spinner.
        super.onStop();
        if (this.playlistExpandable && !Radio230701_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }

        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }

        // Unbinding, also of a bind still pending, resets both flags so that onStart binds again.
        if (this.serviceBound || this.serviceBindRequested) {
            this.unbindService(this.audioConnection);
            this.serviceBound = false;
            this.serviceBindRequested = false;
        }

        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }

        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        if (this.currentTimeView != null) {
            this.currentTimeView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }

        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshSpinner();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int bodyTextColor) {
        // A background of -1 keeps the current colour of the control strip. The text colour goes
        // to applyToolbarColor, where -1 means the theme colour.
        if (backgroundColor != -1) {
            this.toolbarColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout) this.findViewById(net.mivorio.dev260045.app790958.R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
        }

        this.applyToolbarColor(bodyTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        this.setContentView(net.mivorio.dev260045.app790958.R.layout.audio_main);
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
     * Handles the manager's results. A loaded or expanded playlist replaces the current one with
     * repeat OFF and the stored shuffle mode, takes over the service's index and state, and
     * refills the list. When the service was idle or on this playlist, the new one also becomes
     * the service's playlist. A load that finds nothing falls back to expansion, and an expansion
     * error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist playlist;
            boolean samePlaylist;
            if ("net.mivorio.dev260045.app790958.Radio230701.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service with
                // the previous playlist. It is true when the service has no playlist or already
                // holds this one.
                samePlaylist = Radio230701.this.audioService != null && (Radio230701.this.audioService.getPlaylist() == null || Radio230701.this.audioService.getPlaylist().isSamePlaylist(Radio230701.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio230701.this.getPlaylistMode();
                playlist = Radio230701_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio230701.this.playlist = playlist;
                    Radio230701.this.playlist.repeatMode = repeatMode;
                    Radio230701.this.playlist.shuffleMode = shuffleMode;
                    Radio230701.this.replaceWithPlaylistState(Radio230701.this.playlist);
                    Radio230701.this.refreshAdapter();
                    // A loaded playlist is written back at once. For an expanded playlist, the
                    // expansion already asked the manager to save through SAVE_AFTER_EXPANDING.
                    Radio230701.this.savePlaylist();
                    if (samePlaylist) {
                        Radio230701.this.audioService.setPlaylist(Radio230701.this.playlist);
                        Radio230701.this.audioService.playerType = 3;
                    }

                    Radio230701.this.refreshPlaybackUi();
                    if (Radio230701.this.audioService != null && Radio230701.this.isCurrentPlaylistPlaying()) {
                        AudioService.PlaybackState playbackState = Radio230701.this.audioService.getState();
                        if (playbackState == AudioService.PlaybackState.Paused && Radio230701.this.blinker != null) {
                            Radio230701.this.blinker.start();
                        }
                    }
                }

            } else if ("net.mivorio.dev260045.app790958.Radio230701.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Radio230701.this.expandPlaylist();
            } else if ("net.mivorio.dev260045.app790958.Radio230701.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                samePlaylist = Radio230701.this.audioService != null && (Radio230701.this.audioService.getPlaylist() == null || Radio230701.this.audioService.getPlaylist().isSamePlaylist(Radio230701.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio230701.this.getPlaylistMode();
                playlist = Radio230701_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio230701.this.playlist = playlist;
                    Radio230701.this.playlist.repeatMode = repeatMode;
                    Radio230701.this.playlist.shuffleMode = shuffleMode;
                    Radio230701.this.replaceWithPlaylistState(Radio230701.this.playlist);
                    Radio230701.this.refreshAdapter();
                    if (samePlaylist) {
                        Radio230701.this.audioService.setPlaylist(Radio230701.this.playlist);
                        Radio230701.this.audioService.playerType = 3;
                    }
                }

                Radio230701.this.stopRefreshSpinner();
            } else if (!"net.mivorio.dev260045.app790958.Radio230701.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "net.mivorio.dev260045.app790958.Radio230701.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
                    switch (statusValue) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Radio230701.this.stopRefreshSpinner();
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

    /**
     * Mirrors AudioService broadcasts in the control strip, and ignores them unless the service
     * holds this playlist. State changes update buttons, blinker, time and title, then redraw the
     * list; position changes move the seek bar and time; now-playing text updates the title;
     * errors show their message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio230701.this.isCurrentPlaylistPlaying()) {
                return;
            }

            String state;
            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                state = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                // valueOf throws NullPointerException for a null STATE extra and
                // IllegalArgumentException for a name that is not a PlaybackState constant.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Playing:
                        Radio230701.this.refreshPlaybackUi();
                        Radio230701.this.updatePlayPauseButtons(true);
                        if (Radio230701.this.blinker != null && Radio230701.this.currentTimeView != null) {
                            Radio230701.this.blinker.stop();
                            Radio230701.this.currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        Radio230701.this.updatePlayPauseButtons(false);
                        if (Radio230701.this.blinker != null) {
                            Radio230701.this.blinker.start();
                        }
                        break;
                    case Stopped:
                        if (Radio230701.this.seekBar == null) {
                            Radio230701.this.seekBar = (SeekBar) Radio230701.this.findViewById(net.mivorio.dev260045.app790958.R.id.seekbar);
                        }

                        if (Radio230701.this.seekBar != null) {
                            Radio230701.this.seekBar.setProgress(0);
                        }

                        Radio230701.this.setTimeText("0:00");
                        Radio230701.this.updatePlayPauseButtons(false);
                        if (Radio230701.this.blinker != null && Radio230701.this.currentTimeView != null) {
                            Radio230701.this.blinker.stop();
                            Radio230701.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // After a stop, a real track title is cleared to empty, while the no_track
                        // placeholder stays.
                        if (Radio230701.this.statusText != null && !Radio230701.this.statusText.equals(Radio230701.this.getString(net.mivorio.dev260045.app790958.R.string.no_track))) {
                            Radio230701.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (Radio230701.this.audioService != null) {
                            Radio230701.this.setTrackTitle(Radio230701.this.audioService.getNowPlayingText());
                        }

                        // Preparing already shows the pause button and resets seek bar and time,
                        // so the strip looks like playback from the start of the track.
                        Radio230701.this.updatePlayPauseButtons(true);
                        if (Radio230701.this.blinker != null && Radio230701.this.currentTimeView != null) {
                            Radio230701.this.blinker.stop();
                            Radio230701.this.currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (Radio230701.this.seekBar != null) {
                            Radio230701.this.seekBar.setProgress(0);
                        }

                        Radio230701.this.setTimeText("0:00");
                        break;
                    default:
                        break;
                }

                // Every row is redrawn after a state change, so the rows follow playback.
                RecyclerView.Adapter adapter = Radio230701.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio230701.this.seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    Radio230701.this.seekBar.setProgress(position);
                    Radio230701.this.setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    Radio230701.this.setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text is blanked while the
                // service is stopped and the title is not the placeholder, which keeps the title
                // cleared after a stop.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = Radio230701.this.getString(net.mivorio.dev260045.app790958.R.string.no_track);
                } else if (Radio230701.this.audioService != null && Radio230701.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio230701.this.statusText != null && !Radio230701.this.statusText.equals(Radio230701.this.getString(net.mivorio.dev260045.app790958.R.string.no_track))) {
                    nowPlayingText = "";
                }

                Radio230701.this.setTrackTitle(nowPlayingText);
            } else if (!"net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)) {
                if ("net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                    state = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                    if (state != null) {
                        Radio230701.this.setTrackTitle(state);
                    }
                }
            }

        }
    }

    /**
     * Background pass that reconciles each playlist item's cache record with the files on storage
     * and with the service's playback. radio must be assigned before execute, since doInBackground
     * dereferences it at once. The result is true when any record changed, and onPostExecute then
     * redraws the list unless the task was cancelled. The loops test isCancelled for each item, so
     * cancelling the task in onStop ends them early.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio230701 radio;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (this.radio.playlist != null && this.radio.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isStorageAvailable();
                boolean downloadAllowed = NetworkState.isDownloadAllowed();
                if (this.radio.audioService != null) {
                    boolean currentPlaylistPlaying = this.radio.playlist.isSamePlaylist(this.radio.audioService.getPlaylist());
                    // With another playlist in the service, AudioItem.empty() is compared instead,
                    // so no row counts as the one being played.
                    AudioItem audioItemBeingPlayed = currentPlaylistPlaying ? this.radio.audioService.getCurrentItem() : AudioItem.empty();
                    int playlistCount = this.radio.playlist.size();

                    for (int i = 0; i < playlistCount && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = this.radio.playlist.getItem(i);
                        if (playlistItem != null) {
                            String sourceUrl = playlistItem.uri;
                            boolean thisItemPlaying = playlistItem.isSameAs(audioItemBeingPlayed);
                            if (this.radio.audioCacheService.isTracked(sourceUrl)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getItem(sourceUrl);
                                // A record flagged as cached whose file is gone loses the flag. A
                                // DOWNLOADED record without the flag gets it when the file exists,
                                // or goes back to NONE when it does not. Unavailable storage
                                // counts as a missing file.
                                if (cacheItem.cached) {
                                    boolean fileAvailable = storageAvailable && this.radio.isCachedFile(cacheItem.fileName);
                                    if (!fileAvailable) {
                                        this.radio.audioCacheService.setFlag(sourceUrl, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileAvailable = storageAvailable && this.radio.isCachedFile(cacheItem.fileName);
                                    if (fileAvailable) {
                                        this.radio.audioCacheService.setFlag(sourceUrl, true);
                                    } else {
                                        this.radio.audioCacheService.setState(sourceUrl, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // QUEUED items start downloading only when downloads are allowed.
                                // A PLAYING or STREAMING record on a row that is not the service's
                                // current item goes back to STOPPED.
                                if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (playlistItem.isDownloadable() && !playlistItem.type.isLiveStream()) {
                                        this.radio.audioCacheService.download(playlistItem.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!currentPlaylistPlaying || !thisItemPlaying)) {
                                    this.radio.audioCacheService.setState(sourceUrl, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current item's record follows the service: STREAMING or PLAYING
                            // while it plays, PAUSED while it is paused.
                            if (currentPlaylistPlaying && thisItemPlaying) {
                                if (this.radio.audioService.isPlaying()) {
                                    changed = true;
                                    if (this.radio.audioService.isStreaming()) {
                                        this.radio.audioCacheService.setState(sourceUrl, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.radio.audioCacheService.setState(sourceUrl, CacheItem.CacheState.PLAYING);
                                    }
                                } else if (this.radio.audioService.isPaused()) {
                                    changed = true;
                                    this.radio.audioCacheService.setState(sourceUrl, CacheItem.CacheState.PAUSED);
                                }
                            }
                        }
                    }
                } else {
                    int playlistCount = this.radio.playlist.size();

                    // Without the audio service, only the cached flag and the file's presence are
                    // reconciled. continue skips rows with nothing to fix, so they do not set
                    // changed.
                    for (int i = 0; i < playlistCount && !this.isCancelled(); ++i) {
                        AudioItem playlistItem = this.radio.playlist.getItem(i);
                        if (playlistItem != null) {
                            String sourceUrl = playlistItem.uri;
                            if (this.radio.audioCacheService.isTracked(sourceUrl)) {
                                CacheItem cacheItem = this.radio.audioCacheService.getItem(sourceUrl);
                                if (cacheItem.cached) {
                                    boolean fileAvailable = storageAvailable && this.radio.isCachedFile(cacheItem.fileName);
                                    if (!fileAvailable) {
                                        this.radio.audioCacheService.setFlag(sourceUrl, false);
                                    } else {
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }

                                    boolean fileAvailable = storageAvailable && this.radio.isCachedFile(cacheItem.fileName);
                                    if (fileAvailable) {
                                        this.radio.audioCacheService.setFlag(sourceUrl, true);
                                    } else {
                                        this.radio.audioCacheService.setState(sourceUrl, CacheItem.CacheState.NONE);
                                    }
                                }

                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.radio.playlist != null) {
                AudioCacheService service = this.radio.audioCacheService;
            }

            // The flag is boxed for the untyped AsyncTask result, and onPostExecute unboxes it.
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!this.isCancelled() && changed && this.radio.recyclerView != null) {
                RecyclerView.Adapter adapter = this.radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }

        }
    }
}
