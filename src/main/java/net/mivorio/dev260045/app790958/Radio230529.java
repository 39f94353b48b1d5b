/*
 * Shows a list of radio tracks and controls their playback through a bound AudioService, as an
 * activity built on MivorioActivity. The track list comes either straight from resource arrays or,
 * when it is expandable, from Radio230529_PlaylistManager. The manager answers with local
 * broadcasts that PlaylistManagerReceiver turns into a new playlist field, a hand-off to the
 * service and a redrawn adapter. AudioServiceReceiver and the once-a-second progressUpdater copy
 * the service's state into the title, the time, the blinking pause display and the play and pause
 * buttons, but only while the service holds this activity's playlist. Row context menus fetch
 * track info (shown through dialogs 2 and 3), set a track as a sound after settings and storage
 * permission steps, share it, or drive the audio cache. onStart binds the service and registers
 * the receivers, onStop undoes both, and shuffle and repeat modes are kept in shared preferences.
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
 * The activity is its own click listener for the control buttons. It is also the adapter's
 * item-click and context-menu listener, which is why showPlaylist passes this activity to the
 * PlaylistAdapter constructor.
 */
public class Radio230529 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

    private static boolean enabled = true;

    /**
     * Static, so one checker serves all instances of the activity; isParentReachable asks it with
     * the key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();
    /**
     * Background colour taken from the toolbar swatch and applied by onToolbarSwatchReady to the
     * music_controls layout.
     */
    private int toolbarColor;
    /**
     * Last text passed to setStatusText. It is saved under StatusText so a recreated activity
     * shows the same title. It is also compared with the no_track string to decide whether a stop
     * or an empty now-playing text should blank it.
     */
    private String statusText;
    /**
     * Service instance taken from the binder in onServiceConnected. It is null before the first
     * connection and after onDestroy, so callers check it before use.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheBound;
    /**
     * Cache service set by cacheServiceConnection. While it is null, the cache menu actions fall
     * back to starting AudioCacheService with intents, and CacheSyncTask skips its reconciliation.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Running cache reconciliation task; onStop cancels it and clears the field.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog and refilled by onPrepareDialog
     * each time the dialog is shown; onSaveInstanceState reads the scroll position of its
     * ScrollView.
     */
    private View trackInfoView;

    /**
     * Content of the track-info dialog, kept in fields rather than only in the views, so that
     * onSaveInstanceState can store it and onPrepareDialog can rebuild dialog 2 after recreation.
     * showTrackInfo fills these fields. trackInfoScrollY is the description's scroll offset in
     * pixels.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while progress dialog 3 is up. showTrackInfo and the cancel
     * handler clear it. When onCreate restores a non-null value, it counts as a track-info
     * restore.
     */
    AudioItem gettingTrackInfo;
    /**
     * Fetch task started in onPrepareDialog for dialog 3; cancelling the progress dialog or
     * destroying the activity cancels it with interruption.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI compared by isNewHtml. When a live stream's URI equals it, no metadata request is made
     * and the dialog opens with empty Shoutcast info. Because the field is volatile, a write from
     * another thread is visible to the next read on the main thread. It is saved and restored
     * under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * Whether the track resources need expanding by the manager. It makes onCreate load through
     * the manager, keeps the refresh action in the menu, and enables the save in onStop and the
     * reload in onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, the first track plays once both the playlist and the service are available;
     * showPlaylist and onServiceConnected clear it after one attempt.
     */
    private boolean autoPlayPending;
    private boolean retainedInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item, present only when needRefreshAction kept it in the menu; its action view
     * is swapped for the refresh_progress layout while an expansion runs.
     */
    private MenuItem refreshItem;
    /**
     * Records a spinner request made before the options menu existed, so that onCreateOptionsMenu
     * can start the spinner later; it is saved across recreation under
     * StartProgressWhenActionReady.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; onCreate sets it for expandable playlists,
     * and it is saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 should be visible; the OK and cancel handlers clear it. When onCreate
     * restores it as true, the playlist is loaded with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    /**
     * Playlist shown by the adapter. onServiceConnected may replace it with the service's own
     * instance of the same list, so that both sides read and move one shared current index.
     */
    private Playlist playlist;
    private CacheHelper loadTask;
    /**
     * Views looked up lazily with findViewById. onStop nulls seekBar and trackTitleView. A null
     * trackTitleView tells updatePlaybackStatus to fetch the now-playing text from the service
     * again.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * -1 until onCreate resolves the label resource through AppTitles.
     */
    int themeResId = -1;
    /**
     * Pending sound request, -1 when there is none. pendingPermissionIndex holds the kind (1
     * ringtone, 2 notification, 3 alarm), which is also used as the permission request code.
     * pendingPermissionMode holds the playlist index of the track. Both survive the permission and
     * settings round trips and are cleared when those end.
     */
    private int pendingPermissionIndex = -1;
    private int pendingPermissionMode = -1;
    /**
     * Player type read from PodcastPreferences on each onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the existing toast
     * instead of creating another.
     */
    private Toast toast = null;
    private int toolbarTextColor = -536870913;
    private int themeColor = -536870913;
    /**
     * Binding guards: serviceBinding is set when bindService is called, and serviceBound is set
     * when the connection arrives. onStart binds only when both are false, and onStop unbinds when
     * either is true.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates checked both when the context menu is built and when an entry is chosen, so a sound or
     * share action that is not allowed does nothing even if its group id arrives.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When false, onCreateOptionsMenu removes the share item from the menu.
     */
    private boolean shareMenuVisible = true;
    /**
     * Phase of the blinking time display, flipped on each blinker tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created during activity construction on the main thread, so runnables posted to it touch
     * dialogs and views on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra on a fresh start, -1 when there is none. It is
     * consumed once, by whichever of showPlaylist or onServiceConnected first finds both a
     * playlist and a service.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        // Runs after bindService from onStart or playTrack. It refreshes the controls, resumes
        // blinking for a paused service, reconciles the two playlists and then runs any pending
        // auto-play.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The service comes out of a reference held by the binder; the null checks below allow
            // for it being absent.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            isTimeEnabled();
            // Refreshes the title, time and buttons at once instead of waiting for the next
            // service broadcast.
            updatePlaybackStatus();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                // Restarts the blinking time display when the activity reconnects to a service
                // that is paused on this playlist.
                startBlinking();
            }
            // If the service holds the same list, the activity adopts the service's instance. If
            // the service holds none, or an empty one, it is given this activity's list. If the
            // service holds a different non-empty list, that list is left alone and the activity
            // keeps its own.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        // isCacheEnabled returns false, so auto-resume on the service is switched
                        // off here.
                        audioService.setAutoResume(isCacheEnabled());
                        isCacheEnabled();
                        // Points the adapter at the adopted instance, so the rows read the same
                        // object that the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(isCacheEnabled());
                }
                isCacheEnabled();
                // An explicit track from the AutoPlayTrack extra takes priority over
                // autoPlayPending. As in showPlaylist it plays only when the service is
                // stopped, or paused on another playlist. Both flags are cleared, so auto-play
                // happens only once per connection.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                // Unlike the explicit-track branch above and showPlaylist, this path plays track 0
                // without checking whether the service is already playing or paused.
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only serviceBound changes here; audioService keeps its last value until onDestroy sets
        // it to null.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        // When the cache binding connects, the service is pointed at audio_cache.dat first, and
        // Radio230529_cache.dat is merged second.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio230529_cache.dat");
            isCacheEnabled();
        }

        // Clears the binding flag and the load task together when the cache service goes away.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            loadTask = null;
            isCacheEnabled();
        }
    };

    // Toggles the elapsed time view to make it blink while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // 0 is View.VISIBLE and 4 is View.INVISIBLE. INVISIBLE keeps the view's space, so
                // neighbouring views do not move on each tick.
                if (blinkVisible) {
                    timeCurrentView.setVisibility(0);
                } else {
                    timeCurrentView.setVisibility(4);
                }
                // stopBlinking forces the view visible afterwards, so the phase left here has no
                // effect once blinking ends.
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. It writes the position to the seek bar, if
     * one was looked up, and to the time text. It then re-posts itself only while isPlaying is
     * true, so pausing or stopping ends the loop. updatePlaybackStatus starts the loop, and onStop
     * removes it from both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // -1 from getPosition means no position is known; the text then reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Posted on the seek bar here and on the time view in the branch below.
                        // updatePlaybackStatus removes it from both before posting again, so only
                        // one loop keeps running.
                        seekBar.postDelayed(Radio230529.this.progressUpdater, 1000L);
                    }
                    return;
                }
                isTimeEnabled();
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(Radio230529.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for an item. Present fields are joined with commas in the order album,
     * artist, year. Example: title Song, album Blue, no artist, year 1999 and a URL give "Song
     * (Blue, 1999) <url>", which is then inserted into listening_to. With no title only the URL is
     * used. With neither, the result is empty. The result is never null.
     */
    private String describeItem(AudioItem audioItem) {
        String displayedText = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                displayedText = audioItem.title + " (";
                if (hasAlbum) {
                    displayedText += album;
                    if (hasArtist) {
                        displayedText += ", " + artist;
                    }
                    if (hasYear) {
                        displayedText += ", " + year;
                    }
                } else if (hasArtist) {
                    displayedText += artist;
                    if (hasYear) {
                        displayedText += ", " + year;
                    }
                } else if (hasYear) {
                    displayedText += year;
                }
                displayedText += ")";
            } else {
                displayedText = audioItem.title;
            }
            // The URI is appended only for remote items, after a space when text comes before it.
            if (audioItem.isRemote()) {
                if (displayedText.length() > 0) {
                    displayedText += " ";
                }
                displayedText += audioItem.uri;
            }
        } else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0) {
            displayedText = audioItem.uri;
        }

        // An empty text stays empty instead of becoming a bare listening_to phrase, so that
        // callers can fall back to the app title, as the share option and the share context entry
        // do.
        String translatedText = displayedText.length() > 0 ? getString(R.string.listening_to, displayedText) : "";
        return translatedText;
    }

    /**
     * Sets the track at index code as a sound of kind mode once WRITE_EXTERNAL_STORAGE is granted.
     * The pending values are recorded first, because the request may finish later in
     * onRequestPermissionsResult. Example: mode 3 with code 7, on a device that already granted
     * the permission, calls setAsSound(7, 4) at once, 4 being the alarm type.
     */
    private void requestPermissionAndSet(int mode, int code) {
        pendingPermissionIndex = mode;
        pendingPermissionMode = code;
        // 0 is PackageManager.PERMISSION_GRANTED; any other result starts the request path.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the system says a rationale should be shown, the permission request waits until
            // the user confirms the explanation dialog.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // -1 is DialogInterface.BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; any
                        // button other than OK drops the pending request.
                        switch (which) {
                            default:
                                pendingPermissionIndex = -1;
                                pendingPermissionMode = -1;
                                return;
                            case -2:
                                pendingPermissionIndex = -1;
                                pendingPermissionMode = -1;
                                return;
                            case -1:
                                // The kind doubles as the request code, so
                                // onRequestPermissionsResult can tell which sound type was asked
                                // for.
                                ActivityCompat.requestPermissions(Radio230529.this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionIndex);
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionIndex = -1;
                        pendingPermissionMode = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(this, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, mode);
            }
        } else {
            // Kinds 1, 2 and 3 map to setAsSound types 1, 2 and 4, the codes that getSoundTypeName
            // accepts; type 3 would make it throw.
            switch (mode) {
                case 1:
                    setAsSound(code, 1);
                    break;
                case 2:
                    setAsSound(code, 2);
                    break;
                case 3:
                    setAsSound(code, 4);
                    break;
            }
            // Cleared after the direct path, so a later onActivityResult or permission result does
            // not replay this request.
            pendingPermissionIndex = -1;
            pendingPermissionMode = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Radio230529_playlist.json, passing maxAge in
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * latter makes the receiver expand the playlist from resources instead. onCreate passes 0
     * while track info is being restored and one day otherwise.
     */
    private void loadPlaylist(long maxAge) {
        Intent loadIntent = new Intent("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.action.LOAD", null, this, Radio230529_PlaylistManager.class);
        loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230529_playlist.json");
        loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Both buttons share one click listener, which tells them apart by its which argument; the
     * cancel listener covers back presses and touches outside the dialog.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Called with the result of a track-info request, and also called directly from
     * onPrepareDialog for a stream whose URI matches lastBadHtml. The fetch markers are cleared at
     * once, and the dialog work is posted to the main-thread handler. There, dialog 3 is removed,
     * the info fields are filled and dialog 2 is shown, which makes onPrepareDialog copy the
     * fields into its views.
     */
    void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
        this.trackInfoTask = null;
        this.gettingTrackInfo = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastDescription;
                    // Compared by identity with ShoutcastInfo.empty(), so only a distinct info
                    // object produces the listener and bitrate lines.
                    if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        if (shoutcastInfo.getSongTitle().length() > 0) {
                            // With a song title, the dialog title becomes the item title, a blank
                            // line and then the song; for example, "Jazz Station", an empty line,
                            // "Some Song".
                            trackInfoTitle = audioItem.title + lineSeparator + lineSeparator + shoutcastInfo.getSongTitle();
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // A non-zero status reads as online; the five lines are joined with the
                        // platform line separator.
                        shoutcastDescription = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + getString(R.string.metadata_current_listeners, Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)) + lineSeparator + getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)) + lineSeparator + getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)) + lineSeparator + getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate));
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastDescription = "";
                    }
                    trackInfoShoutcast = shoutcastDescription;
                    // Artist, album and year are emptied, so onPrepareDialog hides those sections
                    // for this item.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    // A new item starts its description at the top; only a restored dialog scrolls
                    // to a saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Sets the shuffle mode on the activity's playlist and on the service's playlist, which may be
     * the same object. It stores the mode's enum name under PLAYLIST_MODE for getShuffleMode to
     * read back, and shows str as a toast when it is non-empty; the menu callers pass null for a
     * silent change. commit writes synchronously before returning.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String str) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist localPlaylist = null;
        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        }
        if (localPlaylist != null) {
            localPlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (str != null && str.length() > 0) {
            showToast(str);
        }
    }

    /**
     * Follows the same pattern for repeat mode, except that the service is told through
     * setRepeatMode and the value is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shows the pause button, and hides play, only when showMain is true and the service holds
     * this playlist. 8 is View.GONE, so the two buttons take turns in one place. Example: a
     * service playing another playlist leaves the play button showing even when showMain is true.
     */
    private void updatePlayControls(boolean showMain) {
        boolean isActiveSong = showMain && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isActiveSong) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isActiveSong) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    private static boolean isSeekEnabled() {
        return false;
    }

    /**
     * True when the URI is non-null and differs from lastBadHtml. A null URI gives false, so a
     * live stream without a URI is shown with empty Shoutcast info instead of being queried.
     */
    private boolean isNewHtml(String shortcuttext) {
        return shortcuttext != null && !shortcuttext.equals(this.lastBadHtml);
    }

    /**
     * Maps the cache file name to a path through the cache service and checks that the file exists
     * on disk. It returns false when the service is not bound or the name is null or empty.
     * CacheSyncTask calls it off the main thread.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 && new File(audioCacheService.getPath(path)).exists();
    }

    /**
     * On API 23 and later, the write-settings permission is granted by the user on a system
     * screen. After the user confirms, this opens that screen for the app with request code 50,
     * and onActivityResult resumes the request with the stored pending values. Declining or
     * cancelling clears the pending values.
     */
    private void requestWriteSettingsPermission(int mode, int index) {
        this.pendingPermissionIndex = mode;
        this.pendingPermissionMode = index;
        showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    default:
                        pendingPermissionIndex = -1;
                        pendingPermissionMode = -1;
                        return;
                    case -2:
                        pendingPermissionIndex = -1;
                        pendingPermissionMode = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package URI opens this application's own entry in the settings
                        // screen rather than the general list.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                        startActivityForResult(intent, 50);
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionIndex = -1;
                pendingPermissionMode = -1;
            }
        });
    }

    /**
     * Null or empty text is ignored. The Toast is created once with empty text and then has its
     * text set, so quick successive messages update the same toast.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the current track when it belongs to it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Needs both a service and a new playlist. When the service has no playlist yet, the new
        // one is handed over without any index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist current = audioService.getPlaylist();
            if (current != null) {
                Playlist.prepare();
                // Compares the service's list with the playlist field, which both callers set to
                // newPlaylist beforehand. When the two differ, the new list must still be the same
                // playlist as the service's; otherwise the method returns and the service keeps
                // its own list.
                if (!current.isEqualTo(playlist)) {
                    if (!current.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Finds the service's current track in the new list. The old index is kept
                    // when the item at that index still matches the service's current item;
                    // otherwise the item is searched for as an item, and then by its URI. Example:
                    // the service is on index 3, and that item moved to position 5 in the
                    // refreshed list, so the new list's current index becomes 5.
                    int index = current.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(current.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A result of -1, or one out of range, leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before the service receives
                // it.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private static boolean isTimeEnabled() {
        return true;
    }

    /**
     * Colours the play, pause, stop, title and time views. A value of -1 asks for the text colour
     * of the toolbar theme; when no toolbar theme exists, the previous toolbarTextColor stays in
     * use. themeColor is then derived from the text colour as a tint. SRC_IN draws the icon shapes
     * in the chosen colour.
     */
    private void applyControlColors(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                toolbarTextColor = color;
            }
        } else {
            toolbarTextColor = color;
        }
        themeColor = toolbarTextColor;
        int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            themeColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), toolbarTextColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(toolbarTextColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(toolbarTextColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Runs its checks in order: external storage is mounted, a playlist is present, the index is
     * valid with an item, the item is not a live stream, and, for type 1, the device has
     * telephony. The first failure shows a long toast and returns. On success, SetRingtoneService
     * receives the item, the playlist folder and the type, and its result arrives as a local
     * broadcast to SetRingtoneReceiver.
     */
    private void setAsSound(int index, int type) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), 1).show();
                        return;
                    }
                    if (!hasTelephony() && type == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), 1).show();
    }

    /**
     * Looks up the time view lazily, because onCreate does not look it up and it may not exist in
     * the layout.
     */
    private void setTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private static boolean isNowPlayingEnabled() {
        return true;
    }

    /**
     * Moves the playlist's current index first, so the service gets the chosen track, then starts
     * the service's play action with the index. It needs the adapter to have an item at that index
     * and a service reference; otherwise only the index changes. trackTitleView is nulled so the
     * next updatePlaybackStatus fetches the now-playing text. When the service is not bound yet,
     * the same intent is used to bind, and onServiceConnected refreshes the display.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, 1);
                return;
            }
            updatePlaybackStatus();
        }
    }

    /**
     * The text is kept in statusText as well, so it can be saved and compared even while the view
     * is absent.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * Maps 1 to the ringtone label, 2 to the notification sound label and 4 to the alarm sound
     * label. Any other value, 3 included, throws IllegalArgumentException, so callers convert kind
     * 3 to type 4 first.
     */
    private String getSoundTypeName(int type) {
        int resId;
        if (type != 4) {
            switch (type) {
                case 1:
                    resId = R.string.ringtone;
                    break;
                case 2:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * PlaylistManagerReceiver gives this mode to loaded and expanded playlists.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Gives "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Builds a playlist template with the same name and id as the fixed list in onCreate, plus the
     * current shuffle mode and repeat OFF. It hands the template to the manager through
     * setLastPlaylist and asks the manager to fill it from the four resource arrays and save it to
     * the JSON file. The spinner starts here; it stops on PLAYLIST_EXPANDED, or on an ERROR
     * broadcast with ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio230529_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio230529/radio_playlist_790958_260045_230529";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        // The template travels through a static hand-off rather than in the intent; savePlaylist
        // and the receiver use the same route.
        Radio230529_PlaylistManager.setLastPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230529_track_files);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230529_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230529_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230529_track_types);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230529_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshProgress();
    }

    /**
     * Binds the playlist to the list, creating the adapter on first use, and scrolls to the
     * position saved by saveListState. Auto-play needs both a playlist and a service; when either
     * is missing, the request waits for onServiceConnected. A requested track plays only if the
     * service is stopped, or is paused on another playlist, so playback that is already running is
     * not interrupted. The request is consumed either way.
     */
    private void showPlaylist() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230529));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // 0 is MODE_PRIVATE. These are the activity's own preferences, separate from getPrefs, and
        // listIndex defaults to the top row.
        SharedPreferences preferences = getPreferences(0);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE; any code that opens the same name
     * sees the same values.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", 0);
    }

    /**
     * Looks up the mode in order: the stored preference, then the activity's playlist, then the
     * service, then SEQUENTIAL. valueOf throws IllegalArgumentException if the stored name is not
     * a ShuffleMode constant.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        SharedPreferences prefs = getPrefs();
        String stored = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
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
     * Stores the first fully visible row so showPlaylist can scroll back to it. A value of -1,
     * which occurs when no row is fully visible or the list is empty, is stored as 0. The
     * playlist's state name and current index are stored beside it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Gate for reacting to the service: true only when a service reference and a playlist both
     * exist and the service's playlist is the same playlist as this one.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Needs the time view. The view is made visible because the blinker may stop during a hidden
     * phase.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(0);
        }
    }

    /**
     * Before API 23, the write-settings permission is granted at install time, so the method
     * returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * 0 is TelephonyManager.PHONE_TYPE_NONE, as on Wi-Fi-only devices; a missing manager counts as
     * having telephony.
     */
    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * With no refresh item yet, the request is remembered, and onCreateOptionsMenu starts the
     * spinner once the menu exists.
     */
    private void startRefreshProgress() {
        boolean pending;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenReady = pending;
    }

    /**
     * Looks up the seek bar lazily, sets it to 0 if present, and always resets the time text to
     * 0:00.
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
     * A null action view brings back the item's normal icon, and clearing the flag cancels a
     * deferred spinner start.
     */
    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (android.view.View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only while the service holds this playlist. The status text is fetched from the service
     * only when trackTitleView is null, that is after onStop or playTrack cleared it; otherwise
     * NOW_PLAYING_TEXT_CHANGED broadcasts keep it current.
     */
    private void updatePlaybackStatus() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setStatusText(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    if (seekBar != null) {
                        // Pending updater runs are removed from both views before one is posted,
                        // so repeated calls keep a single polling loop. The loop starts only if
                        // the time view was found, which setTimeText above tries first.
                        seekBar.removeCallbacks(progressUpdater);
                    }
                    timeCurrentView.removeCallbacks(progressUpdater);
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Hands the current playlist to the manager through setLastPlaylist and asks it to write
     * Radio230529_playlist.json; the answer is a PLAYLIST_SAVED or ERROR broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.action.SAVE", null, this, Radio230529_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230529_playlist.json");
        Radio230529_PlaylistManager.setLastPlaylist(playlist);
        startService(intent);
    }

    /**
     * Starts the blinker, whose runnable toggles the time view between visible and invisible.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * A negative index, such as RecyclerView.NO_POSITION (-1) for a row that is no longer bound,
     * is ignored.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Menu group ids carry the action, and item ids carry the playlist index, which
     * onContextItemSelected reads back. The groups are 6 for track info (added only for a non-null
     * item), 1 for ringtone (which also needs telephony), 2 for notification, 3 for alarm and 4
     * for share. An invalid index gets no entries.
     */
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
            if (ringtoneAllowed && hasTelephony()) {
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230529_activity_title);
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

    /**
     * Delegates to the static ParentChecker with the key "material".
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * 50 is the code used by requestWriteSettingsPermission. On return from the system screen, a
     * granted setting continues the pending request into the storage-permission step, and a
     * refused one drops it.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionIndex != -1 && pendingPermissionMode != -1) {
                    requestPermissionAndSet(pendingPermissionIndex, pendingPermissionMode);
                }
            } else {
                pendingPermissionIndex = -1;
                pendingPermissionMode = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play hands the playlist to the service and starts its play action at the playlist's current
     * index, or at 0 without a playlist. Pause and stop send the matching actions. These three
     * buttons do nothing while no service is bound.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else {
                // Previous and next go through the service only when it holds this playlist.
                // Otherwise only the playlist's cursor moves and the rows are redrawn, and nothing
                // plays.
                if (id == R.id.prev) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                if (id == R.id.next) {
                    if (isPlayingThisPlaylist()) {
                        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                        return;
                    }
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return;
                    }
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                    return;
                }
                // Toggles against the mode reported by getShuffleMode, which reads the stored
                // preference first, and shows the new state as a toast.
                if (id == R.id.indicator_shuffle) {
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    }
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    return;
                }
                if (id == R.id.indicator_repeat) {
                    // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, treating a
                    // missing playlist or mode as OFF; the service's mode is set even without a
                    // playlist.
                    Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Item ids carry the playlist index, and -1 passes the item to the superclass. Group 6 starts
     * a track-info fetch, groups 1 to 4 are the sound and share actions, groups 11 to 19 are cache
     * and playback actions, and other groups go to the superclass. Groups 1 to 4 are consumed even
     * when their action is not allowed.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId != -1) {
            int groupId = item.getGroupId();
            if (groupId != 6) {
                Intent intent = null;
                boolean cleared = false;
                menuGroups:
                switch (groupId) {
                    case 1:
                        // With write-settings access, the request goes straight to the
                        // storage-permission step. Without it, the system settings screen comes
                        // first and onActivityResult continues from there.
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                requestPermissionAndSet(1, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    case 2:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                requestPermissionAndSet(2, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    case 3:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                requestPermissionAndSet(3, itemId);
                                return true;
                            }
                            requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    case 4:
                        if (shareAllowed) {
                            if (this.playlist != null) {
                                AudioItem selected = this.playlist.getItem(itemId);
                                if (selected != null) {
                                    String description = describeItem(selected);
                                    // An empty description, as for an item with neither title nor
                                    // URI, is replaced by the listening_to text built around the
                                    // app title.
                                    String shareText = description.length() == 0 ? getString(R.string.listening_to, AppTitles.getTitle(this, themeResId)) : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", shareText);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, 1).show();
                            }
                            if (intent != null) {
                                startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    default:
                        {
                            Intent cacheIntent;
                            Intent serviceIntent;
                            switch (groupId) {
                                case 11:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        // Group 11 downloads a track and plays it when done,
                                        // skipping live streams and items that are not
                                        // downloadable. The play intent carries the index, the
                                        // player type, the playlist id, the manager prefix, the
                                        // title and a PendingIntent for the manager's load of the
                                        // playlist file.
                                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                            int requestCode = RequestCodes.next();
                                            Playlist currentPlaylist = this.playlist;
                                            String title = selected.title;
                                            Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this, AudioService.class);
                                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", itemId);
                                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                                            if (currentPlaylist != null) {
                                                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", currentPlaylist.id);
                                            }
                                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX", Radio230529_PlaylistManager.getPrefix());
                                            if (title != null && !title.isEmpty()) {
                                                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);
                                            }
                                            Intent loadIntent = Radio230529_PlaylistManager.createLoadIntent(this, "Radio230529_playlist.json");
                                            // Each PendingIntent gets its own request code from
                                            // RequestCodes.next(). With flags 0, an existing
                                            // PendingIntent matching the same code and intent
                                            // would be returned as it is, extras included.
                                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                            PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                                            if (service != null) {
                                                // A bound cache service starts the download
                                                // directly. Otherwise a DOWNLOAD intent with
                                                // AUTOPLAY set starts the service with the same play
                                                // PendingIntent. Either way, the inner break leads
                                                // to the analytics calls and a true result.
                                                if (audioCacheService != null) {
                                                    audioCacheService.startDownload(selected.uri, false, true, service);
                                                    break;
                                                }
                                                Intent downloadIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                                downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", selected.uri);
                                                downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                                                downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", service);
                                                startService(downloadIntent);
                                                break;
                                            }
                                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                                            return true;
                                        }
                                    }
                                    // break menuGroups leaves both switches and returns true
                                    // without the analytics calls.
                                    break menuGroups;
                                // Group 12 downloads without playing, either through the bound
                                // service or through a DOWNLOAD intent with AUTOPLAY false.
                                case 12:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null && selected.isDownloadable() && !selected.type.isLiveStream()) {
                                            if (audioCacheService != null) {
                                                audioCacheService.download(selected.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", selected.uri);
                                            cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                // Group 13 cancels a running download, which needs the bound cache
                                // service.
                                case 13:
                                    if (this.playlist != null && audioCacheService != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            audioCacheService.cancelDownload(selected.uri);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                // Groups 14 and 15 both play the track at the item's index.
                                case 14:
                                case 15:
                                    playTrack(itemId);
                                    break;
                                // Pause (group 16) and stop (group 17) act only on the service's
                                // current track on this playlist; for other rows they do nothing.
                                case 16:
                                    if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoResume(false);
                                        serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break menuGroups;
                                case 17:
                                    if (audioService != null && this.playlist != null && this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                        audioService.playerType = 3;
                                        audioService.setAutoResume(false);
                                        serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                    }
                                    break menuGroups;
                                // Group 18 clears the saved position. For the track playing on
                                // this playlist, the service also resets its position. The cached
                                // value is set to 0 whenever the cache service is bound. The rows
                                // are redrawn only when something was cleared.
                                case 18:
                                    if (audioService != null && this.playlist != null) {
                                        if (this.playlist.isSamePlaylist(audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                            audioService.playerType = 3;
                                            audioService.setAutoResume(false);
                                            audioService.resetPosition();
                                            if (audioCacheService != null) {
                                                audioCacheService.setValue(this.playlist.getUri(itemId), 0);
                                            }
                                            cleared = true;
                                        } else if (audioCacheService != null) {
                                            audioCacheService.setValue(this.playlist.getUri(itemId), 0);
                                            cleared = true;
                                        }
                                        if (cleared) {
                                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                            }
                                        }
                                    }
                                    break menuGroups;
                                // Group 19 deletes the cached copy, either directly or through a
                                // DELETE intent.
                                case 19:
                                    if (this.playlist != null) {
                                        AudioItem selected = this.playlist.getItem(itemId);
                                        if (selected != null) {
                                            if (audioCacheService != null) {
                                                audioCacheService.deleteItem(selected.uri);
                                                return true;
                                            }
                                            cacheIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                            cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", selected.uri);
                                            startService(cacheIntent);
                                            return true;
                                        }
                                    }
                                    break menuGroups;
                                default:
                                    return super.onContextItemSelected(item);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }
                }
            } else if (this.playlist != null) {
                AudioItem selected = this.playlist.getItem(itemId);
                if (selected != null) {
                    selected.type.isLiveStream();
                    gettingTrackInfo = selected;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the controls stub before the buttons are looked up, configures the list before any
     * path can call showPlaylist, restores dialog and menu state, and then either starts a manager
     * load or builds the fixed playlist at once.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio230529_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id of its own root view.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(8);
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
        // Resolved only when no value was set, so a preset value is left alone.
        if (themeResId == -1) {
            themeResId = AppTitles.getDefaultIndex(this);
        }
        boolean restoringTrackInfo;
        // restoringTrackInfo becomes true when dialog 2 was showing or a fetch was in flight; the
        // playlist load below then passes a max age of 0 instead of one day.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            gettingTrackInfo = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (gettingTrackInfo != null) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistIsExpandable = bundle.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }
        Intent intent = getIntent();
        // The AutoPlayTrack extra is read only on a fresh start, so a rotation does not start the
        // track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // Unless the manager is loading or expanding, an expandable track list is loaded through
        // the manager and gets the refresh action; 86400000 ms is one day. A fixed list is built
        // straight from the resource arrays and shown at once. Otherwise expandability is
        // recomputed only on a fresh start, because the bundle restores it otherwise, and the
        // spinner resumes if the manager is still expanding.
        if (!Radio230529_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio230529_track_types, R.array.Radio230529_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio230529/radio_playlist_790958_260045_230529";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio230529_track_files, R.array.Radio230529_track_titles, R.array.Radio230529_track_descriptions, R.array.Radio230529_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                showPlaylist();
            }
        } else {
            if (bundle == null) {
                // needRefreshAction and playlistIsExpandable both receive the value computed from
                // the resources.
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio230529_track_types, R.array.Radio230529_track_files);
            }
            if (Radio230529_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume while this
        // activity is in front.
        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            rotation = defaultDisplay.getRotation();
        }
        // -1 derives the control colour from the toolbar theme until onToolbarSwatchReady supplies
        // one.
        applyControlColors(-1);
    }

    /**
     * Managed dialogs: 2 is the track-info dialog and 3 is the progress dialog shown while a fetch
     * runs; onPrepareDialog fills the first and starts the fetch for the second.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so the dialog is not restored after
                        // recreation.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                {
                    ProgressDialog dialog = new ProgressDialog(this);
                    dialog.setMessage(getString(R.string.getting_track_info));
                    dialog.setIndeterminate(true);
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface di) {
                            // Cancelling the wait interrupts the fetch and removes dialog 3, so
                            // the next request builds a fresh one; with no task running, the flags
                            // are left as they are.
                            if (trackInfoTask != null) {
                                trackInfoTask.cancel(true);
                                trackInfoTask = null;
                                gettingTrackInfo = null;
                                removeDialog(3);
                            }
                        }
                    });
                    return dialog;
                }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Inflates the menu, keeps or removes the share and refresh items, and then hands over to a
     * superclass overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // 2 is MenuItem.SHOW_AS_ACTION_ALWAYS, so share stays in the action bar.
                shareItem.setShowAsAction(2);
                if (shareItem != null) {
                    shareItem.setShowAsAction(2);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed starts now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * Loads the content ad into contentAdLayout again after the base class has handled the delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels a running fetch, stops the blinker and drops the service reference; unbinding and
     * unregistering the receivers already happened in onStop.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfo = null;
        if (blinker != null) {
            blinker.stop();
        }
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true. Unhandled ones, including the two shuffle items after their mode
     * is set, go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                handled = true;
                break;
            case R.id.refresh:
                {
                    // The scroll position is saved before the expansion, so showPlaylist returns
                    // to it when the expanded list arrives.
                    saveListState();
                    expandPlaylist();
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }
            // Repeat choices need a playlist; without one they pass to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                {
                    // The share text prefers the service's now-playing text, unless it is the
                    // no_track placeholder, and adds the URI of a remote current item after a
                    // space. Failing that, it describes the playlist's current item. An empty
                    // result falls back to the app title.
                    String text = "";
                    if (audioService != null && audioService.hasTrack()) {
                        String nowPlaying = audioService.getNowPlayingText();
                        if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
                            text = getString(R.string.listening_to, nowPlaying);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null && currentItem.isRemote()) {
                            if (text.length() > 0) {
                                text = text + " ";
                            }
                            text = text + currentItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        text = describeItem(playlist.getCurrentItem());
                    }
                    String shareText = text.length() == 0 ? getString(R.string.listening_to, AppTitles.getTitle(this, themeResId)) : text;
                    Intent intent = new Intent("android.intent.action.SEND");
                    intent.setType("text/plain");
                    intent.putExtra("android.intent.extra.TEXT", shareText);
                    startActivity(intent);
                    handled = true;
                    break;
                }
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setPlaylistMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setPlaylistMode(shuffleMode, null);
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
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Saves the scroll position for showPlaylist and clears the retained-instance mark.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListState();
        retainedInstance = false;
    }

    /**
     * For dialog 2, each of the five info sections is shown only when its text is non-empty and is
     * hidden with View.GONE otherwise; an empty title falls back to track_has_no_title. For dialog
     * 3, the fetch that matches the item's kind starts here.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(0);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(0);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(0);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(8);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(8);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(8);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(0);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(0);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(0);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(8);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(8);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(8);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(0);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(0);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(0);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(8);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(8);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(8);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(0);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(0);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(0);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(8);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(8);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(8);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(0);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(0);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(0);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after the dialog has laid out its text;
                            // before layout, the ScrollView has no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(8);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(8);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(8);
                    }
                }
                return;
            }
        } else if (id == 3) {
            // Live streams with a new URI get a StreamInfoTask2 request. Those matching
            // lastBadHtml get the dialog straight away with empty info. Assets are read with
            // AssetInfoTask, and other items go through StreamInfoTask on their URI.
            final AudioItem item = this.gettingTrackInfo;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        this.gettingTrackInfo = item;
                        StreamInfoTask2.ResultListener listener = new Radio230529_TrackInfoResultListener(this, item);
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(listener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }
                this.gettingTrackInfo = item;
                LoadCallback listener = new Radio230529_TrackInfoLoadCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String url = item.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset paths are relative to the playlist folder when one is set; for
                        // example, folder "radio" and URI "a.mp3" give "radio/a.mp3". A null or
                        // empty folder leaves the URI as it is.
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.gettingTrackInfo = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(listener);
                trackInfoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // Without an item there is nothing to fetch, so dialog 3 is taken down the same posted
            // way.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1, 2 and 3 are the kinds set by requestPermissionAndSet, and a grant sets the
     * pending track as type 1, 2 or 4. An empty grantResults, as when the request is interrupted,
     * counts as a denial. The pending values are cleared in every case, including for codes passed
     * to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int index;
        int type;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    index = this.pendingPermissionMode;
                    type = 1;
                    setAsSound(index, type);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    index = this.pendingPermissionMode;
                    type = 2;
                    setAsSound(index, type);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    index = this.pendingPermissionMode;
                    type = 4;
                    setAsSound(index, type);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionIndex = -1;
        this.pendingPermissionMode = -1;
    }

    /**
     * For expandable playlists, reads the manager's status when the activity returns from a stop.
     * An EXPANDED status starts a new expansion, a SAVED status reloads the file with a one-day
     * max age, and other statuses change nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio230529_PlaylistManager.readStatus(this);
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
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated with a retained instance; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The description's scroll offset is read from the live view only while dialog 2 is showing.
     * Otherwise no offset is stored, and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (gettingTrackInfo != null) {
            bundle.putParcelable("GettingTrackInfo", gettingTrackInfo);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action and flag 1, which is Context.BIND_AUTO_CREATE and creates the
     * service when needed. The guards stop a second bind while one is pending or active. Each
     * receiver is registered with LocalBroadcastManager only while its field is null, and onStop
     * nulls the field after unregistering.
     */
    @Override
    protected void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            bindService(intent, serviceConnection, 1);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // Fills the controls from any service reference still held from an earlier connection; the
        // new connection refreshes them again.
        updatePlaybackStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Saved before the activity stops, unless the manager is saving or expanding the playlist.
        if (playlistIsExpandable && !Radio230529_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        // Stops the cache reconciliation before the activity goes out of view.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinds even when a bind was requested but has not yet connected, so no connection is
        // left registered.
        if (serviceBound || serviceBinding) {
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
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
        // Removes queued polling runs, so nothing ticks while the activity is stopped.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // Nulled so that the next updatePlaybackStatus and resetProgress look the views up again
        // and refresh the status text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshProgress();
    }

    /**
     * -1 means no background colour, which leaves the controls' background alone. The text colour
     * goes to applyControlColors, where -1 means deriving it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyControlColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {}

    /**
     * Supplies audio_main as the content layout.
     */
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
     * Applies the manager's answers. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the list from
     * getLastPlaylist with the default repeat mode and the stored shuffle mode, sync it with the
     * service and show it. PLAYLIST_NOT_LOADED falls back to expanding from resources. An ERROR
     * broadcast with ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean loaded = "net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean attachToService = false;
            if (loaded) {
                // Decided before the playlist field is replaced, so the service's list is compared
                // with the list shown until now; a service without a playlist is also given the
                // new one.
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attachToService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedPlaylist = Radio230529_PlaylistManager.getLastPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    // The loaded list is saved back with its new modes. The expand request already
                    // asked the manager to save after expanding, so the expanded branch does not
                    // save.
                    savePlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isSeekEnabled();
                    isTimeEnabled();
                    updatePlaybackStatus();
                    // Resumes blinking when the service is paused on this list.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
                return;
            }
            if ("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
                return;
            }
            if ("net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist))) {
                    attachToService = true;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist managedPlaylist = Radio230529_PlaylistManager.getLastPlaylist();
                if (managedPlaylist != null) {
                    playlist = managedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    showPlaylist();
                    if (attachToService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshProgress();
                return;
            }
            if (!"net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app790958.Radio230529.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }
    }

    /**
     * Copies service broadcasts into the controls, but returns without acting on any broadcast
     * while the service is not on this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                // Preparing shows the status and the pause button with the time at 0:00. Stopped
                // resets the progress, shows play and blanks the status unless it is the no_track
                // text. Playing restarts polling through updatePlaybackStatus. Paused shows play
                // and blinks. The rows are redrawn after every state.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setStatusText(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayControls(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setStatusText("");
                        }
                        break;
                    case Playing:
                        {
                            isSeekEnabled();
                            isTimeEnabled();
                            updatePlaybackStatus();
                            updatePlayControls(true);
                            stopBlinking();
                            break;
                        }
                    case Paused:
                        updatePlayControls(false);
                        startBlinking();
                        break;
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
                if (seekBar != null) {
                    // The position extra defaults to 0 when missing; the seek bar moves only if it
                    // has been looked up.
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                    return;
                }
                isTimeEnabled();
                int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(position));
                return;
            }
            if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                isNowPlayingEnabled();
                String nowPlaying = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                // Empty text shows the no_track string. Non-empty text is blanked when the service
                // is stopped and the current status is not that string, so a stopped player shows
                // no title.
                if (nowPlaying != null && nowPlaying.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlaying = "";
                    }
                } else {
                    nowPlaying = getString(R.string.no_track);
                }
                setStatusText(nowPlaying);
                return;
            }
            if (!"net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                // A missing message leaves the status as it is.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setStatusText(errorMessage);
                }
            }
        }
    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player state.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services are read; it must be set before execute, because
         * doInBackground dereferences it at once.
         */
        Radio230529 activity;

        /**
         * Runs on a background thread and reads the activity's fields directly. It returns true
         * when any cache entry was changed, so onPostExecute knows to redraw. The loops stop early
         * when the task is cancelled.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReadable = NetworkState.isStorageAvailable();
                boolean networkConnected = NetworkState.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                // A cached flag survives only if storage is readable and the file
                                // exists. A DOWNLOADED entry without the flag is flagged when its
                                // file exists and reset to NONE when it does not.
                                if (cacheItem.cached) {
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                // With a network connection, a QUEUED entry starts downloading
                                // unless it is a live stream or not downloadable. A PLAYING or
                                // STREAMING entry that is not the service's current track on this
                                // list becomes STOPPED.
                                if (networkConnected && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track gets STREAMING, PLAYING or PAUSED
                            // according to the player; when the player is neither playing nor
                            // paused, its entry is left as it is.
                            if (isCurrentPlaylist && isCurrentItem) {
                                AudioCacheService service;
                                CacheItem.CacheState playbackStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        playbackStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        playbackStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    playbackStatus = CacheItem.CacheState.PAUSED;
                                }
                                service.setState(url, playbackStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the flag and DOWNLOADED checks run, and queued or
                    // playing entries are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isTracked(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.cached) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return new Boolean(changed);
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the rows only when the task was not cancelled and reported a change.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
