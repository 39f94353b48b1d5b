/*
 * Runs a radio playlist screen that shows a playlist in a RecyclerView and controls playback
 * through a bound AudioService, sending it play, pause, stop, previous and next intents. The
 * playlist is built from resource arrays or loaded and expanded by Radio230592_PlaylistManager.
 * Its results come back as local broadcasts, which replace this.playlist and hand it to the
 * service. A second receiver turns service state, position and now-playing text into control-bar
 * updates. onStart binds the service and registers the receivers and onStop undoes both, so these
 * broadcast-driven updates arrive only between those calls. Long-press menu actions open
 * track-info dialogs, set ringtones after two permission steps, share text and manage cache
 * downloads.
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
 * Acts as its own click listener for the control buttons and as the adapter's item-click and
 * context-menu listener, so taps and long-presses on rows come back to onItemClick and
 * onItemContextMenu carrying the row index.
 */
public class Radio230592 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    /**
     * Static, so every instance shares one checker; isParentReachable asks it about the "material"
     * parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    private static boolean enabled = true;


    /**
     * Set from the binder in playerConnection and cleared in onDestroy. Binding is asynchronous,
     * so nearly every playback path checks it for null before use.
     */
    private AudioService audioService;
    private ServiceConnection playerConnection;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Written only by cacheConnection. While it is null, the download and delete menu actions fall
     * back to starting AudioCacheService with an explicit intent, and cancelling a download does
     * nothing.
     */
    private AudioCacheService audioCacheService;
    private ServiceConnection cacheConnection;
    private boolean cacheBound;

    private Radio230592.CacheSyncTask cacheTask;
    private View trackInfoView;
    /**
     * Texts for the track-info dialog (id 2). fetchTrackInfo or the LoadCallback in
     * onPrepareDialog fill them, onPrepareDialog copies them into trackInfoView, and
     * onSaveInstanceState and onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and cleared when the fetch
     * ends or is cancelled. It is saved as GettingTrackInfo, so a recreated activity counts the
     * fetch as still running.
     */
    AudioItem pendingTrackItem;
    int iconRes;
    TrackInfoTask metadataTask;
    /**
     * Uri of the last live stream whose status lookup gave no usable info. isNewHtml returns false
     * for this uri, so onPrepareDialog goes straight to fetchTrackInfo with empty info instead of
     * starting another StreamInfoTask2 for the same stream.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource track lists need expanding by the playlist manager. The list is then
     * loaded, expanded and saved through the manager instead of being built in place, and
     * onRestart and onStop act only in this case.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    private boolean retainedInstance;
    protected RecyclerView recycler;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers a refresh spinner that was requested before the options menu existed;
     * onCreateOptionsMenu calls updateRefreshMenu again when this is set.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. onCreate sets it only for
     * expandable playlists, and it is saved across recreation.
     */
    private boolean needRefresh;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheHelper cacheHelper;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * These two carry a ringtone request across the permission dialogs and the settings screen.
     * pendingRequestCode is the menu group (1 ringtone, 2 notification, 3 alarm) and
     * pendingRingtoneType holds the playlist index of the chosen row. -1 in either field means
     * nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingRingtoneType = -1;
    private PlayerType playerType;
    /**
     * Reused by showToast, so a new message replaces the text of the toast on screen rather than
     * queueing a second toast.
     */
    private Toast toast;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    /**
     * controlColor tints the control-bar icons and text. applyToolbarColor overwrites it and
     * derives themedColor from it, and toolbarColor is the control-bar background set in
     * onToolbarSwatchReady.
     */
    private int controlColor;
    private int toolbarColor;
    private int themedColor;
    /**
     * serviceBinding marks a bindService call whose connection has not arrived yet. onStart checks
     * both flags to avoid binding twice, and onStop unbinds if either one is set.
     */
    private boolean serviceBound;
    private boolean serviceBinding;
    /**
     * These flags gate the context-menu entries. The constructor turns ringtone, notification and
     * alarm off and share on. onContextItemSelected checks the same flags again before acting.
     */
    private boolean showRingtoneItem;
    private boolean showNotificationItem;
    private boolean showAlarmItem;
    private boolean showShareItem;
    private boolean showShareAction;
    /**
     * Last text passed to setTrackTitle. It is saved as StatusText and compared with the no_track
     * string to decide whether a stop clears the title.
     */
    private String statusText;
    private Blinker blinker;
    private boolean blinkVisible;
    /**
     * Bound to the looper of the thread that constructs the activity. It is used to post dialog
     * work from task callbacks.
     */
    private final Handler handler = new Handler();
    private int rotation;
    /**
     * Track index from the AutoPlayTrack intent extra on a fresh start, or -1 when there is none.
     * It is consumed once by whichever of the service connection or refreshPlaylistView first sees
     * both a playlist and a service.
     */
    private int autoPlayTrack;

    public Radio230592() {
        this.needRefresh = false;
        this.showingTrackInfo = false;
        this.playlist = null;
        this.cacheHelper = null;
        this.seekBar = null;
        this.trackTitleView = null;
        this.timeCurrentView = null;
        this.controlColor = -536870913;
        this.themedColor = -536870913;
        this.serviceBound = false;
        this.serviceBinding = false;
        this.showRingtoneItem = false;
        this.showNotificationItem = false;
        this.showAlarmItem = false;
        this.showShareItem = true;
        this.showShareAction = true;
        this.blinkVisible = false;
        this.rotation = -1;
        this.autoPlayTrack = -1;
        this.iconRes = -1;
        this.toast = null;
        this.playerType = PlayerType.STREAM;
        // On connect, the cache service is pointed at audio_cache.dat and this screen's
        // Radio230592_cache.dat is merged into it, so the shared cache knows this playlist's
        // entries.
        cacheConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder binder) {
                AudioCacheService service = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
                Radio230592.this.audioCacheService = service;
                Radio230592.this.cacheBound = true;
                service.changeCacheFile("audio_cache.dat");
                service.mergeCacheFile("Radio230592_cache.dat");
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                Radio230592.this.cacheBound = false;
                Radio230592.this.cacheHelper = null;
            }
        };
        playerConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
                // The binder carries a reference to the service; the code below allows for it to
                // yield null.
                Radio230592.this.audioService = (AudioService) ((ServiceBinder) iBinder).serviceRef.get();
                Radio230592.this.serviceBound = true;
                Radio230592.this.refreshPlaybackUi();
                // A service already paused on this playlist restarts the blinking time text,
                // matching what the Paused broadcast would do.
                if (Radio230592.this.audioService != null && Radio230592.this.isPlayingThisPlaylist()
                        && Radio230592.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (Radio230592.this.blinker != null) {
                        Radio230592.this.blinker.start();
                    }
                }
                // Three cases follow. If the service holds no tracks, it takes this playlist. If
                // it holds the same playlist, this activity adopts the service's instance with its
                // current index and state and pushes it into the adapter. If it holds another
                // playlist, that list keeps playing untouched.
                if (Radio230592.this.playlist != null && Radio230592.this.audioService != null) {
                    Playlist audioServicePlaylist = Radio230592.this.audioService.getPlaylist();
                    if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                        Radio230592.this.audioService.setPlaylist(Radio230592.this.playlist);
                        // 3 is the player type every playback path in this class sets, and the
                        // play intents send the same number as PLAYER_TYPE.
                        Radio230592.this.audioService.playerType = 3;
                        Radio230592.this.audioService.setAutoResume(false);
                    } else if (Radio230592.this.playlist.isSamePlaylist(audioServicePlaylist)) {
                        Radio230592.this.playlist = audioServicePlaylist;
                        Radio230592.this.audioService.playerType = 3;
                        Radio230592.this.audioService.setAutoResume(false);
                        PlaylistAdapter playlistAdapter = (PlaylistAdapter) Radio230592.this.recycler.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                    // An explicit AutoPlayTrack index wins over autoPlayPending, and both are
                    // reset so autoplay happens once. As in refreshPlaylistView it plays only when
                    // the service is stopped, or paused on another playlist. Nothing plays while
                    // this.playlist is still null; refreshPlaylistView handles the request once
                    // the list arrives.
                    if (Radio230592.this.autoPlayTrack >= 0) {
                        if (Radio230592.this.audioService.isStopped() || (Radio230592.this.audioService.isPaused()
                                && !Radio230592.this.playlist.isSamePlaylist(audioServicePlaylist))) {
                            Radio230592.this.playTrack(Radio230592.this.autoPlayTrack);
                        }
                        Radio230592.this.autoPlayTrack = -1;
                        Radio230592.this.autoPlayPending = false;
                    } else if (Radio230592.this.autoPlayPending) {
                        Radio230592.this.playTrack(0);
                        Radio230592.this.autoPlayPending = false;
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Radio230592.this.serviceBound = false;
            }
        };
        // Each tick flips timeCurrentView between visible and invisible, so the time text blinks.
        // The state handlers start the blinker on Paused and stop it on Playing, Preparing and
        // Stopped.
        blinker = new Blinker(new Runnable() {
            @Override
            public final void run() {
                if (Radio230592.this.timeCurrentView != null) {
                    if (Radio230592.this.blinkVisible) {
                        Radio230592.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Radio230592.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    Radio230592.this.blinkVisible = !Radio230592.this.blinkVisible;
                }
            }
        });
    }


    /**
     * Builds the share text for one item. Title "Song" with album "LP", artist "Band" and year
     * "1999" gives "Song (LP, Band, 1999)". Artist and year alone give "Song (Band, 1999)", and
     * year alone gives "Song (1999)". A playable item gets its url appended after a space. With no
     * title the url alone is used; with neither, the result is empty.
     */
    private String listeningText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String year = audioItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    String details = title + " (";
                    if (hasAlbum) {
                        details = details + album;
                        if (hasArtist) {
                            details = details + ", " + artist;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasArtist) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + artist;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                if (audioItem.isRemote()) {
                    text = (title.length() > 0 ? title + " " : title) + audioItem.uri;
                } else {
                    text = title;
                }
            } else {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text = audioItem.uri;
                }
            }
        }
        // The details string is wrapped in the listening_to resource. An empty result stays empty,
        // so callers can substitute the app title.
        return text.length() > 0 ? getString(R.string.listening_to, text) : "";
    }

    /**
     * First step of setting a sound. If storage write access is granted, setRingtone runs at once.
     * Otherwise the permission is requested, after a confirm dialog when the platform says a
     * rationale should be shown. The request code and row index are stored first, so
     * onRequestPermissionsResult can finish with the same values.
     */
    private void requestRingtonePermission(int requestCode, int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        // -1 and -2 are the dialog's positive and negative buttons. Only OK goes
                        // on to the system permission request, and it reuses pendingRequestCode as
                        // that request's code.
                        switch (i) {
                            case -2:
                                Radio230592.this.pendingRequestCode = -1;
                                Radio230592.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio230592.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio230592.this.pendingRequestCode);
                                return;
                            default:
                                Radio230592.this.pendingRequestCode = -1;
                                Radio230592.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        Radio230592.this.pendingRequestCode = -1;
                        Radio230592.this.pendingRingtoneType = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Request codes map to platform ringtone types. For example, the alarm entry arrives as
        // request code 3 with row 5 and becomes setRingtone(5, 4).
        switch (requestCode) {
            case 1:
                setRingtone(ringtoneType, 1);
                break;
            case 2:
                setRingtone(ringtoneType, 2);
                break;
            case 3:
                setRingtone(ringtoneType, 4);
                break;
        }
        // The granted path has finished, so the pending pair goes back to -1.
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    /**
     * Asks the playlist manager service to load Radio230592_playlist.json, passing maxAgeMs as the
     * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver listens for the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED outcome.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230592.PlaylistManager.action.LOAD", null, this, Radio230592_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230592_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissal by
     * back or an outside tap goes to cancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Last step of a track-info request. It clears the task and the pending item, then, on the
     * handler's thread, closes progress dialog 3, fills the info fields and opens info dialog 2.
     * Artist, album and year are blanked because stream info has none.
     */
    void fetchTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.metadataTask = null;
        this.pendingTrackItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Radio230592.this.removeDialog(3);
                    String infoText;
                    // Compared by identity with ShoutcastInfo.empty(), the same marker
                    // onPrepareDialog passes when it skips or fails the fetch. In that case only
                    // the item title is shown, with no stream section.
                    if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                        Radio230592.this.trackInfoTitle = audioItem.title;
                        infoText = "";
                    } else {
                        // Example: station title Jazz with song Blue becomes Jazz, two line
                        // separators, then Blue, so the song sits under a blank line. The stream
                        // section has five lines: online or offline status, current and unique
                        // listeners, peak listeners, max listeners and bitrate.
                        String system = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            Radio230592.this.trackInfoTitle = audioItem.title + system + system + shoutcastInfo.getSongTitle();
                        } else {
                            Radio230592.this.trackInfoTitle = audioItem.title;
                        }
                        StringBuilder append = new StringBuilder().append(Radio230592.this.getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(system).append(Radio230592.this.getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners))).append(system).append(Radio230592.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners))).append(system).append(Radio230592.this.getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners))).append(system);
                        infoText = append.append(Radio230592.this.getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate))).toString();
                    }
                    Radio230592.this.trackInfoShoutcast = infoText;
                    Radio230592.this.trackInfoArtist = "";
                    Radio230592.this.trackInfoAlbum = "";
                    Radio230592.this.trackInfoYear = "";
                    Radio230592.this.trackInfoDescription = audioItem.description;
                    // New content starts at the top. Only onSaveInstanceState records a different
                    // offset, for an info dialog that is already open.
                    Radio230592.this.trackInfoScrollY = 0;
                    Radio230592.this.showingTrackInfo = true;
                    Radio230592.this.showDialog(2);
                    Radio230592.this.isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True when the uri is non-null and differs from lastBadHtml. While lastBadHtml is null, every
     * non-null uri counts as new.
     */
    private boolean isNewHtml(String same) {
        return same != null && !same.equals(this.lastBadHtml);
    }

    /**
     * Applies the shuffle mode to this activity's playlist and to whatever playlist the service
     * holds, even if that is another one. The mode name is then stored under PLAYLIST_MODE, where
     * getPlaylistMode reads it for later loads and builds. commit writes synchronously before the
     * toast shows.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String toastText) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }

        Playlist currentPlaylist = null;
        if (this.audioService != null) {
            currentPlaylist = this.audioService.getPlaylist();
        }

        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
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

    /**
     * Works like setPlaylistMode for repeat. The service gets the mode through setRepeatMode and
     * the name is stored under REPEAT_MODE. The receivers and builders in this class set
     * RepeatMode.OFF on every newly loaded list.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String msg) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }

        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }
    }

    /**
     * Returns true only when the cache service is connected and the file at the path it resolves
     * for the name exists. An empty name or a missing service gives false without touching the
     * disk.
     */
    private boolean isCachedFile(String file) {
        return this.audioCacheService != null
                && file != null && file.length() > 0
                && new File(this.audioCacheService.getPath(file)).exists();
    }

    /**
     * Handles a missing system write-settings permission before a sound is set. OK opens the
     * system settings screen for this package with request code 0x32 (50), and onActivityResult
     * case 50 resumes through requestRingtonePermission with the pending pair. Cancel or back
     * clears the pair.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int ringtoneType) {
        this.pendingRequestCode = requestCode;
        this.pendingRingtoneType = ringtoneType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case -2:
                                Radio230592.this.pendingRequestCode = -1;
                                Radio230592.this.pendingRingtoneType = -1;
                                return;
                            case -1:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                                startActivityForResult(intent, 0x32);
                                return;
                            default:
                                Radio230592.this.pendingRequestCode = -1;
                                Radio230592.this.pendingRingtoneType = -1;
                                return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio230592.this.pendingRequestCode = -1;
                        Radio230592.this.pendingRingtoneType = -1;
                    }
                }
        );
    }

    /**
     * Hands the given playlist to the audio service, keeping the service's current track where possible.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = this.audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // An equal service list skips straight to copying the state. Otherwise a list with
                // a different identity returns early and the service keeps it. For the same
                // playlist, the service's current index is reused if it still points at the
                // service's current item. If not, that item is looked up in newPlaylist first by
                // object and then by uri.
                if (!audioServicePlaylist.isEqualTo(this.playlist)) {
                    if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioServicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one that does not fit newPlaylist, leaves newPlaylist's
                    // own current index unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The handed-over playlist carries the state the service is actually in, so UI
                // code that reads playbackState stays consistent after the swap.
                newPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt
     * Radio230592_PlaylistManager.getCurrentPlaylist() as this.playlist. NOT_LOADED falls back to
     * expanding the resource lists. EXPANDED or an ERROR_EXPANDING status stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790958.Radio230592.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before this.playlist is replaced, so it records whether the service was
                // idle or on the old copy of this list. In that case the service is handed the new
                // instance after the sync below.
                boolean playingInSync = Radio230592.this.audioService != null
                        && (Radio230592.this.audioService.getPlaylist() == null || Radio230592.this.audioService.getPlaylist().isSamePlaylist(Radio230592.this.playlist));
                // Each load resets repeat to OFF, while shuffle follows the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio230592.this.getPlaylistMode();
                Playlist currentPlaylist = Radio230592_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio230592.this.playlist = currentPlaylist;
                    Radio230592.this.playlist.repeatMode = repeatMode;
                    Radio230592.this.playlist.shuffleMode = shuffleMode;
                    Radio230592.this.syncServicePlaylist(Radio230592.this.playlist);
                    Radio230592.this.refreshPlaylistView();
                    // The loaded list is written back through the manager, and savePlaylist also
                    // registers it as the manager's current playlist.
                    Radio230592.this.savePlaylist();
                    if (playingInSync) {
                        Radio230592.this.audioService.setPlaylist(Radio230592.this.playlist);
                        Radio230592.this.audioService.playerType = 3;
                    }
                    Radio230592.this.refreshPlaybackUi();
                    // Restarting the blinker keeps the time text blinking while this playlist is
                    // paused.
                    if (Radio230592.this.audioService != null
                            && Radio230592.this.isPlayingThisPlaylist()
                            && Radio230592.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (Radio230592.this.blinker != null) {
                            Radio230592.this.blinker.start();
                        }
                    }
                }

            } else if ("net.mivorio.dev260045.app790958.Radio230592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so the list is rebuilt from the resource arrays
                // and expanded by the manager. The EXPANDED branch below handles that result.
                Radio230592.this.loadPlaylistFromResources();
            } else if ("net.mivorio.dev260045.app790958.Radio230592.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playingInSync = Radio230592.this.audioService != null
                        && (Radio230592.this.audioService.getPlaylist() == null || Radio230592.this.audioService.getPlaylist().isSamePlaylist(Radio230592.this.playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = Radio230592.this.getPlaylistMode();
                Playlist currentPlaylist = Radio230592_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Radio230592.this.playlist = currentPlaylist;
                    Radio230592.this.playlist.repeatMode = repeatMode;
                    Radio230592.this.playlist.shuffleMode = shuffleMode;
                    Radio230592.this.syncServicePlaylist(Radio230592.this.playlist);
                    Radio230592.this.refreshPlaylistView();
                    if (playingInSync) {
                        Radio230592.this.audioService.setPlaylist(Radio230592.this.playlist);
                        Radio230592.this.audioService.playerType = 3;
                    }
                }

                Radio230592.this.stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app790958.Radio230592.PlaylistManager.broadcast.ERROR".equals(action)) {
                PlaylistStatus playlistStatus;
                String statusText = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                // PlaylistStatus.valueOf throws for a name that is not one of its constants. Only
                // ERROR_EXPANDING has a visible effect here.
                if (statusText != null) {
                    playlistStatus = PlaylistStatus.valueOf(statusText);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            Radio230592.this.stopRefreshAnimation();
                            return;
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        default:
                            return;
                    }
                }
            }

        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app790958.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Maps the platform ringtone types 1, 2 and 4 to display names. Any other value throws, so
     * callers must pass the converted type, not the menu group or request code.
     */
    private String ringtoneTypeName(int ringtoneType) {
        switch (ringtoneType) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from scratch. A builder with name, shuffle mode and id is registered
     * as the manager's current playlist. The manager is then asked to expand it from the four
     * parallel resource arrays (files, titles, descriptions, types) and save the result to
     * Radio230592_playlist.json. The id is the class name, the same id the non-expandable path in
     * onCreate gives, so isSamePlaylist can match the two.
     */
    private void loadPlaylistFromResources() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230592.PlaylistManager.action.EXPAND",
                (Uri) null, getApplicationContext(), Radio230592_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio230592/radio_playlist_790958_260045_230592";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio230592_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio230592_track_files);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio230592_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio230592_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio230592_track_types);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230592_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Starts the refresh spinner, or defers it until the menu exists. The EXPANDED or error
        // broadcast stops it.
        updateRefreshMenu();
    }

    /**
     * Stores the first fully visible row as listIndex, using 0 when the layout manager reports -1,
     * together with the playlist's state and current index. Nothing is saved before the layout
     * manager exists. refreshPlaylistView scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (this.layoutManager != null) {
            int pos = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == -1) {
                pos = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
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
     * Most UI updates are gated on this check. isSamePlaylist is used rather than identity, so a
     * different instance of the same playlist still counts.
     */
    private boolean isPlayingThisPlaylist() {
        return (this.audioService != null)
                && (this.playlist != null)
                && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
    }

    /**
     * Below API 23, write-settings access is granted at install, so only newer versions ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }


    /**
     * A missing TelephonyManager counts as having a phone. Otherwise PHONE_TYPE_NONE (0) means no
     * telephony, which hides the ringtone menu entry and makes setRingtone refuse a ringtone.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService("phone");
        return (manager == null) || (manager.getPhoneType() != 0);
    }

    /**
     * Puts the refresh_progress layout into the refresh action when the menu item exists. Before
     * the options menu is built, it only sets progressWhenReady so onCreateOptionsMenu can apply
     * the spinner later.
     */
    private void updateRefreshMenu() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, R.layout.refresh_progress);
            this.progressWhenReady = false;
            return;
        }
        this.progressWhenReady = true;
    }

    /**
     * Clearing progressWhenReady as well keeps a menu built later from showing a spinner for a
     * finished refresh.
     */
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshMenuItem, (android.view.View) null);
        }
        this.progressWhenReady = false;
    }

    /**
     * Syncs the control bar with the service. It does nothing without a service or when the
     * service plays another playlist. The time shows the service position, or 0:00 when the
     * position is -1 or there is no track. While playing, any pending progressRunnable is removed
     * from both views before one is posted for a second later, so only one tick chain runs.
     */
    private void refreshPlaybackUi() {
        if (this.audioService != null) {
            if (!this.isPlayingThisPlaylist()) {
                return;
            }
            int position = 0;
            if (this.audioService.hasTrack()) {
                // The title is reloaded only when trackTitleView has been dropped. playTrack and
                // onStop drop it so their next refresh picks up the new now-playing text.
                if (this.trackTitleView == null) {
                    this.setTrackTitle(this.audioService.getNowPlayingText());
                }
                if ((position = this.audioService.getPosition()) != -1) {
                    this.setTimeText(TimeFormatter.format(position));
                } else {
                    this.setTimeText("0:00");
                }
                if (this.audioService.isPlaying() && this.timeCurrentView != null) {
                    if (this.seekBar != null) {
                        this.seekBar.removeCallbacks(this.progressRunnable);
                    }
                    this.timeCurrentView.removeCallbacks(this.progressRunnable);
                    this.timeCurrentView.postDelayed(this.progressRunnable, 1000);
                }
            } else {
                this.setTimeText("0:00");
            }
            this.updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    /**
     * Shows exactly one of the play and pause buttons. Pause shows only when playing is true and
     * the service is on this playlist. The buttons are looked up lazily, and a missing view is
     * skipped.
     */
    private void updatePlayPauseButtons(final boolean b) {
        boolean b2 = false;
        if (b && this.isPlayingThisPlaylist()) {
            b2 = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Registers this.playlist as the manager's current playlist and asks the manager to save it to
     * Radio230592_playlist.json. The LOADED broadcast path calls this, and so does onStop for
     * expandable lists when no save is running.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230592.PlaylistManager.action.SAVE",
                (Uri) null, this, Radio230592_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230592_playlist.json");
        Radio230592_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * A negative index means no row and is ignored. Any other row is played at once.
     */
    @Override
    public final void onItemClick(final int index) {
        if (index < 0) {
            return;
        }
        this.playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for a valid row. Each entry's group id selects the action and its
     * item id carries the row index, which onContextItemSelected reads back. The track-info entry
     * (group 6) appears only for a non-null item, and the ringtone entry also needs telephony.
     */
    @Override
    public final void onItemContextMenu(final ContextMenu contextMenu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem audioItem = this.playlist.getItem(index);
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                contextMenu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (this.showRingtoneItem) {
                if (this.hasPhoneService()) {
                    contextMenu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                }
            }

            if (this.showNotificationItem) {
                contextMenu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmItem) {
                contextMenu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareItem) {
                contextMenu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230592_activity_title);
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

    /**
     * Only request code 50, from requestWriteSettingsPermission, is handled here. If access is now
     * granted and a request is pending, the flow resumes at requestRingtonePermission. If access
     * is still denied, the pending pair is dropped. Every code still reaches super.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        switch (n) {
            case 50:
                if (this.canWriteSettings()) {
                    if (this.pendingRequestCode != -1 && this.pendingRingtoneType != -1) {
                        this.requestRingtonePermission(this.pendingRequestCode, this.pendingRingtoneType);
                        break;
                    }
                } else {
                    this.pendingRequestCode = -1;
                    this.pendingRingtoneType = -1;
                    break;
                }
                break;
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands this.playlist to the service and starts it at the
     * playlist's current index, or 0 without a playlist. Pause and stop go to the service only
     * when it is known.
     */
    @Override
    public void onClick(final View view) {
        if (view == null) {
            return;
        }
        final int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 3;

                final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
                if (this.playlist != null) {
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", this.playlist.getCurrentIndex());
                } else {
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", 0);
                }
                intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                this.startService(intent);

                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it plays this playlist. Otherwise
            // they just move the local current index and redraw, so the next play starts from
            // there.
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getPreviousAction(), (Uri) null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.previous();
                final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (id == R.id.next) {
            if (this.isPlayingThisPlaylist()) {
                this.startService(new Intent(this.audioService.getNextAction(), (Uri) null, this, this.audioService.getClass()));
            } else if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceReason.MANUAL);
                final RecyclerView.Adapter adapter2 = this.recycler.getAdapter();
                if (adapter2 != null) {
                    adapter2.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The saved preference serves as the current shuffle value, and the toggle switches
            // between the two modes.
            if (this.getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
            // counts as OFF, so the first tap turns on ONE_TRACK.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (this.playlist != null && this.playlist.repeatMode != null) {
                repeatMode = this.playlist.repeatMode;
            }
            switch (repeatMode) {
                case OFF:
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    this.setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        // itemId is the playlist index set in onItemContextMenu, and -1 goes to super.
        // Groups 1 to 3 check write-settings access first. Without it the flow detours through
        // requestWriteSettingsPermission and resumes in onActivityResult.
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 1: {
                if (this.showRingtoneItem) {
                    if (this.canWriteSettings()) {
                        // The second argument is the row index. requestRingtonePermission keeps it
                        // as pendingRingtoneType and later passes it to setRingtone as the item
                        // index.
                        this.requestRingtonePermission(1, itemId);
                    } else {
                        this.requestWriteSettingsPermission(1, itemId);
                    }
                }
                return true;
            }
            case 2: {
                if (this.showNotificationItem) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(2, itemId);
                    } else {
                        this.requestWriteSettingsPermission(2, itemId);
                    }
                }
                return true;
            }
            case 3: {
                if (this.showAlarmItem) {
                    if (this.canWriteSettings()) {
                        this.requestRingtonePermission(3, itemId);
                    } else {
                        this.requestWriteSettingsPermission(3, itemId);
                    }
                }
                return true;
            }
            case 4: {
                if (this.showShareItem) {
                    Intent intent = null;
                    if (this.playlist != null) {
                        final AudioItem item = this.playlist.getItem(itemId);
                        if (item != null) {
                            // When listeningText yields nothing, the app title from AppTitles
                            // fills the listening_to message, so the share sheet never gets empty
                            // text.
                            String listeningText = this.listeningText(item);
                            if (listeningText.length() == 0) {
                                listeningText = this.getString(R.string.listening_to, net.mivorio.dev260045.app790958.AppTitles.getTitle(this, this.iconRes));
                            }
                            intent = new Intent("android.intent.action.SEND");
                            intent.setType("text/plain");
                            intent.putExtra("android.intent.extra.TEXT", listeningText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    }
                    if (intent != null) {
                        this.startActivity(intent);
                    }
                }
                return true;
            }
            // Resets the saved position of a row. For the service's current track on this
            // playlist, the service position is reset too. In every case the cache value for the
            // row's uri is set to 0 when the cache service is bound. The list redraws for the
            // current track or when the cache was updated.
            case 18: {
                boolean b = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        b = true;
                    }
                    boolean b2 = b;
                    if (b) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.audioService.resetPosition();
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setValue(this.playlist.getUri(itemId), 0);
                        }
                    } else {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.setValue(this.playlist.getUri(itemId), 0);
                            b2 = true;
                        }
                    }
                    if (b2) {
                        final RecyclerView.Adapter adapter = this.recycler.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }
            // Both groups play the row, exactly as a tap would.
            case 15:
            case 14: {
                this.playTrack(itemId);
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                return true;
            }
            // Pauses only when the row is the service's current track on this playlist; any other
            // row does nothing.
            case 16: {
                boolean b3 = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        b3 = true;
                    }
                    if (b3) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getPauseAction(), (Uri) null, this, this.audioService.getClass()));
                        return true;
                    }
                }
                return true;
            }
            // Stops only when the row is the service's current track on this playlist; any other
            // row does nothing.
            case 17: {
                boolean b4 = false;
                if (this.audioService != null && this.playlist != null) {
                    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        b4 = true;
                    }
                    if (b4) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoResume(false);
                        this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                        return true;
                    }
                }
                return true;
            }
            // Download-and-play for a downloadable, non-live item. It builds a PLAY intent for
            // this row, wrapped in a PendingIntent, plus a PendingIntent that reloads the playlist
            // file, and passes them to the cache download as its autoplay intent. Without a bound
            // cache service, the same request goes out as a DOWNLOAD intent with AUTOPLAY set.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null && item2.isDownloadable() && !item2.type.isLiveStream()) {
                        // Extras do not count when PendingIntents are matched, so each one gets a
                        // fresh request code to keep it from being merged with one made earlier
                        // for another row.
                        final int next = RequestCodes.next();
                        final Playlist playlist = this.playlist;
                        final String title = item2.title;
                        final Intent intent2 = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", (Uri) null, this, AudioService.class);
                        intent2.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", itemId);
                        intent2.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            intent2.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", playlist.id);
                        }
                        intent2.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX", Radio230592_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent2.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);
                        }
                        final Intent createLoadIntent = Radio230592_PlaylistManager.createLoadIntent(this, "Radio230592_playlist.json");
                        intent2.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), createLoadIntent, 0));
                        final PendingIntent service = PendingIntent.getService(this, next, intent2, 0);
                        if (service != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.startDownload(item2.uri, false, true, service);
                            } else {
                                final Intent intent3 = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                                intent3.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item2.uri);
                                intent3.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                                intent3.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", service);
                                this.startService(intent3);
                            }
                            getAnalyticsEventName();
                            this.getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                        }
                    }
                }
                return true;
            }
            // Download only, with no autoplay, for downloadable non-live items. The request goes
            // through the bound service or else as a DOWNLOAD intent.
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null && item3.isDownloadable() && !item3.type.isLiveStream()) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.download(item3.uri);
                        } else {
                            final Intent intent4 = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item3.uri);
                            intent4.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                            this.startService(intent4);
                        }
                    }
                }
                return true;
            }
            // Cancelling needs the bound cache service; without it the request is dropped.
            case 13: {
                if (this.playlist != null && this.audioCacheService != null) {
                    final AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null) {
                        this.audioCacheService.cancelDownload(item4.uri);
                    }
                }
                return true;
            }
            // Deletes the cached copy through the bound service, or else with a DELETE intent to
            // AudioCacheService.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        if (this.audioCacheService != null) {
                            this.audioCacheService.deleteItem(item5.uri);
                        } else {
                            final Intent intent5 = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", (Uri) null, this.getApplicationContext(), AudioCacheService.class);
                            intent5.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", item5.uri);
                            this.startService(intent5);
                        }
                    }
                }
                return true;
            }
            case 6:
                break;
        }
        // Group 6 (track info) ends here. The item becomes pendingTrackItem and progress dialog 3
        // is shown, and onPrepareDialog for id 3 starts the actual fetch.
        if (this.playlist != null) {
            final AudioItem item6 = this.playlist.getItem(itemId);
            if (item6 != null) {
                item6.type.isLiveStream();
                this.pendingTrackItem = item6;
                this.showDialog(3);
            }
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle bundle) {
        boolean showingTrackInfo = false;

        super.onCreate(bundle);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        this.setToolbarTitle(R.string.Radio230592_activity_title);

        // The controls stub is inflated with radio_controls before the buttons are looked up. An
        // inflated id of -1 lets the inflated layout keep its own id.
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }

        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }

        if (this.stopButton == null) {
            this.stopButton = (ImageButton) this.findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }


        // The layout must provide R.id.recycler, because playTrack and the click handlers call
        // recycler.getAdapter() without checking recycler.
        this.recycler = (RecyclerView) this.findViewById(R.id.recycler);
        this.recycler.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recycler.setLayoutManager(this.layoutManager);

        // iconRes picks the app title used as the share fallback; -1 means none has been chosen
        // yet.
        if (this.iconRes == -1) {
            this.iconRes = net.mivorio.dev260045.app790958.AppTitles.getDefaultIndex(this);
        }

        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            // A fetch that was still running counts like an open info dialog when the load age is
            // chosen below.
            showingTrackInfo = this.showingTrackInfo || this.pendingTrackItem != null;
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefresh = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        // AutoPlayTrack is read only on a fresh start. After recreation the saved state is used,
        // so the autoplay request is not repeated.
        if (intent != null && bundle == null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;

        // When the manager is idle, an expandable list is loaded from its saved file and a plain
        // list is built straight from the resource arrays and shown. When the manager is busy, the
        // list is left to PlaylistManagerReceiver, and the spinner is restored if it is expanding.
        if (!Radio230592_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio230592_track_types, R.array.Radio230592_track_files);
            if (this.playlistExpandable) {
                this.needRefresh = true;
                long maxAgeMilliSecs;
                if (!this.showingTrackInfo && !showingTrackInfo) {
                    // 0x5265c00 is 86,400,000 ms, the same limit onRestart passes. 0 is used while
                    // an info dialog is showing or pending.
                    maxAgeMilliSecs = 0x5265c00L;
                } else {
                    maxAgeMilliSecs = 0L;
                }
                loadPlaylist(maxAgeMilliSecs);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio230592/radio_playlist_790958_260045_230592";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio230592_track_files, R.array.Radio230592_track_titles, R.array.Radio230592_track_descriptions, R.array.Radio230592_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = this.getClass().getName();
                this.playlist = resourceBuilder.build();
                this.refreshPlaylistView();
            }
        } else {
            if (bundle == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio230592_track_types, R.array.Radio230592_track_files);
                this.needRefresh = this.playlistExpandable;
            }
            if (Radio230592_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display windowDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (windowDisplay != null) {
            this.rotation = windowDisplay.getRotation();
        }
        // -1 makes applyToolbarColor take the toolbar theme's text color.
        this.applyToolbarColor(-1);
    }

    /**
     * Dialog 2 is the track-info dialog. Its view is kept in trackInfoView for onPrepareDialog to
     * fill, and closing it clears showingTrackInfo so it is not restored. Dialog 3 is the
     * indeterminate progress shown during a fetch. Cancelling it stops metadataTask and removes
     * the dialog, so the next request builds a fresh one.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Radio230592.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Radio230592.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        if (Radio230592.this.metadataTask != null) {
                            Radio230592.this.metadataTask.cancel(true);
                            Radio230592.this.metadataTask = null;
                            Radio230592.this.pendingTrackItem = null;
                            Radio230592.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }

    /**
     * Share is forced into the action bar with its icon when showShareAction is set, and removed
     * otherwise. Refresh is kept only when needRefresh is set, and refreshMenuItem is stored so
     * updateRefreshMenu can swap in the spinner. A spinner requested earlier is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.showShareAction) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS.
                shareMenuItem.setShowAsAction(2);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(2);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefresh) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.updateRefreshMenu();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch and stops the blinker so neither touches the activity after
     * destruction. The service reference is dropped too.
     */
    @Override
    protected void onDestroy() {
        if (this.metadataTask != null) {
            this.metadataTask.cancel(true);
            this.metadataTask = null;
        }
        this.pendingTrackItem = null;
        if (this.blinker != null) {
            this.blinker.stop();
        }
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            default:
                b = false;
                break;
            // Share first uses the service's now-playing text, unless it is the no_track
            // placeholder, and appends the current item's uri for remote items. Without a service
            // track, it describes the playlist's current item with listeningText. With nothing
            // else, it names the app.
            case R.id.share: {
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0
                            && !currentTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    shareText = this.listeningText(this.playlist.getCurrentItem());
                }
                String text = shareText.length() == 0
                        ? getString(R.string.listening_to, net.mivorio.dev260045.app790958.AppTitles.getTitle(this, this.iconRes))
                        : shareText;
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", text);
                startActivity(intent);
                b = true;
                break;
            }
            // Saves the scroll position and state first, so refreshPlaylistView can scroll back to
            // listIndex when the rebuilt list arrives.
            case R.id.refresh:
                this.savePlaybackState();
                this.loadPlaylistFromResources();
                getAnalyticsEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            // The shuffle and unavailable repeat items return false, so super also sees them.
            case R.id.shuffle_mode_off:
                this.setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                b = false;
                break;
            case R.id.shuffle_mode_on:
                this.setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, 1).show();
                b = true;
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), (Uri) null, this, this.audioService.getClass()));
                }
                b = true;
                break;
        }

        if (!b) {
            return super.onOptionsItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Saving on every pause keeps listIndex and the current track up to date before the activity
     * can be stopped or killed.
     */
    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaybackState();
        this.retainedInstance = false;
    }

    /**
     * For dialog 2, each section (artist, album, year, stream info, description) shows its
     * heading, divider and text only when its text is non-empty, and the title falls back to
     * track_has_no_title. The description branch also restores trackInfoScrollY by posting the
     * scroll, so it runs after the ScrollView has laid out.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                final TextView textView = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        text = this.trackInfoTitle;
                    } else {
                        text = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }
                final View viewById = this.trackInfoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.trackInfoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(View.VISIBLE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.VISIBLE);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById != null) {
                        viewById.setVisibility(View.GONE);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(View.GONE);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(View.GONE);
                    }
                }
                final View viewById3 = this.trackInfoView.findViewById(R.id.album_heading);
                final View viewById4 = this.trackInfoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.VISIBLE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.VISIBLE);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(View.GONE);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(View.GONE);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(View.GONE);
                    }
                }
                final View viewById5 = this.trackInfoView.findViewById(R.id.year_heading);
                final View viewById6 = this.trackInfoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.VISIBLE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.VISIBLE);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(View.GONE);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(View.GONE);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(View.GONE);
                    }
                }
                final View viewById7 = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.VISIBLE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.VISIBLE);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(View.GONE);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(View.GONE);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(View.GONE);
                    }
                }
                final View viewById9 = this.trackInfoView.findViewById(R.id.description_heading);
                final View viewById10 = this.trackInfoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.VISIBLE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.VISIBLE);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Radio230592.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(View.GONE);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(View.GONE);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(View.GONE);
                    }
                }
                return;
            }
        } else if (n == 3) {
            // Chooses how to fetch. A live stream queries its status with StreamInfoTask2, unless
            // it is the stream in lastBadHtml, which goes straight to empty info. An asset is read
            // with AssetInfoTask, and any other item goes to StreamInfoTask. With no pending item,
            // the progress dialog is removed on the next handler turn.
            final AudioItem pendingTrackItem = this.pendingTrackItem;
            if (pendingTrackItem != null) {
                if (pendingTrackItem.type.isLiveStream()) {
                    if (this.isNewHtml(pendingTrackItem.uri)) {
                        this.pendingTrackItem = pendingTrackItem;
                        final StreamInfoTask2.ResultListener shoutcastListener = new StreamInfoTask2.ResultListener() {
                            @Override
                            public final void onError(final String html, final int code) {
                                // The failed stream is remembered in onResult, which follows.
                            }

                            @Override
                            public final void onResult(final ShoutcastInfo shoutcastInfo) {
                                // Remember a stream whose status page could not be read
                                if (shoutcastInfo == null || shoutcastInfo == ShoutcastInfo.empty()) {
                                    Radio230592.this.lastBadHtml = pendingTrackItem.uri;
                                }
                                Radio230592.this.fetchTrackInfo(pendingTrackItem, shoutcastInfo);
                            }
                        };
                        // Kept in metadataTask so cancelling the progress dialog or onDestroy can
                        // cancel it.
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(shoutcastListener);
                        this.metadataTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{pendingTrackItem.uri});
                        return;
                    }
                    this.fetchTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                    return;
                }
                this.pendingTrackItem = pendingTrackItem;
                // Non-live results fill album, artist and year, each blank when info is null. The
                // stream section is cleared, and the dialog switch is posted to the handler's
                // thread.
                final LoadCallback trackInfoListener = new LoadCallback() {
                    @Override
                    public final void onLoaded(final TrackInfo info) {
                        Radio230592.this.metadataTask = null;
                        Radio230592.this.pendingTrackItem = null;
                        if (Radio230592.this.handler != null) {
                            Radio230592.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio230592.this.removeDialog(3);
                                    Radio230592.this.trackInfoTitle = pendingTrackItem.title;
                                    Radio230592.this.trackInfoAlbum = (info != null) ? info.album : "";
                                    Radio230592.this.trackInfoArtist = (info != null) ? info.artist : "";
                                    Radio230592.this.trackInfoYear = (info != null) ? info.year : "";
                                    Radio230592.this.trackInfoShoutcast = "";
                                    Radio230592.this.trackInfoDescription = pendingTrackItem.description;
                                    Radio230592.this.trackInfoScrollY = 0;
                                    Radio230592.this.showingTrackInfo = true;
                                    Radio230592.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                if (pendingTrackItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    this.metadataTask = assetTask;
                    try {
                        String url = pendingTrackItem.uri;
                        String folder = this.playlist != null ? this.playlist.folder : null;
                        // Example: folder audio and uri a.mp3 open audio/a.mp3, while an empty or
                        // null folder opens a.mp3.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.metadataTask = null;
                        this.pendingTrackItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio230592.this.fetchTrackInfo(pendingTrackItem, ShoutcastInfo.empty());
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(trackInfoListener);
                this.metadataTask = streamTask;
                streamTask.execute(new String[]{pendingTrackItem.uri});
                return;
            }
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio230592.this.removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Finishes the storage permission request from requestRingtonePermission. A grant (first
     * result 0) sets the sound for the pending row, with the type mapped from the request code. A
     * denial or an empty result array does nothing. The pending pair is cleared after every
     * request code, including ones passed to super.
     */
    @Override
    public void onRequestPermissionsResult(final int pendingRequestCode, final String[] array, final int[] array2) {
        switch (pendingRequestCode) {
            default: {
                super.onRequestPermissionsResult(pendingRequestCode, array, array2);
                break;
            }
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setRingtone(this.pendingRingtoneType, 4);
                    break;
                }
                break;
            }
        }
        this.pendingRequestCode = -1;
        this.pendingRingtoneType = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable lists react. An EXPANDED status rebuilds from resources, a SAVED status
        // reloads the file if it is under 86,400,000 ms old, and any other status does nothing.
        if (this.playlistExpandable) {
            AdHelper.reset();
            final PlaylistStatus status = Radio230592_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.loadPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                this.loadPlaylist(86400000L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is keeping this instance; onPause clears the mark
        // again.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores: the pending fetch item, lastBadHtml under the key
     * LastBad7Html, the info texts and, while that dialog is open, its current scroll offset, plus
     * the menu, expansion and status flags.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingTrackItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingTrackItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View viewById = this.trackInfoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefresh);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the audio service with BIND_AUTO_CREATE (1) unless it is bound or binding, and
     * registers the three local receivers that are not already registered. It then refreshes the
     * controls for a service that may already be connected. onStop undoes each registration and
     * nulls the fields so this method registers them again.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START",
                    (Uri) null, this, AudioService.class);

            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            this.bindService(intent, this.playerConnection, 1);
        }

        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter2 = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            filter2.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            filter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.broadcastManager.registerReceiver(ringtoneReceiver, filter2);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter filter3 = new IntentFilter("net.mivorio.dev260045.app790958.Radio230592.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter3.addAction("net.mivorio.dev260045.app790958.Radio230592.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter3.addAction("net.mivorio.dev260045.app790958.Radio230592.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter3.addAction("net.mivorio.dev260045.app790958.Radio230592.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter3.addAction("net.mivorio.dev260045.app790958.Radio230592.PlaylistManager.broadcast.ERROR");
            filter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.broadcastManager.registerReceiver(playlistReceiver, filter3);
            }
        }
        this.refreshPlaybackUi();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio230592_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        // A pending bind counts too, because bindService registers the connection before it
        // connects and unbindService releases it.
        if (this.serviceBound || this.serviceBinding) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.audioReceiver != null) {
            this.broadcastManager.unregisterReceiver(audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.broadcastManager.unregisterReceiver(playlistReceiver);
            this.playlistReceiver = null;
        }
        // Removing the ticks from both views ends the progress chain, whichever view it was posted
        // on.
        if (this.timeCurrentView != null) {
            this.timeCurrentView.removeCallbacks(this.progressRunnable);
        }
        if (this.seekBar != null) {
            this.seekBar.removeCallbacks(this.progressRunnable);
        }
        // Dropping trackTitleView makes the next refreshPlaybackUi reapply the service's
        // now-playing text.
        this.trackTitleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * -1 means no swatch color, so only a real color repaints the control bar background before
     * the controls are retinted.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarColor(n);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Updates the position once and reposts itself for 1000 ms later while the service plays. It
     * posts on the seek bar if one is set, else on the time view. A -1 position shows 0:00. When
     * playback stops, the chain ends because it is not posted again.
     */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            int position;
            if (seekBar != null) {
                if ((position = audioService.getPosition()) != -1) {
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(Radio230592.this.progressRunnable, 1000L);
                }
            } else {
                if ((position = audioService.getPosition()) != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio230592.this.progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Ignores every broadcast while the service plays another playlist. STATE_CHANGED updates the
     * buttons and blinker for the new state and redraws the list. POSITION_CHANGED moves the seek
     * bar and time. NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows the error message as
     * the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!Radio230592.this.isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                action = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter;
                // A missing or unknown STATE extra makes valueOf throw.
                switch (AudioService.PlaybackState.valueOf(action)) {
                    case Playing:
                        Radio230592.this.refreshPlaybackUi();
                        Radio230592.this.updatePlayPauseButtons(true);
                        if (Radio230592.this.blinker != null && Radio230592.this.timeCurrentView != null) {
                            Radio230592.this.blinker.stop();
                            Radio230592.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        break;
                    case Paused:
                        Radio230592.this.updatePlayPauseButtons(false);
                        if (Radio230592.this.blinker != null) {
                            Radio230592.this.blinker.start();
                        }
                        break;
                    case Stopped:
                        if (Radio230592.this.seekBar == null) {
                            Radio230592.this.seekBar = (SeekBar) Radio230592.this.findViewById(R.id.seekbar);
                        }
                        if (Radio230592.this.seekBar != null) {
                            Radio230592.this.seekBar.setProgress(0);
                        }

                        Radio230592.this.setTimeText("0:00");
                        Radio230592.this.updatePlayPauseButtons(false);
                        if (Radio230592.this.blinker != null && Radio230592.this.timeCurrentView != null) {
                            Radio230592.this.blinker.stop();
                            Radio230592.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        // Stopping clears a leftover track name but keeps the no_track text.
                        if (Radio230592.this.statusText != null && !Radio230592.this.statusText.equals(Radio230592.this.getString(R.string.no_track))) {
                            Radio230592.this.setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if (Radio230592.this.audioService != null) {
                            Radio230592.this.setTrackTitle(Radio230592.this.audioService.getNowPlayingText());
                        }

                        Radio230592.this.updatePlayPauseButtons(true);
                        if (Radio230592.this.blinker != null && Radio230592.this.timeCurrentView != null) {
                            Radio230592.this.blinker.stop();
                            Radio230592.this.timeCurrentView.setVisibility(View.VISIBLE);
                        }

                        if (Radio230592.this.seekBar != null) {
                            Radio230592.this.seekBar.setProgress(0);
                        }

                        Radio230592.this.setTimeText("0:00");
                        break;
                    default:
                        break;
                }
                adapter = Radio230592.this.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
                if (Radio230592.this.seekBar != null) {
                    int pos2 = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    Radio230592.this.seekBar.setProgress(pos2);
                    Radio230592.this.setTimeText(TimeFormatter.format(pos2));
                } else {
                    int pos1 = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    Radio230592.this.setTimeText(TimeFormatter.format(pos1));
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                action = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                if (action != null && action.length() != 0) {
                    // Example: when stopped with statusText Song A, new text Song B gives an empty
                    // title, while with statusText equal to no_track the new text is shown. Empty
                    // or missing text becomes no_track.
                    if (Radio230592.this.audioService != null && Radio230592.this.audioService.getState() == AudioService.PlaybackState.Stopped && Radio230592.this.statusText != null && !Radio230592.this.statusText.equals(Radio230592.this.getString(R.string.no_track))) {
                        action = "";
                    }
                } else {
                    action = Radio230592.this.getString(R.string.no_track);
                }
                Radio230592.this.setTrackTitle(action);
            } else if (!"net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                action = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (action != null) {
                    Radio230592.this.setTrackTitle(action);
                }
            }
        }
    }

    /**
     * Records the text in statusText even when the view is missing, so it survives in the saved
     * state and is shown again after recreation.
     */
    private void setTrackTitle(String trackTitle) {
        this.statusText = trackTitle;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }

        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Looks the view up lazily, because the controls may not exist when the first update arrives.
     */
    private void setTimeText(String timeText) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(timeText);
        }
    }

    /**
     * Creates the adapter on first use, otherwise swaps the playlist into it, then scrolls to the
     * saved listIndex. With a service bound it then tries a pending autoplay once. autoPlayTrack
     * resets after any attempt, and autoPlayPending is cleared whenever either request was
     * present.
     */
    private void refreshPlaylistView() {
        if (recycler == null) {
            return;
        }
        if (recycler.getAdapter() == null) {
            recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230592));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recycler.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int firstVisiblePos = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(firstVisiblePos);
            }
        }

        if (this.playlist != null && this.audioService != null) {
            boolean sameById;
            if (this.autoPlayTrack >= 0) {
                sameById = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameById)) {
                    this.playTrack(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.autoPlayPending) {
                return;
            } else {
                sameById = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameById)) {
                    this.playTrack(0);
                }
            }
            this.autoPlayPending = false;
        }
    }

    /**
     * A named preferences file, unlike listIndex, so any code in the app opening the same name
     * sees the shuffle and repeat settings.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Falls back from the saved PLAYLIST_MODE name to the current playlist's mode, then to the
     * service's, then to SEQUENTIAL. A stored name that is not a ShuffleMode constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String savedMode = prefs.getString("PLAYLIST_MODE", null);
            if (savedMode != null) {
                shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
            }
        }
        if (shuffleMode == null) {
            if (this.playlist != null) {
                shuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                shuffleMode = this.audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * A theme value of -1 asks for the toolbar theme's text color, and if that theme attribute is
     * missing, controlColor keeps its earlier value. themedColor becomes a tinted copy. The play,
     * pause and stop icons and the title and time texts are painted with controlColor.
     */
    private void applyToolbarColor(int theme) {
        if (theme == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                theme = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.controlColor = theme;
            }
        } else {
            this.controlColor = theme;
        }

        this.themedColor = this.controlColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, themeResId), this.controlColor);
        }

        final ImageView playButton = (ImageView) this.findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        final ImageView pauseButton = (ImageView) this.findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }

        final TextView trackTitle = (TextView) this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.controlColor);
        }

        final TextView timeCurrent = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.controlColor);
        }

        final ImageView stopButton = (ImageView) this.findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Takes the row index first and the platform ringtone type (1, 2 or 4) second. It refuses with
     * a toast when external storage is not mounted, the list or item is missing, the item is a
     * live stream, or a ringtone is asked for without telephony. Otherwise SetRingtoneService
     * receives the item, the playlist folder and the type.
     */
    private void setRingtone(final int n, final int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist == null) {
                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                return;
            }
            AudioItem item = null;
            if (this.playlist.isValidIndex(n)) {
                item = this.playlist.getItem(n);
            }
            if (item == null) {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            if (item.type.isLiveStream()) {
                Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.ringtoneTypeName(n2)), 1).show();
                return;
            }
            if (!this.hasPhoneService() && n2 == 1) {
                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                return;
            }
            final Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
            intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", n2);
            this.startService(intent);
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.ringtoneTypeName(n2)), 1).show();
    }

    /**
     * Empty or null text shows nothing. The single toast is created once and reused for later
     * messages.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * Marks the index as current. If the adapter has an item there and the service is known, the
     * service gets this playlist and starts playback at that index. Without a service, only the
     * current index moves. If the service is not bound yet, it is bound with the same intent and
     * the connection callback refreshes the UI.
     */
    private void playTrack(final int n) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(n);
        }

        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recycler.getAdapter();
        AudioItem item = null;
        if (playlistAdapter != null) {
            item = (AudioItem) playlistAdapter.getItem(n);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoResume(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), (Uri) null, this, this.audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", n);
            this.startService(intent);
            this.trackTitleView = null;
            if (!this.serviceBound) {
                this.serviceBinding = true;
                this.bindService(intent, this.playerConnection, 1);
            } else {
                this.refreshPlaybackUi();
            }
        }
    }

    /**
     * Background pass that checks the cache entry of every playlist item against the files on disk
     * and against the player. It returns whether anything changed, so onPostExecute can redraw the
     * list. The loops stop early once cancelled, and onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio230592 owner;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.owner.playlist;
            boolean changed = false;
            if (playlist != null && this.owner.audioCacheService != null) {
                // wifi holds NetworkState.isStorageAvailable() and online holds
                // NetworkState.isDownloadAllowed(). With wifi false, every cached flag is cleared
                // and downloaded entries fall back to NONE.
                final boolean wifi = NetworkState.isStorageAvailable();
                final boolean online = NetworkState.isDownloadAllowed();
                if (this.owner.audioService != null) {
                    final boolean sameById = this.owner.playlist.isSamePlaylist(this.owner.audioService.getPlaylist());
                    // Off this playlist, an empty item stands in for the current one, so isSameAs
                    // matches no row.
                    final AudioItem audioItem = sameById ? this.owner.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.owner.playlist.size();
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.owner.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameAs = item.isSameAs(audioItem);
                            if (this.owner.audioCacheService.isTracked(url)) {
                                final CacheItem cacheItem = this.owner.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    // Example: an entry marked cached whose file was deleted gets
                                    // its flag cleared and counts as a change. A DOWNLOADED entry
                                    // is flagged cached when its file exists, else reset to NONE.
                                    if (!(wifi && this.owner.isCachedFile(cacheItem.fileName))) {
                                        this.owner.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifi && this.owner.isCachedFile(cacheItem.fileName)) {
                                        this.owner.audioCacheService.setFlag(url, true);
                                    } else {
                                        this.owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // Queued downloadable non-live items start downloading when
                                // downloads are allowed. A PLAYING or STREAMING entry that is not
                                // the service's current item here is moved to STOPPED.
                                if (online && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.owner.audioCacheService.download(item.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameById || !sameAs)) {
                                    this.owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while playing and PAUSED
                            // while paused; in any other state it is left as it is.
                            if (sameById && sameAs) {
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
                                this.owner.audioCacheService.setState(url, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run, with no play-state changes.
                    final int size2 = this.owner.playlist.size();
                    for (int j = 0; j < size2 && !this.isCancelled(); j++) {
                        final AudioItem item3 = this.owner.playlist.getItem(j);
                        if (item3 != null) {
                            final String url2 = item3.uri;
                            if (this.owner.audioCacheService.isTracked(url2)) {
                                final CacheItem item4 = this.owner.audioCacheService.getItem(url2);
                                if (item4.cached) {
                                    if (wifi && this.owner.isCachedFile(item4.fileName)) {
                                        continue;
                                    }
                                    this.owner.audioCacheService.setFlag(url2, false);
                                } else {
                                    if (item4.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifi && this.owner.isCachedFile(item4.fileName)) {
                                        this.owner.audioCacheService.setFlag(url2, true);
                                    } else {
                                        this.owner.audioCacheService.setState(url2, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (this.owner.playlist != null) {
                AudioCacheService service = this.owner.audioCacheService;
            }
            return new Boolean(changed);
        }

        /**
         * Redraws only when the task was not cancelled, something changed and the list exists.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && this.owner.recycler != null) {
                final RecyclerView.Adapter adapter = this.owner.recycler.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
