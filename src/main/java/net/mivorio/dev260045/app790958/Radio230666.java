/*
 * An Android activity that lists a radio playlist in a RecyclerView and drives a bound
 * AudioService through start intents from its play, pause, stop, previous and next controls. The
 * playlist is either built straight from resource arrays or loaded and expanded by
 * Radio230666_PlaylistManager, whose results come back as local broadcasts to
 * PlaylistManagerReceiver. AudioServiceReceiver turns service broadcasts into title, time, seek
 * bar and button updates, while progressUpdater polls the position every second during playback
 * and the blinker flashes the time while paused. Long-pressing a row offers track info, sharing,
 * sound setting behind permission checks, and cache actions. onStart binds the service and
 * registers the receivers, onStop undoes both, and track-info dialog state survives recreation
 * through the saved instance bundle.
 */
package net.mivorio.dev260045.app790958;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.app.Service;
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
 * The adapter is built with this activity as its click listener and context-menu listener, so row
 * taps arrive in onItemClick and long presses in onItemContextMenu. The same instance also handles
 * the control buttons through onClick.
 */
public class Radio230666 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private static boolean defaultEnabled = true;

    /**
     * Returned as the analytics activity type and lowercased by getEventName, so "Radio" becomes
     * "radio_event".
     */
    private static final String eventType = "Radio";

    /**
     * Bundle keys for instance state. onSaveInstanceState writes each one and onCreate reads it
     * back, so renaming a key on one side alone loses that value across recreation.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Static and shared by every instance of this activity. isParentReachable asks it about the
     * "material" parent.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Builds the share text for an item: title Song, artist A and year 1999 give Song (A, 1999).
     * Shareable items get a space and their uri appended. With no title the uri alone is used. The
     * result is passed through the listening_to format, and a null item, or one with neither title
     * nor uri, gives "".
     */
    private String buildNowPlayingText(AudioItem item) {
        String listeningTo = "";

        if (item != null) {
            String songTitle = item.title;
            if (songTitle != null && songTitle.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean haveArtist = (artist != null && artist.length() > 0);
                boolean haveAlbum = (album != null && album.length() > 0);
                boolean haveYear = (year != null && year.length() > 0);

                // The bracket is added only when at least one part is present, and the parts are
                // joined by ", " in the order artist, album, year. Title "Song" with no artist,
                // album "LP" and year "2001" gives "Song (LP, 2001)".
                if (haveArtist || haveAlbum || haveYear) {
                    songTitle += " (";
                    if (haveArtist) {
                        songTitle += artist;
                        if (haveAlbum) {
                            songTitle += ", " + album;
                        }
                        if (haveYear) {
                            songTitle += ", " + year;
                        }
                    } else if (haveAlbum) {
                        songTitle += album;
                        if (haveYear) {
                            songTitle += ", " + year;
                        }
                    } else if (haveYear) {
                        songTitle += year;
                    }
                    songTitle += ")";
                }

                if (item.isRemote()) {
                    if (songTitle.length() > 0)
                        songTitle += " ";
                    songTitle += item.uri;
                }
                listeningTo = songTitle;
            } else if (item.uri != null && item.uri.length() > 0)
                listeningTo = item.uri;
        }
        // The listening_to format is applied only to a non-empty result. Callers test for "" and
        // fall back to the app title.
        return listeningTo.length() > 0 ? getString(R.string.listening_to, listeningTo) : "";
    }

    /**
     * Inflated in onCreateDialog for the track info dialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is saved in the bundle and reapplied through a
     * posted scrollTo once the dialog is laid out, and showTrackInfo sets it back to 0 for a new
     * item.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Ids passed to showDialog and removeDialog. onCreateDialog builds each dialog once and
     * onPrepareDialog fills or starts it on every show.
     */
    static final int TRACK_INFO_DIALOG = 2;
    static final int SHOW_PROGRESS_DIALOG = 3;
    /**
     * Item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, onPrepareDialog uses it to pick a task, and showTrackInfo clears it. Saved as a
     * Parcelable, so after recreation onCreate treats the request as still open.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * A live stream whose uri equals this value skips the network query, and onPrepareDialog then
     * shows empty shoutcast info. The value is saved and restored through the bundle.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is up. onPrepareDialog fills the fields only when it is
     * set, and both the OK button and cancel clear it.
     */
    boolean showingTrackInfo;

    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private LocalBroadcastManager localBroadcastManager;

    private TextView trackTitleView;
    private TextView currentTimeView;

    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * comes from the manager service by load or expand instead of being built in place, onStop
     * saves it, and onRestart may reload or expand it.
     */
    private boolean playlistExpandable;
    private Playlist playlist;

    /**
     * Remembers that a spinner was asked for before the refresh menu item existed.
     * onCreateOptionsMenu replays it once the item is found.
     */
    private boolean refreshProgressWanted;
    /**
     * Whether the refresh menu item is kept. onCreateOptionsMenu removes the item when this is
     * false.
     */
    private boolean refreshNeeded;
    private MenuItem refreshMenuItem;

    /**
     * Request to start track 0 once a playlist and the service are both ready. onCreate resets it
     * to false on every start.
     */
    private boolean autoPlayPending;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and it is
     * reset to -1 after the first attempt so playback starts at most once.
     */
    private int autoPlayTrack = -1;

    /**
     * The binding flag is set before bindService so that onStart does not bind twice while a
     * connection is pending. onStop unbinds when either flag is set and then clears both.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioService audioService;
    /**
     * Completes binding. It pulls the service out of the binder, syncs the UI, reconciles the
     * activity's playlist with the service's, then honours any pending auto-play.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder wraps a reference to the service, so the result of get() can be null.
            // Later steps check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            audioServiceBound = true;

            updateFromService();

            // Resumes the paused-time flashing when the service is paused on this activity's
            // playlist.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist(); // Returns null if no playlist has been set
                // A null or empty service playlist counts as none, so the activity's playlist is
                // given to the service with the same player type 3 used by the bind intent.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    // Service does not have a playlist, configure it here now
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else {
                    // Service has a playlist, may need to update to reflect changes
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // Adopting the service's instance of the same playlist lets the list show
                        // the service's current index and playback state.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit AutoPlayTrack wins over autoPlayPending; both are cleared so the
                // start happens once. As in refreshPlaylistView, it plays only when the service is
                // stopped, or paused on another playlist.
                if (autoPlayTrack >= 0) {
                    // Example: when the intent asked for track 4 and the service is playing a
                    // different playlist, nothing starts, but the request is still cleared.
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // This path is not gated by the service state, unlike the explicit track
                    // above.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag changes. The audioService reference stays until onDestroy clears
            // it.
            audioServiceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheServiceBound;
    private CacheSyncTask cacheTask;
    private CacheHelper cacheLoader;
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // While this is null, the download, play-after-download and delete context actions
            // fall back to sending start intents to AudioCacheService, and cancel and reset do
            // nothing with the cache.
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheServiceBound = true;

            // Needs to be selected before requesting load in order to work properly
            cacheService.changeCacheFile("audio_cache.dat");

            // Entries from this activity's own cache file are merged into the shared file selected
            // just above.
            String fileName = "Radio230666_cache.dat";
            cacheService.mergeCacheFile(fileName);
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // The service has crashed, or some other unexpected behaviour has occurred
            cacheServiceBound = false;
            // Dropped along with the binding, so nothing keeps using a cache helper tied to the
            // lost connection.
            cacheLoader = null;
        }
    };

    /**
     * Created with the activity on the main thread. showTrackInfo and the asset error path post
     * through it so that dialog changes run on the UI thread, whichever thread reached them.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private boolean configurationRetained;
    private boolean timeTextVisible = false;

    // Toggles the current time text while playback is paused
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each run applies the current flag and then flips it, so successive runs
                // alternate between visible and invisible.
                int visibility = timeTextVisible ? View.VISIBLE : View.INVISIBLE;
                currentTimeView.setVisibility(visibility);
                timeTextVisible = !timeTextVisible;
            }
        }
    });

    /**
     * Called when the service reports Paused for this playlist, whether through a broadcast, the
     * service connection or a playlist load.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Visibility is forced back on because a stop can land on the invisible half of the flash
     * cycle. Nothing happens while currentTimeView has not been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the seek bar to 0 and the time to "0:00". Both views are looked up lazily because
     * onStop drops the cached seek bar.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    /**
     * statusText is stored before the view is touched, so the bundle and the no_track comparisons
     * in AudioServiceReceiver see the value even when the view has not been found yet.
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

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Makes position the playlist's current index, hands the playlist to the service and sends its
     * play action with TRACK_INDEX. Nothing is sent unless the adapter has an item at that
     * position and the service is connected.
     */
    private void playTrack(int position) {

        if (playlist != null)
            playlist.setCurrentIndex(position);

        // The item is taken from the adapter rather than the playlist, so the check fails when no
        // adapter has been set yet.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(position) : null;

        if (item != null) {

            if (audioService != null) {

                // The playlist is handed over before the play intent, so the service resolves
                // TRACK_INDEX against this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoResume(false);

                // Action and target class both come from the service instance, so the same code
                // works with whatever class the binding returned.
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", position);
                startService(intent);

                // Looked up again the next time the title is set
                trackTitleView = null;

                // An unbound activity binds with the same play intent. Once bound, the UI is
                // synced right away, and because the title view was just cleared the now-playing
                // text is read again.
                if (!audioServiceBound) {
                    audioServiceBinding = true;
                    bindService(intent, audioServiceConnection, Service.BIND_AUTO_CREATE);
                } else
                    updateFromService();
            }
        }

    }

    /**
     * True only when the service's playlist is the same playlist as the activity's. This gate
     * stops broadcasts and button states from another playlist from changing this screen.
     */
    private boolean isPlaylistActive() {
        return (audioService != null
                && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    private PlayerType playbackMode = PlayerType.STREAM;

    /**
     * Maps a RingtoneManager type to its label. setItemAsSound only passes ringtone, notification
     * or alarm, and any other value throws.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return getString(resId);
    }

    /**
     * Before Android M (API 23) there is no runtime check for writing system settings, so true is
     * returned there.
     */
    private boolean canWriteSettings() {
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this));
    }

    /**
     * A missing TelephonyManager is treated as a phone. Otherwise any phone type other than NONE
     * counts.
     */
    private boolean isPhone() {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null ||
                telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * A sound request carried across dialogs and permission callbacks. The type is 1 ringtone, 2
     * notification or 3 alarm, and the index is a playlist position. Both are -1 when nothing is
     * pending, and every outcome path resets them.
     */
    private int pendingSoundType = -1;
    private int pendingItemIndex = -1;
    /**
     * Sets the sound at once when storage write permission is held. Otherwise it asks for the
     * permission, first showing a rationale dialog when the system says one is due.
     */
    private void setSoundWithPermission(int soundType, int internalId) {
        pendingSoundType = soundType;
        pendingItemIndex = internalId;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED){
            // When the rationale is shown, the OK button asks for the permission, while cancel,
            // the negative button or a back-out clear the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(
                    this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which){
                                case DialogInterface.BUTTON_POSITIVE:
                                    String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                                    // The sound type 1 to 3 doubles as the request code, so
                                    // onRequestPermissionsResult can tell from the code alone
                                    // which RingtoneManager type to apply.
                                    ActivityCompat.requestPermissions(
                                            Radio230666.this,
                                            permissions,
                                            pendingSoundType);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingSoundType = -1;
                                    pendingItemIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingSoundType = -1;
                            pendingItemIndex = -1;
                        }
                    });
            } else {
                // Same request without a rationale. soundType is used directly because it was just
                // copied into pendingSoundType.
                String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                ActivityCompat.requestPermissions(
                        this,
                        permissions,
                        soundType);
            }
        } else { // Permission already granted
            // Maps the menu's sound codes to RingtoneManager types. A code outside 1 to 3 does
            // nothing but is still cleared below.
            switch (soundType) {
                case 1: // Ringtone
                    setItemAsSound(internalId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // Notification
                    setItemAsSound(internalId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // Alarm
                    setItemAsSound(internalId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingSoundType = -1;
            pendingItemIndex = -1;
        }
    }

    private int toolbarColor;
    private String statusText;
    /**
     * -1 means not yet chosen. onCreate fills it from AppTitles.getDefaultIndex, and the share
     * paths use it to pick the fallback app title.
     */
    int accentColor = -1;

    /**
     * Asks the manager service to rebuild the playlist from the resource arrays and save it. A
     * builder carrying the name, id and modes is handed over first through the manager's static
     * setter. The result comes back as PLAYLIST_EXPANDED or an ERROR broadcast, and both of these
     * hide the spinner shown here.
     */
    private void expandPlaylist() {

        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230666.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio230666_PlaylistManager.class);

        // The id is this class's name, which ties the expanded playlist to this activity.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio230666/radio_playlist_790958_260045_230666";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();

        // Set before startService, so the service finds the template when it handles the intent.
        Radio230666_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio230666_track_files);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio230666_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio230666_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio230666_track_types);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230666_playlist.json");
        // Asks the manager to write the expanded playlist to the same file that loadPlaylist
        // reads.
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner appears at once, or later from onCreateOptionsMenu if the menu does not
        // exist yet.
        startService(intent);
        showRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through its static setter and requests a save to
     * the JSON file. The PLAYLIST_SAVED reply needs no handling.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230666.PlaylistManager.action.SAVE",
                null, this, Radio230666_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230666_playlist.json");
        // Set before startService so that the save writes this playlist and not one left from an
        // earlier load or expand.
        Radio230666_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * A null uri is never new. Any other uri is new unless it equals the last value stored in
     * lastBadHtml.
     */
    private boolean isNewHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Needs a connected cache service and a non-empty name. The path comes from the service and
     * existence is checked on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getPath(fileName)).exists();
    }

    /**
     * One listener serves both buttons and switches on which, while back-outs go to the separate
     * cancel listener.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener handler,
                                   DialogInterface.OnCancelListener cancelHandler) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, handler)
                .setNegativeButton(android.R.string.cancel, handler)
                .setOnCancelListener(cancelHandler)
                .create()
                .show();
    }

    /**
     * Asks the manager to load the saved playlist file, accepting it only if it is younger than
     * maxAgeInMilliseconds. The result comes back as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMilliseconds) {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230666.PlaylistManager.action.LOAD",
                null, this, Radio230666_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230666_playlist.json");
        // onCreate passes 0 while track info is pending, and the one-day limit otherwise.
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMilliseconds);
        startService(intent);
    }

    /**
     * Pulls title, position and play state from the service into the controls. It does nothing
     * unless the service is playing this activity's playlist.
     */
    private void updateFromService() {
        if (audioService != null) {

            if (isPlaylistActive()) {
                if (audioService.hasTrack()) {
                    // The title is read only when the view reference is null. That happens after
                    // playTrack or onStop cleared it, so broadcast titles are not overwritten on
                    // every sync.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int positionInMilliseconds = audioService.getPosition();
                    // A position of -1 from the service is shown as "0:00". Example: 83000 ms is
                    // formatted by TimeFormatter for display.
                    if (positionInMilliseconds != -1) {
                        String duration = TimeFormatter.format(positionInMilliseconds);
                        setCurrentTimeText(duration);
                    } else {
                        setCurrentTimeText("0:00");
                    }

                    // The poller is restarted only while playing. When paused or stopped the time
                    // stays put.
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            if (seekBar != null) {
                                seekBar.removeCallbacks(progressUpdater);
                            }
                            // Pending runs are removed from both views before reposting, so only
                            // one one-second polling chain runs at a time.
                            currentTimeView.removeCallbacks(progressUpdater);
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Fills the fields the track info dialog shows. Artist, album and year are blanked, so
     * onPrepareDialog hides those sections. The description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutCastAttributes = "";
        // The comparison is by reference against the object ShoutcastInfo.empty() returns, and
        // such an info is treated like null.
        if (info != null && info != ShoutcastInfo.empty()) {
            String newLine = System.getProperty("line.separator");

            // A stream title "Station" with song "Tune" becomes "Station", two line separators,
            // then "Tune". An empty song title leaves just the item title.
            trackInfoTitle = (info.getSongTitle().length() > 0) ?
                    item.title + newLine + newLine + info.getSongTitle() : item.title;
            // Five lines are built: online or offline from status (non-zero is online), current
            // and unique listeners, peak, max and bitrate.
            shoutCastAttributes = getString(info.status != 0 ?
                    R.string.metadata_status_online :
                    R.string.metadata_status_offline)
                    + newLine
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newLine
                    + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newLine
                    + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newLine
                    + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            trackInfoTitle = item.title;
        }

        trackInfoShoutcast = shoutCastAttributes;
        // Blanked on every call so values from an earlier item never show for this one.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Finishes a fetch. It drops the task and the pending item, then on the UI thread closes the
     * progress dialog, fills the fields, resets the scroll and opens the info dialog.
     */
    void showTrackInfo(final AudioItem item, final ShoutcastInfo info) {
        // Cleared before posting, so cancelling the progress dialog after this point no longer
        // touches a finished task.
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            // removeDialog discards the progress dialog instead of hiding it, so the next
            // showDialog builds a fresh one and onPrepareDialog starts a new fetch.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(SHOW_PROGRESS_DIALOG);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * A single Toast is reused, so a quick series of messages replaces the visible text instead of
     * queuing toasts. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    private void showRefreshProgress() {
        // Can be called before the menu is created
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            refreshProgressWanted = false;
        } else
            refreshProgressWanted = true;
    }

    /**
     * Clears the action view and also any deferred request, so a later menu creation does not
     * bring the spinner back.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        refreshProgressWanted = false;
    }

    /**
     * Preferences shared under a fixed file name, separate from the activity-private
     * getPreferences file used for the list position.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Picks the shuffle mode. A stored preference wins, then the activity's playlist, then the
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = (preferences != null) ? preferences.getString("PLAYLIST_MODE", null) : null;
        // Enum.valueOf throws for a name the enum does not have, so the stored string must be a
        // ShuffleMode name as setShuffleMode writes it.
        if (storedMode != null)
            mode = Playlist.ShuffleMode.valueOf(storedMode);
        // Example: with no stored mode, no playlist and no service connection the result is
        // SEQUENTIAL.
        if (mode == null) {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Records the first fully visible row plus the playlist's state and index in the activity's
     * private preferences. Nothing is written before the layout manager exists.
     */
    private void savePlaybackState() {
        int firstPosition;
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list or nothing fully visible, is stored as row 0.
            firstPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstPosition == RecyclerView.NO_POSITION)
                firstPosition = 0;
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstPosition);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Attaches or refreshes the adapter, scrolls to the saved row and then runs any pending
     * auto-play. Nothing happens before the RecyclerView exists.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null)
            return;

        // The first call creates the adapter with this activity as its listeners and the radio row
        // layout. Later calls only swap the playlist in.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_radio230666
            ));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Scroll back to the saved position
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Restores the row savePlaybackState stored, defaulting to the top.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play needs both a playlist and a connected service. If either is missing the
        // request stays set for onServiceConnected to handle.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Only start playback when stopped, or when paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                // Only start playback when stopped, or when paused on another playlist
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Gives a freshly loaded or expanded playlist to the service without losing what it is
     * playing. When the service holds a different playlist, nothing is changed.
     */
    private void setCurrentPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no service playlist, the new one is set directly without copying state.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Both call sites have already assigned newPlaylist to the playlist field, so this
                // compares the service's list with the new one.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    // The service is left on its own playlist when the lists differ and are not
                    // the same playlist either.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep the track the service is currently on
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only when the item at that index is the
                    // service's current item. Otherwise the item is searched for in the new list.
                    // Example: a current item that moved from index 2 to 5 is found at 5 by
                    // indexOf.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // Matching by item first and then by uri still finds a track whose
                            // other fields changed on reload.
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOf(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state so that rows show playing or
                // paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            // Every path that reaches here hands the list to the service with player type 3.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to the activity's and the service's playlists and stores it.
     * getPlaylistMode reads the stored value first, so it also decides the mode of later loads and
     * expands.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null)
            servicePlaylist.shuffleMode = shuffleMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Stored as the enum name, which getPlaylistMode turns back with valueOf.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Applies the repeat mode to the service and the activity's playlist and stores its name under
     * REPEAT_MODE. A toast appears only when a message is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Handles replies from Radio230666_PlaylistManager, which are registered in onStart and
     * unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790958.Radio230666.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Worked out before the playlist field is replaced. It is true when the service
                // has no playlist or holds the same one as the old field, and in that case the new
                // list is handed to the service afterwards.
                boolean fakeNewPlaylist = (audioService != null
                            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                // The manager hands the result over through its static getter. A null result
                // leaves the current playlist untouched.
                Playlist loadedPlaylist = Radio230666_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Service reconciliation comes before the view refresh, because
                    // refreshPlaylistView's auto-play checks compare against the service's
                    // playlist.
                    setCurrentPlaylist(playlist);
                    refreshPlaylistView();
                    // A loaded playlist is written back to the file at once.
                    savePlaylist();

                    // This hands the list over even when setCurrentPlaylist returned early.
                    if (fakeNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateFromService();

                    if (audioService != null && isPlaylistActive()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }

            } else if ("net.mivorio.dev260045.app790958.Radio230666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or stale file falls back to building the playlist anew.
                expandPlaylist();

            } else if ("net.mivorio.dev260045.app790958.Radio230666.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same flow as a load, except that the manager saves the list itself when asked by
                // SAVE_AFTER_EXPANDING.
                boolean fakeNewPlaylist = (audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                Playlist expandedPlaylist = Radio230666_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    setCurrentPlaylist(playlist);
                    refreshPlaylistView();

                    if (fakeNewPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs whether or not a playlist came back, so the spinner never stays up after an
                // expand reply.
                hideRefreshProgress();

            } else if ("net.mivorio.dev260045.app790958.Radio230666.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app790958.Radio230666.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status is a PlaylistStatus name. Only ERROR_EXPANDING needs action here,
                // which is ending the refresh spinner.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws on a name the enum does not have, so the manager must send a
                    // PlaylistStatus name.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_LOADING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reflects AudioService broadcasts in the controls and list. Every broadcast is ignored unless
     * the service is playing this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Checked before any action is looked at, so state from another playlist leaves this
            // screen as it is.
            if (!isPlaylistActive())
                return;

            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);

                // The STATE extra must be a PlaybackState name, since valueOf throws otherwise.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    // Stopping resets progress and clears the title, unless it already shows the
                    // no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateFromService();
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
                if (adapter != null)
                    adapter.notifyDataSetChanged();

            } else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra drives both the seek bar, when one has been found, and the
                // formatted time. A missing extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String duration = TimeFormatter.format(position);
                    setCurrentTimeText(duration);
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    String duration = TimeFormatter.format(position);
                    setCurrentTimeText(duration);
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. Non-empty text arriving while the service is
                // stopped is blanked, which matches the Stopped case, unless the title already
                // reads no_track.
                String text = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                    text = getString(R.string.no_track);
                else if (audioService != null
                        && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title. A missing message leaves it as it is.
                String message = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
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
     * Polls the service position once a second while playing. It reposts itself on the seek bar
     * when one exists and on the time view otherwise. onStop and updateFromService remove it from
     * both views.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {

                if (seekBar != null) {
                    int i = audioService.getPosition();
                    String text;
                    // -1 means the service has no position, so the text falls back to "0:00".
                    if (i != -1) {
                        text = TimeFormatter.format(i);
                        seekBar.setProgress(i);
                        setCurrentTimeText(text);
                    } else {
                        text = "0:00";
                        seekBar.setProgress(i);
                        setCurrentTimeText(text);
                    }

                    // The chain ends by itself once the service stops playing, and
                    // updateFromService starts a new one on the next sync.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int i = audioService.getPosition();
                    String text;
                    if (i != -1) {
                        text = TimeFormatter.format(i);
                        setCurrentTimeText(text);
                    } else {
                        text = "0:00";
                        setCurrentTimeText(text);
                    }

                    // The else branch posts on currentTimeView without checking it for null.
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private int tintColorToSet = -536870913;
    private int toolbarColorToSet = -536870913;

    /**
     * Colours the play, pause and stop icons and the title and time text. tint -1 means take the
     * text colour of the toolbar theme, and if that theme attribute is missing the previous tint
     * is kept.
     */
    private void applyTint(int tint) {
        if (tint == -1) { // default
            int rid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (rid != 0) {
                Context toolbarContext = ThemeUtils.getThemedContext(this, rid);
                tint = ThemeUtils.getTextColor(toolbarContext);
                tintColorToSet = tint;
            }
        } else
            tintColorToSet = tint;

        // The toolbar colour defaults to the tint and is recomputed from the toolbar theme when
        // that theme resolves.
        toolbarColorToSet = tintColorToSet;
        int rid = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (rid != 0) {
            Context toolbarContext = ThemeUtils.getThemedContext(this, rid);
            toolbarColorToSet = ThemeUtils.getTintColor(toolbarContext, tintColorToSet);
        }

        // Lookups are local and not cached, so views inflated later by the control stub are still
        // found.
        ImageView playButton = ((ImageView)findViewById(R.id.play));
        if (playButton != null) {
            playButton.setColorFilter(tintColorToSet, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = ((ImageView)findViewById(R.id.pause));
        if (pauseButton != null) {
            pauseButton.setColorFilter(tintColorToSet, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(tintColorToSet);
        }

        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(tintColorToSet);
        }

        ImageView stopButton = ((ImageView)findViewById(R.id.stop));
        if (stopButton != null) {
            stopButton.setColorFilter(tintColorToSet, PorterDuff.Mode.SRC_IN);
        }

    }

    /**
     * Shows pause only while playing this activity's playlist, and play in every other case, so
     * the two buttons are never visible together.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // isPlaying alone is not enough, because a service playing another playlist must leave
        // play visible here.
        boolean playingCurrentAudioList = (isPlaying && isPlaylistActive());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (playingCurrentAudioList)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (playingCurrentAudioList)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * getEventName lowercases eventType and adds "_event".
     */
    private static String getEventName() {
        return eventType.toLowerCase() + "_event";
    }

    /**
     * Starts SetRingtoneService for the item at the playlist position. It first checks, in order,
     * for mounted external storage, a playlist, a valid index, a non-stream item, and a phone when
     * the type is ringtone, and shows a toast for the first check that fails.
     */
    private void setItemAsSound(int internalItemIndex, int type) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                AudioItem soundItem = null;
                if (playlist.isValidIndex(internalItemIndex)) {
                    soundItem = playlist.getItem(internalItemIndex);
                }

                if (soundItem != null) {
                    // Live streams cannot be a sound file, so the toast names the sound type that
                    // was refused.
                    if (soundItem.type.isLiveStream()) {
                        Toast.makeText(Radio230666.this,
                                getString(R.string.unable_to_set_live_stream,
                                        getSoundTypeName(type)),
                                Toast.LENGTH_LONG)
                                .show();
                    } else {
                        // Only ringtones need telephony. Notification and alarm sounds are allowed
                        // on any device.
                        if (isPhone()
                                || type != RingtoneManager.TYPE_RINGTONE) {
                            // The service gets the item, the playlist folder and the
                            // RingtoneManager type. Its RINGTONE_SET or ERROR reply goes to
                            // SetRingtoneReceiver.
                            Intent intent = new Intent(Radio230666.this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", soundItem);
                            intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(Radio230666.this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                } else {
                    Toast.makeText(Radio230666.this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                            .show();
                }
            } else {
                Toast.makeText(Radio230666.this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG)
                        .show();
            }
        } else {
            Toast.makeText(Radio230666.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)),
                    Toast.LENGTH_LONG)
                    .show();
        }
    }

    /**
     * Keeps the request and asks the user to open the system write-settings screen for this
     * package. The answer returns through onActivityResult with REQUEST_WRITE_SETTINGS, and
     * declining clears the request.
     */
    private void requestWriteSettingsPermission(int pendingSoundType, int pendingItemIndex) {
        this.pendingSoundType = pendingSoundType;
        this.pendingItemIndex = pendingItemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package: uri takes the settings screen to this app's own
                                // entry.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                                startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio230666.this.pendingSoundType = -1;
                                Radio230666.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio230666.this.pendingSoundType = -1;
                        Radio230666.this.pendingItemIndex = -1;
                    }
                });
    }

    /**
     * 50 lies outside the sound-type request codes 1 to 3 used for storage permission, so the two
     * callbacks cannot be confused.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                // The system screen returns no result of its own, so the permission is checked
                // again. On success the request re-enters setSoundWithPermission, which still has
                // to check storage permission.
                if (canWriteSettings()) {
                    if (pendingSoundType != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(pendingSoundType, pendingItemIndex);
                    }
                } else {
                    // Didn't get permission this time, don't try again now
                    pendingSoundType = -1;
                    pendingItemIndex = -1;
                }
                break;
        }
        // The superclass is also called for this request code, after the local handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1 to 3 are the sound types from setSoundWithPermission. An empty grantResults,
     * as with an interrupted request, applies nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // pendingItemIndex survives from the request, which is why the index must not be
                // cleared until after this switch.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Cleared for every code, including codes handed to the superclass, so a finished
        // permission round never leaves a stale request.
        pendingSoundType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return eventType;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230666_activity_title);
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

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

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Sets up the controls and list, restores dialog and status state, and gets a playlist either
     * from the manager service or straight from resources. The stub must be inflated before the
     * buttons are looked up, and the RecyclerView must be ready before refreshPlaylistView.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio230666_activity_title);

        // Inflates the radio control layout into the music_controls stub. The stub is hidden if
        // inflation yields nothing.
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // NO_ID keeps the stub's own id on the inflated layout, so onToolbarSwatchReady finds
            // it by R.id.music_controls.
            controlStub.setInflatedId(View.NO_ID);
            View result = controlStub.inflate();
            if (result == null)
                controlStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation picks an accent index, and recreation keeps the default field
        // value of -1 until this runs.
        if (accentColor == -1)
            accentColor = AppTitles.getDefaultIndex(this);

        boolean trackInfoRequested;

        // Restores the dialog fields, status text, spinner request and playlist flags. A saved
        // pending item alone also counts as a track info request.
        if (savedInstanceState != null) {
            trackInfoRequested = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoRequested;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);
            // A restored pending item means a fetch was running. The progress dialog that the
            // system restores then restarts it in onPrepareDialog.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null)
                trackInfoRequested = true;
            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);
            // The restored title is shown at once, since no broadcast may come until playback
            // changes.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null)
                setTrackTitle(statusText);
            refreshProgressWanted = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoRequested = false;
        }

        Intent localIntent = getIntent();
        // Only a fresh launch reads the auto-play index, so recreation after rotation does not
        // start the track again.
        if (localIntent != null && savedInstanceState == null) {
            autoPlayTrack = localIntent.getIntExtra("AutoPlayTrack", -1);
            localIntent.getBooleanExtra("fromNotification", false);
        }
        // A fresh start never plays track 0 by itself. Only an explicit AutoPlayTrack triggers
        // playback.
        autoPlayPending = false;

        // While the manager is already loading, no second request is sent. The reply will arrive
        // on the receiver that onStart registers.
        if (!Radio230666_PlaylistManager.isLoading(this)) {

            // Expandable playlists are fetched by the manager and arrive later by broadcast.
            // Others are built here from the four resource arrays.
            playlistExpandable = Playlist.isExpandable
                    (this,
                            R.array.Radio230666_track_types,
                            R.array.Radio230666_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // Reloads the playlist if it is older than a day, or always while track info is pending
                loadPlaylist((!showingTrackInfo && !trackInfoRequested)
                        ? 86400000L : 0L);
            } else {
                // Same name, id and modes as the template in expandPlaylist, so the two sources
                // count as the same playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio230666/radio_playlist_790958_260045_230666";
                Playlist.PlaylistBuilder tracksBuilder = builder
                        .fromResources(this,
                                R.array.Radio230666_track_files,
                                R.array.Radio230666_track_titles,
                                R.array.Radio230666_track_descriptions,
                                R.array.Radio230666_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistMode();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                refreshPlaylistView();
            }
        } else {
            // A manager already at work on a fresh create still needs the flags. On recreation
            // they come from the bundle.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist
                        .isExpandable(this,
                                R.array.Radio230666_track_types,
                                R.array.Radio230666_track_files);
                refreshNeeded = playlistExpandable;
            }
            // Shows the spinner for an expand already in progress, deferred to menu creation if
            // necessary.
            if (Radio230666_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Volume controls will control media stream, not ringtone, no matter what's playing at the time
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adHolder);

        // The display rotation is recorded at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 applies the toolbar theme's text colour until onToolbarSwatchReady supplies a real
        // one.
        applyTint(-1);
    }

    /**
     * Binds the service, registers the three local receivers, then syncs the controls.
     * updateFromService does nothing until the connection arrives.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playbackMode = PodcastPreferences.getPlayerType(this);

        // Skipped while bound or mid-bind, so repeated starts do not stack bindings.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            // The START intent carries player type 3, the same value this activity sets on the
            // service elsewhere.
            bindService(intent, audioServiceConnection, Service.BIND_AUTO_CREATE);
        }

        // A null receiver field means none is registered, since onStop unregisters each one and
        // nulls the field.
        if (audioServiceReceiver == null) {
            // Keeps receiving messages until stopped unless unregistered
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

        if (ringtoneReceiver == null) {
            // Keeps receiving messages until stopped unless unregistered
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230666.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    filter.addAction("net.mivorio.dev260045.app790958.Radio230666.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    filter.addAction("net.mivorio.dev260045.app790958.Radio230666.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    filter.addAction("net.mivorio.dev260045.app790958.Radio230666.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                    filter.addAction("net.mivorio.dev260045.app790958.Radio230666.PlaylistManager.broadcast.ERROR");
                    filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Covers a service that is still bound from before.
        updateFromService();
    }

    /**
     * On return after a stop, an expandable playlist is refreshed according to the status the
     * manager last recorded. EXPANDED triggers a fresh expand, SAVED a load with the one-day
     * limit, and any other status does nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio230666_PlaylistManager.readStatus(this);
            // return skips the load check, so only one manager request is sent.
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
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configurationRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog fields, pending fetch, spinner request, playlist flags and status text that
     * onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll is read from the live view only while the dialog is shown. Otherwise the key
        // is left out and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, refreshProgressWanted);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * The list position is saved on every pause, so refreshPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        configurationRetained = false;
    }

    /**
     * Saves an expandable playlist, cancels the cache sync, unbinds the service, unregisters every
     * receiver and stops the progress poller, so nothing touches the views while the activity is
     * not visible.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Skipped while the manager is already saving, so two saves of the same file are not
        // queued.
        if (playlistExpandable && !Radio230666_PlaylistManager.isSaving(this))
            savePlaylist();

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // The binding flag also counts, so a bind still in progress is released as well.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Removed from both views, because the poller may have been posted on either one.
        if (currentTimeView != null) {
            currentTimeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }

        // Nulled so the next lookup finds views from the current layout, and so updateFromService
        // reads the title again after a restart.
        trackTitleView = null;
        seekBar = null;

        // The action view is cleared because the menu item may be recreated before the next start.
        hideRefreshProgress();
    }

    /**
     * Stops the background fetch and the blinker and drops the service reference before the
     * superclass finishes.
     */
    @Override
    protected void onDestroy() {

        // cancel(true) also interrupts the task's thread if it is running.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        // Dropping the reference stops later callbacks from driving a finished activity's service.
        audioService = null;

        super.onDestroy();
    }

    /**
     * bgColor -1 leaves the control bar background alone. buttonColor goes to applyTint, where -1
     * means the theme default.
     */
    @Override
    protected void onToolbarSwatchReady(int bgColor, int buttonColor) {
        // The background colour is applied to the inflated music_controls layout.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            LinearLayout content = (LinearLayout) findViewById(R.id.music_controls);
            if (content != null)
                content.setBackgroundColor(toolbarColor);
        }
        applyTint(buttonColor);
    }

    /**
     * Builds each managed dialog once per id. removeDialog forces a rebuild, which
     * SHOW_PROGRESS_DIALOG relies on to restart its fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        ProgressDialog pd;
        switch (id) {
            case TRACK_INFO_DIALOG:
                LayoutInflater li = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll.
                trackInfoView = li.inflate(R.layout.audio_track_info, null);

                android.support.v7.app.AlertDialog.Builder adBuilder = new android.support.v7.app.AlertDialog.Builder(this);
                // Both dismissal paths clear showingTrackInfo, so a later save does not reopen the
                // dialog.
                adBuilder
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
                        });
                dialog = adBuilder.create();
                break;
            // An indeterminate spinner shown while track info is fetched. Cancelling it stops the
            // task and drops the pending item.
            case SHOW_PROGRESS_DIALOG:
                pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // removeDialog is called only when a task was running, so the next show rebuilds
                // the dialog and starts over.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(SHOW_PROGRESS_DIALOG);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before every showDialog. For track info it fills the fields, and for the progress
     * dialog it starts the fetch that matches the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Skipped when the dialog is not meant to be showing, as with a restore after it was
            // closed.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    // An empty or null title shows the track_has_no_title text.
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each of the five sections (artist, album, year, shoutcast, description) is shown
                // with its heading and divider only when its text is non-empty, and is removed
                // entirely otherwise.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the saved scroll position once laid out
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so the scroll runs after layout, when the text has a height
                            // to scroll within.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == SHOW_PROGRESS_DIALOG) {
            // With no pending item there is nothing to fetch, and the dialog is removed further
            // down.
            final AudioItem item = this.pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream is queried with StreamInfoTask2 unless its uri matches
                    // lastBadHtml. In that case empty shoutcast info is shown right away.
                    if (isNewHtml(item.uri)) {
                        this.pendingItem = item;
                        StreamInfoTask2.ResultListener shoutcastListener = new Radio230666_TrackInfoResultListener(this, item);
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Passing the empty() object makes setTrackInfo skip the shoutcast lines.
                    showTrackInfo(item, ShoutcastInfo.empty());
                    return;
                }

                this.pendingItem = item;
                LoadCallback trackInfoListener = new Radio230666_TrackInfoLoadCallback(this, item);

                // Asset items are read from the APK through a file descriptor. Anything else goes
                // to StreamInfoTask by uri.
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Folder "radio" and file "a.mp3" give "radio/a.mp3". A null or empty
                        // folder leaves just the file name.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        // Only openFd throws here. The task receives the descriptor, and its
                        // listener reports back through showTrackInfo.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the info dialog is still shown, holding
                        // only the item's own title and description.
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(SHOW_PROGRESS_DIALOG);
                                    setTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(TRACK_INFO_DIALOG);
                                }
                            });
                        }
                        return;
                    }
                }

                // Non-asset items, such as remote files, are queried by uri.
                StreamInfoTask remoteTask = new StreamInfoTask(trackInfoListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            // Posted so the dialog is not removed during its own prepare call.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(SHOW_PROGRESS_DIALOG);
                    }
                });
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        // Loads the content ad into the same holder that onCreate uses.
        LinearLayout adHolder = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adHolder);
    }

    private boolean shareEnabled = true;
    private boolean shareMenuShown = true;

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Adds the share and refresh items. Refresh is kept only when the playlist can be refreshed,
     * and a deferred spinner request is replayed once the item is found.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is put on the action bar when there is room, with its own icon.
        if (shareMenuShown) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is stored so showRefreshProgress and hideRefreshProgress can swap its
        // action view.
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshProgressWanted)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The superclass gets the inflater and menu as well.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles share, refresh, current-track, shuffle, repeat and stop. Items not marked handled
     * also go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = false;

        switch (menuItem.getItemId()) {
            case R.id.share:
                String listeningTo = "";
                // With a track in the service, the message uses the service's now-playing text,
                // unless it is no_track, and adds the uri of a remote current item.
                if (audioService != null && audioService.hasTrack()) {

                    String currentSong = audioService.getNowPlayingText();
                    if (currentSong != null && currentSong.length() > 0
                            && !currentSong.equals(getString(R.string.no_track))) {
                        listeningTo = getString(R.string.listening_to, currentSong);
                    }

                    AudioItem item = audioService.getCurrentItem();

                    if (item != null && item.isRemote()) {
                        if (listeningTo.length() > 0)
                            listeningTo += " ";
                        listeningTo += item.uri;
                    }

                } else if (playlist != null) {
                    // Without a service track, the playlist's current item is described by
                    // buildNowPlayingText. Index -1 gives nothing.
                    int playIndex = playlist.getCurrentIndex();
                    if (playIndex != -1) {
                        listeningTo = buildNowPlayingText(playlist.getCurrentItem());
                    }
                }

                // An empty message falls back to listening_to with the app title picked by
                // accentColor.
                if (listeningTo.length() == 0)
                    listeningTo = getString(R.string.listening_to,
                            AppTitles.getTitle(this, accentColor));

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);

                handled = true;
                break;

            case R.id.refresh:
                // The list position is saved before expanding, so the rebuilt list scrolls back to
                // the same row.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.shuffle_mode_off:
                // The shuffle items do not set handled, so they also reach the superclass.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            // The repeat items take effect only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop goes to the service as a start intent with its stop action.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

        }

        if (handled)
            return true;
        else if (super.onOptionsItemSelected(menuItem))
            return true;

        return false;
    }

    /**
     * Handles the control buttons. Play, pause and stop are sent to the service. Previous and next
     * go to the service when it is on this playlist and otherwise move the local index. The
     * shuffle and repeat indicators cycle their modes.
     */
    @Override
    public void onClick(View v) {
        Intent intent;

        if (v != null) {

            switch (v.getId()) {

                case R.id.play:

                    if (audioService != null) {

                        // The activity's playlist is handed over before playing, even when the
                        // service held another one.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;

                        intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        // Plays the playlist's current index, or 0 when there is no playlist.
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }

                    break;

                case R.id.pause:

                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }

                    break;

                case R.id.prev:

                    // While the service is not on this playlist, previous and next only move the
                    // local current index and redraw the rows.
                    if (isPlaylistActive()) {

                        intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());

                        startService(intent);

                    } else {
                        if (playlist != null) {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                    break;

                case R.id.next:

                    if (isPlaylistActive()) {

                        intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                        startService(intent);

                    } else {
                        if (playlist != null) {
                            playlist.next(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }
                    }

                    break;

                case R.id.indicator_shuffle:

                    // The toggle reads the stored mode through getPlaylistMode, so it flips the
                    // value that later loads will apply.
                    if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }

                    break;

                case R.id.indicator_repeat:

                    // Each press moves OFF to ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS
                    // back to OFF. A missing playlist or mode counts as OFF.
                    switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                    }

                    break;
            }

        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, as the adapter can report for a row that is gone, are ignored.
        if (position < 0)
            return;
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Context menu items carry the playlist position as item id and the action as group id, as set
     * in onItemContextMenu: 1 to 3 sound types, 4 share, 6 track info and 11 to 19 cache
     * actions. Any other group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1://RINGTONE:
                    // Sound actions take the write-settings route first when that permission is
                    // missing. setSoundWithPermission then handles storage permission.
                    if (ringtoneEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(1, position);
                        else
                            requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2://NOTIFICATION:
                    if (notificationEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(2, position);
                        else {
                            requestWriteSettingsPermission(2, position);
                        }
                    }
                    break;
                case 3://ALARM:
                    if (alarmEnabled) {
                        if (canWriteSettings())
                            setSoundWithPermission(3, position);
                        else {
                            requestWriteSettingsPermission(3, position);
                        }
                    }
                    break;
                // Shares the long-pressed item instead of the playing one, with the same fallback
                // to the app title.
                case 4://SHARE:
                    if (shareEnabled) {
                        Intent shareIntent = null;

                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(position);

                            if (shareItem != null) {
                                // Example: title "Song", artist "A" and year "1999" gives
                                // listening_to applied to "Song (A, 1999)".
                                String listeningTo = buildNowPlayingText(shareItem);
                                if (listeningTo.length() == 0)
                                    listeningTo = getString(R.string.listening_to,
                                            AppTitles.getTitle(this, accentColor));

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        } else {
                            Toast.makeText(this,
                                    R.string.error_no_playlist,
                                    Toast.LENGTH_LONG)
                                    .show();
                        }

                        if (shareIntent != null)
                            startActivity(shareIntent);
                    }
                    break;
                // Sets the item as pending and shows the progress dialog. onPrepareDialog then
                // starts the matching fetch.
                case 6://TRACK_INFO:
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(position);
                        if (item2 != null) {
                            item2.type.isLiveStream();
                            pendingItem = item2;
                            showDialog(SHOW_PROGRESS_DIALOG);
                        }
                    }
                    break;

                // Cache options

                case 11: // Download and play
                    // Downloads a downloadable, non-stream item and plays it after the download.
                    // Other items are ignored.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null
                                && selected.isDownloadable()
                                && !selected.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from
                            // RequestCodes.next(), so the play and load intents are not merged
                            // with each other or with earlier ones.
                            int code = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = selected.title;

                            // The play intent carries the index, player type, playlist id, manager
                            // prefix and title, plus a pending load intent so the playlist can be
                            // reloaded from its file when the download finishes.
                            Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", position);
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio230666_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);
                            }
                            // The load intent targets the same JSON file this activity saves to.
                            Intent loadIntent = Radio230666_PlaylistManager.createLoadIntent(this,
                                    "Radio230666_playlist.json");
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // Flags 0 creates a new PendingIntent or returns a matching existing
                            // one.
                            PendingIntent pendingPlayIntent = PendingIntent.getService(this, code, playIntent, 0);

                            if (pendingPlayIntent != null) {
                                // A bound cache service gets the download directly. Without one, a
                                // DOWNLOAD intent with AUTOPLAY and the pending play intent starts
                                // it.
                                if (cacheService != null) {
                                    cacheService.startDownload(selected.uri, false, true, pendingPlayIntent);
                                } else {
                                    Intent startIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    startIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", selected.uri);
                                    startIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                                    startIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT",
                                            pendingPlayIntent);
                                    startService(startIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG)
                                        .show();
                            }
                        }
                    }
                    break;
                // Same checks as the entry above but without auto-play.
                case 12: // Download
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null
                                && selected.isDownloadable()
                                && !selected.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(selected.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", selected.uri);
                                intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13: // Cancel download
                    // Cancelling needs a bound cache service, since there is no intent fallback.
                    if (playlist != null && cacheService != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            cacheService.cancelDownload(selected.uri);
                        }
                    }
                    break;
                // Both play-now codes play the long-pressed position.
                case 14: // Play now
                case 15: // Play now
                    playTrack(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // Pause
                    // Pause and stop act only on the service's current track of this playlist, so
                    // long-pressing another row does nothing.
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17: // Stop
                    if (audioService != null && playlist != null
                            && playlist.isSamePlaylist(audioService.getPlaylist())
                            && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 18: // Reset
                    // Reset rewinds the player when the row is the service's current track, and in
                    // any case sets the stored cache value for the row's uri to 0 when the cache
                    // service is bound.
                    if (audioService != null && playlist != null) {
                        boolean updated = false;
                        // The service position is reset only for the track that is playing on this
                        // playlist.
                        if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            audioService.resetPosition();
                            if (cacheService != null) {
                                cacheService.setValue(playlist.getUri(position), 0);
                            }
                            updated = true;
                        } else if (cacheService != null) {
                            // For other rows only the stored cache value is cleared.
                            cacheService.setValue(playlist.getUri(position), 0);
                            updated = true;
                        }
                        if (updated) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                case 19: // Delete
                    // Deletion goes to a bound cache service, or else as a DELETE intent to
                    // AudioCacheService.
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(position);
                        if (selected != null) {
                            if (cacheService != null) {
                                cacheService.deleteItem(selected.uri);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", selected.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
        } else
            return super.onContextItemSelected(item);

        return true;
    }

    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;

    /**
     * The group id carries the action and the item id carries the row position, which
     * onContextItemSelected reads back. Out-of-range positions get no menu.
     */
    @Override
    public final void onItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for a row that has an item, and the header then shows
                // its title.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only on devices that pass isPhone, matching the check in
            // setItemAsSound.
            if (ringtoneEnabled
                    && isPhone()) { // Only on devices with telephony
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    // Brings the cache states of the playlist items in line with the cached files and the player
    final class CacheSyncTask extends AsyncTask {

        /**
         * doInBackground reads the activity's playlist and services through this field, so it must
         * be set before execute.
         */
        Radio230666 activity;

        /**
         * For each playlist item tracked by the cache, the cached flag is checked against the file
         * on disk. With a service connected, stale playing states are also corrected and the
         * current item's state is copied from the player. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changesMade = false;
            if (currentPlaylist != null && activity.cacheService != null) {

                // online comes from NetworkState.isStorageAvailable and gates every file check.
                // When it is false, every cached flag is cleared.
                boolean online = NetworkState.isStorageAvailable();
                boolean wifiDownloading = NetworkState.isDownloadAllowed();

                // Without a service, only the cached-file checks in the else branch run.
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // On another playlist, AudioItem.empty() stands for the current item, so no
                    // row counts as current.
                    AudioItem current = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int count = activity.playlist.size();
                    // isCancelled is checked on every item, so cancel(true) from onStop ends the
                    // loop early.
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String id = item.uri;
                            boolean currentItem = item.isSameAs(current);

                            // Items the cache does not track are skipped, apart from the
                            // current-item update further down.
                            if (activity.cacheService.isTracked(id)) {
                                CacheItem cacheItem = activity.cacheService.getItem(id);
                                // A cached flag is kept only while online and while its file
                                // exists.
                                if (cacheItem.cached) {
                                    if (!(online && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(id, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED item whose flag is not set gets the flag when
                                    // its file exists, and is reset to NONE when it does not.
                                    if (online && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(id, true);
                                    } else {
                                        activity.cacheService.setState(id, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }

                                // This uses the state read before the updates above, so an item
                                // just reset to NONE can still be sent for download here.
                                CacheItem.CacheState state = cacheItem.state;
                                if (wifiDownloading && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) {
                                    // PLAYING or STREAMING on any item other than the service's
                                    // current one is stale and becomes STOPPED.
                                    if (!(isCurrentPlaylist && currentItem)) {
                                        activity.cacheService.setState(id, CacheItem.CacheState.STOPPED);
                                        changesMade = true;
                                    }
                                }

                            }

                            // The current item takes STREAMING or PLAYING from the player, or
                            // PAUSED. A stopped player leaves it unchanged.
                            if (isCurrentPlaylist && currentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setState(id, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setState(id, CacheItem.CacheState.PLAYING);
                                    }
                                    changesMade = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setState(id, CacheItem.CacheState.PAUSED);
                                    changesMade = true;
                                }
                            }

                        }
                    }

                } else {

                    // Without a player connection there is no current item, so only file existence
                    // is reconciled.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item != null) {
                            String id = item.uri;

                            if (activity.cacheService.isTracked(id)) {

                                CacheItem cacheItem = activity.cacheService.getItem(id);

                                if (cacheItem.cached) {
                                    if (!(online && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setFlag(id, false);
                                        changesMade = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (online && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setFlag(id, true);
                                    } else {
                                        activity.cacheService.setState(id, CacheItem.CacheState.NONE);
                                    }
                                    changesMade = true;
                                }
                            }
                        }
                    }
                }

            } else if (activity.playlist != null && activity.cacheService == null) {
            }
            // Boxed into a Boolean for onPostExecute.
            return new Boolean(changesMade);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the UI thread, redrawing the rows only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changesMade = (Boolean)result;
            if (!isCancelled() && changesMade) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
