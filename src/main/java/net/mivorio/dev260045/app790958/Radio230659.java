/*
 * Shows a playlist of audio items in a list and drives a bound audio playback service through
 * intents for play, pause, stop, previous, next, shuffle and repeat. The list is either built
 * directly from string-array resources, or, when those resources need expanding, obtained from the
 * playlist-manager service, which loads, expands and saves it and answers with local broadcasts.
 * Most actions first check, through isServicePlayingPlaylist, that the service holds the same
 * playlist as the activity, and the two sometimes share a single Playlist object. onCreate builds
 * or requests the list, onStart binds the service and registers the receivers, and onStop saves,
 * unbinds and unregisters. Context-menu actions set ringtones after a write-settings and storage
 * permission chain, or fetch track info through managed dialog 3 (progress) and then dialog 2
 * (details).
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

public class Radio230659 extends MivorioActivity
    implements View.OnClickListener, PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.OnItemContextMenuListener
{
    private static boolean enabled = true;
    /**
     * Created with the activity on the main thread, so runnables posted from background-task
     * callbacks, as in showTrackInfo, run on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * -1 means unset; onCreate replaces it with AppTitles.getDefaultIndex, and the share actions
     * pass it to AppTitles.getTitle for the fallback text.
     */
    int accentColor = -1;

    /**
     * Initial colour until applyThemeColors runs; themeColor tints the play, pause and stop
     * buttons and the title and time labels.
     */
    private int themeColor = -536870913;
    private int tintColor = -536870913;

    /**
     * Static, so every instance of this activity shares one checker; isParentReachable delegates
     * to it.
     */
    private static MivorioActivity.ParentChecker helper = new MivorioActivity.ParentChecker();
    /**
     * Hold the context-menu group (1 ringtone, 2 notification, 3 alarm) and the playlist position
     * across the asynchronous permission and settings round trips. -1 in either means nothing is
     * pending, and every outcome (grant, denial, cancel) resets both.
     */
    private int pendingRequestCode = -1;
    private int pendingRequestType = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created lazily and reused by showToast, so successive mode messages update the
     * same toast.
     */
    private Toast toast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Taken from the binder in onServiceConnected and dropped in onDestroy; callers check it for
     * null directly or through isServicePlayingPlaylist, which does.
     */
    private AudioService audioService;
    /**
     * serviceBound is true from onServiceConnected until disconnection or onStop; serviceBinding
     * marks a bind request that has been issued. onStart binds only when both are false, so one
     * connection is held at a time.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * These flags gate which entries onItemContextMenu adds and which onContextItemSelected acts
     * on. With the values set here only share and track info appear.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * True keeps the share action pinned in the toolbar with its icon; false removes it from the
     * options menu.
     */
    private boolean shareMenu = true;

    private LocalBroadcastManager localBroadcastManager;

    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Flipped by each blinker tick to alternate between showing and hiding the time label.
     */
    private boolean progressToggle = false;
    /**
     * Looked up only when a Stopped state arrives and cleared in onStop, so progressUpdater and
     * the position handler must cope with it being null.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    /**
     * Last text given to setTrackTitle, kept even when no title view exists; it is saved with the
     * instance state and compared with the no_track string to decide whether a stop clears the
     * title.
     */
    private String statusText;
    /**
     * True when the resource arrays need the playlist-manager service; it makes onStop save the
     * list and onRestart reload or re-expand it. Restored from saved state.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next connection or refreshList starts track 0; both places consume it.
     * onCreate sets it false.
     */
    private boolean startFromBeginning;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, null before the options menu exists or when refresh was removed from
     * it.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a progress request made before the menu existed, so onCreateOptionsMenu can show
     * the spinner once the item is available.
     */
    private boolean progressWhenReady;
    /**
     * Whether onCreateOptionsMenu keeps the refresh item; set when the playlist is expandable and
     * restored from saved state.
     */
    private boolean needRefreshAction;
    /**
     * True while the track-info dialog is up; the dialog buttons clear it, and it is saved so a
     * recreated activity knows the dialog was open.
     */
    boolean showingTrackInfo;
    /**
     * The activity's list. It may be replaced by the service's instance when both are the same
     * playlist, or by the manager's freshly loaded copy.
     */
    private Playlist playlist;
    /**
     * Index requested by the launching intent's AutoPlayTrack extra, read only on a fresh start;
     * -1 means none. It is consumed once, by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

    /**
     * The trackInfo fields are filled by showTrackInfo or the load callback, read by
     * onPrepareDialog for dialog 2, and saved with the instance state so the dialog can be rebuilt
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Inflated by onCreateDialog for dialog 2; onPrepareDialog fills it and onSaveInstanceState
     * reads its scroll position from it.
     */
    private View trackInfoView;
    /**
     * Item whose info is being fetched. It is set before showDialog(3) and saved as a parcelable,
     * so a recreated activity also reopens the progress dialog and restarts the fetch.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Current background fetch; cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with an item's uri by hasNewHtml and saved under the LastBad7Html key. Being
     * volatile, a write from any thread is seen by the others.
     */
    volatile String lastBadHtml;
    private int toolbarColor;
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Registered in onStart and unregistered and nulled in onStop, so the null check in onStart
     * prevents a double registration.
     */
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set when cacheConnection connects; the context-menu cache actions use it directly when
     * present, and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;

    private boolean cacheBound;

    private CacheHelper currentTask;

    /**
     * After connecting, the UI is refreshed and the playlists are reconciled: when the service
     * already holds a non-empty list that isSamePlaylist ours, the activity adopts the service's
     * instance; when the service has no list or an empty one, ours is handed over. A non-empty
     * list of a different playlist is left alone.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The reference may yield null; updateNowPlayingUi checks for that itself and the code
            // below checks before use.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            serviceBound = true;
            updateNowPlayingUi();
            // The Paused broadcast starts the blinker only when it is received, so a fresh
            // connection to a service already paused on this list starts the blink here from the
            // service's state.
            if (audioService != null && isServicePlayingPlaylist() &&
                audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here the activity and the service share one Playlist object, so
                        // index and state changes made through either are seen by both, and the
                        // adapter is pointed at it too.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service has no list or an empty one, so it receives the activity's list.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }
                // A track requested by the launching intent wins over start-from-beginning. As in
                // refreshList it plays only when the service is stopped, or paused on a different
                // playlist. Both flags are consumed, so a later reconnect does not play again.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() ||
                        (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist)))
                    {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    startFromBeginning = false;
                    // Returning skips the start-from-beginning branch, whose flag was already
                    // cleared.
                    return;
                }
                if (startFromBeginning) {
                    // Unlike refreshList, this branch does not check the service state before
                    // playing track 0.
                    playTrack(0);
                    startFromBeginning = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connection it records the cache service, switches it to the shared cache file and then
     * asks it to merge this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio230659_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // The task is dropped together with the bound flag when the cache service goes away.
            currentTask = null;
        }
    };

    // Toggles the time display on and off while playback is paused
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeView != null) {
                // The toggle starts false, so the first tick hides the time, the second shows it,
                // and so on while the blinker runs.
                if (progressToggle) {
                    timeView.setVisibility(View.VISIBLE);
                } else {
                    timeView.setVisibility(View.INVISIBLE);
                }
                progressToggle = !progressToggle;
            }
        }
    });

    /**
     * Each run reads the position, updates the time text (and the seek bar when present) and
     * reschedules itself one second later only while the service is playing, so the chain ends by
     * itself on pause or stop. It is posted on the seek bar when one exists, otherwise on the time
     * label.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means none is known, so the label shows 0:00 instead of a
                // formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
                return;
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying()) {
                timeView.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    private final void updatePlayPauseButtons(boolean playing)
    {
        // Pause is shown only when playing and the service holds this playlist. For example, if
        // the service plays another playlist, play stays visible and pause stays hidden even
        // though something is playing.
        boolean playingList = playing && isServicePlayingPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playingList) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playingList) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private final void updateNowPlayingUi()
    {
        // Nothing is updated while the service is absent or playing a different playlist, so
        // another list's state never shows here.
        if (audioService == null || !isServicePlayingPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            // The title is written only when titleView has not been looked up yet; playTrack and
            // onStop null titleView so the next call here sets the new title.
            if (titleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            if (pos != -1) {
                setCurrentTimeText(TimeFormatter.format(pos));
            } else {
                setCurrentTimeText("0:00");
            }
            if (audioService.isPlaying() && timeView != null) {
                // Pending runs are removed from both views before one new run is posted, so only
                // one one-second chain is active at a time.
                if (seekBar != null) {
                    seekBar.removeCallbacks(progressUpdater);
                }
                timeView.removeCallbacks(progressUpdater);
                timeView.postDelayed(progressUpdater, 1000L);
            }
        } else {
            setCurrentTimeText("0:00");
        }

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * True whenever the service holds the same playlist, whether it is playing, paused or stopped.
     */
    private final boolean isServicePlayingPlaylist()
    {
        return (audioService != null && playlist != null &&
            playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adContainer =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        // After the base class runs, the content ad is loaded into the activity's own ad
        // container.
        AdHelper.loadContentAd(this, adContainer);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
        String permissions[], int[] grantResults)
    {
        // Codes 1 to 3 come from requestStoragePermission and equal the context-menu groups; on a
        // grant the pending position is passed to startSetRingtone with the matching ringtone
        // type, and a denial does nothing further.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingRequestType,
                        RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingRequestType,
                        RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetRingtone(pendingRequestType,
                        RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                    grantResults);
                break;
        }

        // Cleared after every result, including codes handled by the base class.
        pendingRequestCode = -1;
        pendingRequestType = -1;
    }

    private final void showWriteSettingsRationale(int requestCode, int type)
    {
        // The request is stored first because the chain continues asynchronously in
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        String message = getString(R.string.write_settings_permission_request);

        showRationaleDialog(message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialogInterface, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                        case DialogInterface.BUTTON_POSITIVE:
                            // OK opens the system write-settings screen for this package with
                            // request code 50 and leaves the pending values set so
                            // onActivityResult can continue the chain.
                            Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            Uri uri = Uri.parse(
                                "package:net.mivorio.dev260045.app790958");
                            intent.setData(uri);
                            startActivityForResult(intent, 50);
                            break;
                        // Any other button drops the pending request, as cancel and back do.
                        default:
                            pendingRequestCode = -1;
                            pendingRequestType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialogInterface)
                {
                    pendingRequestCode = -1;
                    pendingRequestType = -1;
                }
            });
    }

    private final void requestStoragePermission(int requestCode, int type)
    {
        // Pending values are stored before the check; if the permission is already granted they
        // are used at once and cleared, otherwise they survive until onRequestPermissionsResult.
        pendingRequestCode = requestCode;
        pendingRequestType = type;

        String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
        if (ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED)
        {
            // Codes other than 1 to 3 start nothing, but the pending values are still cleared.
            switch (requestCode) {
                case 1:
                    startSetRingtone(type, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    startSetRingtone(type, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    startSetRingtone(type, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingRequestType = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this,
            permission))
        {
            String message = getString(
                R.string.file_save_permission_request);

            showRationaleDialog(message,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which)
                    {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission =
                                    "android.permission.WRITE_EXTERNAL_STORAGE";
                                // Uses the stored pendingRequestCode, which equals the requestCode
                                // passed in unless another request replaced it while the dialog
                                // was open.
                                ActivityCompat.requestPermissions(Radio230659.this,
                                    new String[]{permission},
                                    pendingRequestCode);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRequestType = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingRequestType = -1;
                    }
                });
        } else {
            ActivityCompat.requestPermissions(this,
                new String[]{permission}, requestCode);
        }
    }

    /**
     * Asks the playlist-manager service to load the JSON playlist file; the answer arrives as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
     * maxAgeMillis goes through as the max-age extra: onCreate passes 0 or 86,400,000 ms (24
     * hours), onRestart the latter.
     */
    private void loadPlaylist(long maxAgeMillis)
    {
        final String actionBase = "net.mivorio.dev260045.app790958.";
        Intent intent = new Intent(
            "net.mivorio.dev260045.app790958.Radio230659.PlaylistManager.action.LOAD",
            null, this, Radio230659_PlaylistManager.class);
        intent.putExtra(actionBase + "PlaylistManager.extra.FILENAME",
            "Radio230659_playlist.json");
        intent.putExtra(actionBase + "PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(intent);
    }

    private final void showRationaleDialog(String message,
        DialogInterface.OnClickListener callback,
        DialogInterface.OnCancelListener cancelCallback)
    {
        // Both buttons share one listener that tells them apart by its which argument; the cancel
        // listener covers back and outside touches, which fire neither button.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, callback)
            .setNegativeButton(android.R.string.cancel, callback)
            .setOnCancelListener(cancelCallback)
            .create().show();
    }

    /**
     * Called from the info-fetch result listeners; it clears the task references at once and posts
     * the dialog work to the main-thread handler, so it may be called from a background thread.
     */
    final void showTrackInfo(final AudioItem item, final ShoutcastInfo info)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler == null) {
            return;
        }

        handler.post(new Runnable()
        {
            @Override
            public final void run()
            {
                // Discards the managed progress dialog so the next showDialog(3) builds a new one
                // and runs onPrepareDialog again.
                removeDialog(3);  // Progress dialog
                String info2;

                // Non-null stream info other than the empty value, compared by reference, adds the
                // song title after a blank line, so item "Jazz" with song "Tune" gives "Jazz", an
                // empty line, then "Tune". The status text lists online state, current and unique
                // listeners, peak, maximum and bitrate, one per line.
                if (info != null && info != ShoutcastInfo.empty()) {
                    String separator = System.getProperty("line.separator");
                    if (info.getSongTitle().length() > 0) {
                        trackInfoTitle = item.title + separator +
                            separator + info.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // Any non-zero status counts as online.
                    info2 = (getString(info.status != 0 ?
                        R.string.metadata_status_online :
                        R.string.metadata_status_offline)) + separator +
                        (getString(R.string.metadata_current_listeners,
                            new Object[]{info.currentListeners, info.uniqueListeners})) + separator +
                        (getString(R.string.metadata_peak_listeners,
                            new Object[]{info.peakListeners})) + separator +
                        (getString(R.string.metadata_max_listeners,
                            new Object[]{info.maxListeners})) + separator +
                        (getString(R.string.metadata_bitrate,
                            new Object[]{info.bitrate}));
                } else {
                    trackInfoTitle = item.title;
                    info2 = "";
                }
                trackInfoShoutcast = info2;

                // Cleared so onPrepareDialog hides the artist, album and year rows for this
                // dialog.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";

                trackInfoDescription = item.description;

                // Reset so the new dialog opens scrolled to the top instead of at a saved offset.
                trackInfoScrollY = 0;

                showingTrackInfo = true;

                // showDialog(2) creates the dialog once and then runs onPrepareDialog, which
                // copies these fields into the views.
                showDialog(2);

                hasNewHtml(item.uri);
            }
        });
    }

    private final boolean hasNewHtml(String html)
    {
        // True for any non-null value that differs from lastBadHtml; while lastBadHtml is null,
        // every non-null uri passes.
        return (html != null && !html.equals(lastBadHtml));
    }

    private final boolean isCacheFilePresent(String fileName)
    {
        // Needs a bound cache service and a non-empty name, then checks that the file exists at
        // the path the service resolves.
        return audioCacheService != null && fileName != null && fileName.length() > 0 &&
            new File(audioCacheService.getPath(fileName)).exists();
    }

    // Hands the loaded playlist to the audio service, keeping its current track and state
    private final void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService == null || newPlaylist == null) {
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            Playlist.prepare();
            // The index is recomputed only when the service's list differs from ours but is the
            // same playlist as the new one; a different playlist makes the method return without
            // touching the service.
            if (!servicePlaylist.isEqualTo((Object) playlist)) {
                if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                    return;
                }
                // The service's index is kept when the item there is still the service's current
                // item; otherwise the current item is looked up in the new list by item, then by
                // uri. For example, if the current item moved from position 4 to 6, pos becomes 6.
                int pos = servicePlaylist.getCurrentIndex();
                if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos),
                    audioService.getCurrentItem()))
                {
                    AudioItem current = audioService.getCurrentItem();
                    if (current != null) {
                        pos = newPlaylist.indexOf(current);
                        if (pos == -1) {
                            pos = newPlaylist.indexOf(current.uri);
                        }
                    } else {
                        pos = -1;
                    }
                }
                // A position of -1, or one out of range, leaves the new list's current index
                // unchanged.
                if (newPlaylist.isValidIndex(pos)) {
                    newPlaylist.setCurrentIndex(pos);
                }
            }
            // Copies the service's playback state into the new list, which savePlaybackState later
            // persists.
            newPlaylist.playbackState = audioService.getState();
        }
        // When the service had no list, the new one is handed over without index or state
        // adjustments.
        audioService.setPlaylist(newPlaylist);
        audioService.playerType = 3;
    }

    /**
     * Builds the share text. Title, artist, album and year give "Title (Artist, Album, Year)",
     * with missing parts left out. For example, title "Song", artist "A" and year "1999" give
     * "Song (A, 1999)". Remote items also get their path appended after a space. An item without a
     * title uses its path alone. A null item, or one with neither title nor path, gives "".
     */
    private final String describeItem(AudioItem item)
    {
        String title = "";
        if (item != null) {
            String eventTitle = item.title;
            String artist = item.artist;
            String album = item.album;
            String year = item.year;

            String title2 = "";
            if (eventTitle != null && eventTitle.length() > 0) {
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    title2 = eventTitle + " (";
                    if (hasArtist) {
                        title2 = title2 + artist;
                        if (hasAlbum) {
                            title2 = title2 + ", " + album;
                            if (hasYear) {
                                title2 = title2 + ", " + year;
                            }
                        } else if (hasYear) {
                            title2 = title2 + ", " + year;
                        }
                    } else if (hasAlbum) {
                        title2 = title2 + album;
                        if (hasYear) {
                            title2 = title2 + ", " + year;
                        }
                    } else if (hasYear) {
                        title2 = title2 + year;
                    }
                    title2 = title2 + ")";
                } else {
                    title2 = eventTitle;
                }

                // Remote items keep their uri after the built title, separated by a space.
                if (item.isRemote()) {
                    if (title2.length() > 0) {
                        title2 = title2 + " ";
                    }
                    title2 = title2 + item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title2 = item.uri;
            }

            title = title2;
        }

        // Non-empty text is wrapped in the listening_to format; empty stays "", so callers can
        // substitute the app title.
        return title.length() > 0 ? getString(R.string.listening_to, title) : "";
    }

    private void setCurrentTimeText(String text)
    {
        // The label is looked up lazily and cached; if the layout has no time view, the text is
        // dropped.
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }

        if (timeView == null) {
            return;
        }

        timeView.setText(text);
    }

    private void setTrackTitle(String title)
    {
        // Stored before the view lookup, so the title survives in saved state even when no title
        // view exists.
        this.statusText = title;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView == null) {
            return;
        }

        titleView.setText(title);
    }

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        buildEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(final ContextMenu menu, final int position)
    {
        AudioItem item = null;

        // Each entry's group id names the action and its item id carries the playlist position,
        // which onContextItemSelected reads back. An invalid position leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info (group 6) is offered whenever the row has an item, independent of the
                // allow flags.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // A ringtone is offered only on devices that report telephony, matching the check in
            // startSetRingtone.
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
    public boolean onContextItemSelected(final MenuItem item)
    {
        AudioItem audioItem = null;

        int toastMsg = 0;

        // The item id holds the playlist position set when the menu was built; -1 goes to the base
        // class.
        int pos = item.getItemId();
        if (pos == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1:
                if (ringtoneAllowed) {
                    // Write-settings access is checked first; with it the storage permission step
                    // follows, without it the rationale leads to the settings screen and
                    // onActivityResult resumes the chain. The position travels as the type
                    // argument.
                    if (canWriteSettings()) {
                        requestStoragePermission(1, pos);
                    } else {
                        showWriteSettingsRationale(1, pos);
                    }
                }
                break;
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(2, pos);
                    } else {
                        showWriteSettingsRationale(2, pos);
                    }
                }
                break;
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermission(3, pos);
                    } else {
                        showWriteSettingsRationale(3, pos);
                    }
                }
                break;
            case 4:
                if (shareAllowed) {

                    Intent i = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(pos);
                        if (audioItem != null) {
                            String msg = describeItem(audioItem);

                            // A description that comes out empty falls back to the listening_to
                            // text with the app title.
                            if (msg.length() == 0) {
                                msg = getString(R.string.listening_to,
                                    AppTitles.getTitle(this, accentColor));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");

                            i.putExtra(Intent.EXTRA_TEXT, msg);
                        } else {
                            toastMsg =
                                R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        toastMsg = R.string.error_no_playlist;
                    }

                    if (i != null) {
                        startActivity(i);
                    } else if (toastMsg != 0) {
                        Toast.makeText(Radio230659.this, toastMsg,
                            Toast.LENGTH_LONG).show();
                    }
                }

                break;
            case 6:
                if (playlist != null) {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The item is stored before showDialog(3), because onPrepareDialog for the
                        // progress dialog reads it and starts the fetch.
                        pendingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Group 11 downloads and then plays: the PLAY intent for this track, playlist id,
            // title and a reload PendingIntent are packed into a PendingIntent that the cache
            // service fires after the download. onItemContextMenu here adds only groups 1 to 4 and
            // 6.
            case 11:
                if (playlist != null) {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from RequestCodes.next.
                        int reqCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;

                        String actionBase = "net.mivorio.dev260045.app790958";
                        Intent play = new Intent(actionBase + ".audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra(actionBase + ".extra.TRACK_INDEX", pos);
                        play.putExtra(actionBase + ".extra.PLAYER_TYPE", 3);
                        if (pl != null) {
                            play.putExtra(actionBase + ".extra.PLAYLIST_ID", pl.id);
                        }
                        play.putExtra(actionBase + ".extra.PLAYLIST_MANAGER_PREFIX", Radio230659_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            play.putExtra(actionBase + ".extra.TITLE", title);
                        }
                        Intent loadIntent = Radio230659_PlaylistManager.createLoadIntent(this, "Radio230659_playlist.json");
                        play.putExtra(actionBase + ".extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pi = PendingIntent.getService(this, reqCode, play, 0);

                        if (pi != null) {
                            // With a bound cache service the download starts directly; otherwise
                            // the DOWNLOAD intent carries the same uri, autoplay flag and
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pi);
                            } else {
                                Intent download = new Intent(actionBase + ".AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                download.putExtra(actionBase + ".extra.FROM_URI", audioItem.uri);
                                download.putExtra(actionBase + ".extra.AUTOPLAY", true);
                                download.putExtra(actionBase + ".extra.AUTOPLAY_INTENT", pi);
                                startService(download);
                            }
                            buildEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }
                    }
                }
                break;
            // Group 12 queues a download without autoplay; live streams and non-downloadable items
            // are skipped.
            case 12:
                if (playlist != null) {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null && audioItem.isDownloadable() &&
                        !audioItem.type.isLiveStream())
                    {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            String actionBase = "net.mivorio.dev260045.app790958";
                            Intent download = new Intent(actionBase + ".AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            download.putExtra(actionBase + ".extra.FROM_URI", audioItem.uri);
                            download.putExtra(actionBase + ".extra.AUTOPLAY", false);
                            startService(download);
                        }
                    }
                }
                break;
            // Group 13 cancels a download only through a bound cache service.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(pos);
                buildEventName();
                getActivityTitleForAnalytics();
                break;
            // Group 16 pauses only when the service holds this playlist and the chosen row is its
            // current track; other rows do nothing.
            case 16:
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        changed = playlist.isCurrentIndex(pos);
                        if (changed) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pause);
                        }
                    }
                }
                break;
            // Group 17 stops under the same condition as the pause entry.
            case 17:
                changed = false;
                if (audioService != null && playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(svcPlaylist)) {
                        changed = playlist.isCurrentIndex(pos);
                        if (changed) {
                            audioService.playerType = 3;
                            audioService.setAutoResume(false);
                            Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stop);
                        }
                    }
                }
                break;
            // Group 18 resets the playback position. For the current track the service position
            // and the stored cache value are both reset; for any other row only the stored value,
            // which needs the cache service. The list is redrawn when something changed.
            case 18:
                changed = false;
                if (audioService != null && playlist != null) {
                    Playlist svcPlaylist = audioService.getPlaylist();
                    if (playlist.isSamePlaylist(svcPlaylist) && playlist.isCurrentIndex(pos)) {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (audioCacheService != null) {
                            String filename = playlist.getUri(pos);
                            audioCacheService.setValue(filename, 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        String filename = playlist.getUri(pos);
                        audioCacheService.setValue(filename, 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Group 19 deletes the cached copy, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    audioItem = playlist.getItem(pos);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteItem(audioItem.uri);
                        } else {
                            String actionBase = "net.mivorio.dev260045.app790958";
                            Intent delete = new Intent(actionBase + ".AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            delete.putExtra(actionBase + ".extra.FROM_URI", audioItem.uri);
                            startService(delete);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports true even when its conditions stopped the action.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With shareMenu the share item is pinned as an always-visible action with its icon;
        // otherwise it is removed.
        if (shareMenu) {
            MenuItem m = menu.findItem(R.id.share);
            if (m != null) {
                m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (m != null) {
                    m.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    m.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only when needRefreshAction is set; a progress request made
        // before the menu existed is applied here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        boolean result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId()) {
            // This action always shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                // The scroll and playback state are saved before the re-expansion replaces the
                // list.
                savePlaybackState();
                refreshPlaylistFromResources();
                buildEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                }
                break;
            case R.id.share:
                String msg = "";
                String title = "";
                // The service's now-playing text is preferred, unless it is the no_track
                // placeholder, and a remote current item adds its uri. This branch does not check
                // which playlist the service holds.
                if (audioService != null && audioService.hasTrack()) {
                    title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                        !title.equals(getString(R.string.no_track))) {
                            msg = getString(R.string.listening_to, title);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (msg.length() > 0) {
                            msg = msg + " ";
                        }
                        msg = msg + item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    msg = describeItem(playlist.getCurrentItem());
                }

                if (msg.length() == 0) {
                    msg = getString(R.string.listening_to,
                        AppTitles.getTitle(this, accentColor));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, msg);

                startActivity(i);

                handled = true;
                break;
            // The shuffle items leave handled false, so the base class also receives them.
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(playOrder, null);
                break;
            case R.id.shuffle_mode_on:
                playOrder = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(playOrder, null);
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
        }

        return handled ? true : super.onOptionsItemSelected(item);
    }

    private Playlist.ShuffleMode getCurrentPlayOrder()
    {
        SharedPreferences prefs = getSettingsPrefs();
        // The stored preference wins, then this list's mode, then the service's, then SEQUENTIAL.
        // Enum.valueOf throws on a stored name that matches no constant.
        String storedOrder = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode order = storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null;
        if (order == null) {
            if (playlist != null) {
                order = playlist.shuffleMode;
            } else if (audioService != null) {
                order = audioService.getShuffleMode();
            } else {
                order = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return order;
    }

    private final void playTrack(int position)
    {
        // The index is set even if the adapter has no item at that position; then nothing is sent
        // to the service.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) ((PlaylistAdapter) adapter).getItem(position);
        }

        if (item != null && audioService != null) {
            // Our list is handed to the service before PLAY, so TRACK_INDEX refers to this list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent play = new Intent(audioService.getPlayAction(), null, this,
                audioService.getClass());
            play.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX",
                position);
            startService(play);
            // Nulling titleView makes the next updateNowPlayingUi write the new track's title.
            titleView = null;
            if (serviceBound) {
                updateNowPlayingUi();
            } else {
                // Reached when audioService still holds a reference from an earlier connection but
                // serviceBound was cleared, for example after onStop; the service is bound again
                // with the PLAY intent.
                serviceBinding = true;
                bindService(play, playerConnection, 1);
            }
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) {
            return;
        }

        int id = v.getId();

        String actionBase = "net.mivorio.dev260045.app790958.";

        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Plays this list's current index, or 0 when there is no list.
                playIntent.putExtra(actionBase + "extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra(actionBase + "extra.PLAYER_TYPE", 3);
                startService(playIntent);
                buildEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        } else if (id == R.id.prev) {
            // When the service holds this list it moves the track; otherwise only our list's index
            // moves and the rows are redrawn without playback.
            if (isServicePlayingPlaylist()) {
                Intent prev = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prev);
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
            if (isServicePlayingPlaylist()) {
                Intent next = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(next);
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
            Playlist.ShuffleMode playOrder;
            // The current order comes from getCurrentPlayOrder, so the stored preference decides
            // which way the toggle goes.
            if (getCurrentPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                playOrder = Playlist.ShuffleMode.SHUFFLE;
                setPlayOrder(playOrder, getString(R.string.audio_shuffle_is_on));
            } else {
                playOrder = Playlist.ShuffleMode.SEQUENTIAL;
                setPlayOrder(playOrder, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null && playlist.repeatMode != null) {
                repeatMode = playlist.repeatMode;
            }
            // Each tap advances the cycle OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing
            // list or mode counts as OFF, so the first tap gives ONE_TRACK.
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
            }
        }
    }

    private static String buildEventName()
    {
        final String orig = "Radio";
        final String lower = orig.toLowerCase();
        final String suffix = "_event";
        // "Radio" lower-cased plus "_event" gives "radio_event".
        return lower + suffix;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio230659_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    private final void setPlayOrder(Playlist.ShuffleMode newPlayOrder,
        String message)
    {
        // The mode is set on both lists, which may be the same object, and persisted under
        // PLAYLIST_MODE; commit writes synchronously.
        if (playlist != null) {
            playlist.shuffleMode = newPlayOrder;
        }

        Playlist audioServicePlaylist = null;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        }
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = newPlayOrder;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newPlayOrder.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private final void setRepeatMode(Playlist.RepeatMode newMode, String message)
    {
        // The service gets the mode through its setter, this list by direct assignment, and the
        // name is stored under REPEAT_MODE. onCreate, refreshPlaylistFromResources and the
        // playlist receivers set OFF instead of reading this value.
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences prefs = getSettingsPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                // Created with empty text once; later calls only change the text and show it
                // again.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    private final void applyThemeColors(int color)
    {
        // -1 asks for the toolbar theme's text colour; when the theme attribute is missing,
        // themeColor keeps its previous value.
        if (color == -1) {
            final int r = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (r != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, r));
                themeColor = color;
            }
        } else {
            themeColor = color;
        }

        // tintColor equals themeColor unless the toolbar theme supplies a tint for it.
        tintColor = themeColor;

        int r = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (r != 0) {
            tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, r), themeColor);
        }

        ImageView playBtn = (ImageView) findViewById(R.id.play);
        if (playBtn != null) {
            // SRC_IN paints the icon's opaque pixels in the colour and keeps its shape.
            playBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseBtn = (ImageView) findViewById(R.id.pause);
        if (pauseBtn != null) {
            pauseBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleLabel = (TextView) findViewById(
            R.id.track_title);
        if (trackTitleLabel != null) {
            trackTitleLabel.setTextColor(themeColor);
        }
        TextView timeCurrentLabel = (TextView) findViewById(
            R.id.time_current);
        if (timeCurrentLabel != null) {
            timeCurrentLabel.setTextColor(themeColor);
        }
        ImageView stopBtn = (ImageView) findViewById(R.id.stop);
        if (stopBtn != null) {
            stopBtn.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private final SharedPreferences getSettingsPrefs()
    {
        final String name = "net.mivorio.dev260045.app790958.AudioActivity";
        // Settings such as the play order and repeat mode live in this named preference file
        // opened with mode 0; scroll and playback state use getPreferences instead.
        return getSharedPreferences(name, 0);
    }

    private void savePlaylist()
    {
        Intent intent = new Intent(
            "net.mivorio.dev260045.app790958.Radio230659.PlaylistManager.action.SAVE",
            null, this, Radio230659_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME",
            "Radio230659_playlist.json");
        // The list is published through the manager's static slot before SAVE is sent, so the
        // service saves this instance.
        Radio230659_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent)
    {
        // Code 50 returns from the write-settings screen: if access is now granted, the pending
        // request continues with the storage permission step; otherwise it is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestType != -1) {
                    requestStoragePermission(pendingRequestCode,
                        pendingRequestType);
                }
            } else {
                pendingRequestCode = -1;
                pendingRequestType = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, resultIntent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    private final void showRefreshProgress()
    {
        boolean willStart = true;

        // With no refresh item yet, the request is remembered in progressWhenReady for
        // onCreateOptionsMenu.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            willStart = false;
        }

        progressWhenReady = willStart;
    }

    private final void hideRefreshProgress()
    {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }

        // Clears any remembered request so a later menu creation does not show the spinner.
        progressWhenReady = false;
    }

    @Override
    public void onCreate(Bundle savedState)
    {
        super.onCreate(savedState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio230659_activity_title);

        // The stub is replaced by the radio control layout; setInflatedId(-1) keeps the ids the
        // inflated layout already has.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View b = stub.inflate();
            if (b == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // The buttons are looked up after inflation, so they exist only when the control layout
        // contains them.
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

        // resuming becomes true when the track-info dialog was open or a fetch was pending, so the
        // playlist is then loaded with max age 0.
        boolean resuming = false;
        if (savedState != null) {
            resuming = savedState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = resuming;
            // The keys match those written in onSaveInstanceState.
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                resuming = true;
            }
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // The saved title is written back to the label.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Read only on a fresh start, so a recreation does not replay the requested track.
        if (intent != null && savedState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        startFromBeginning = false;
        // If the manager is not loading already: an expandable list is requested from it, with the
        // refresh action enabled; otherwise the list is built from the four resource arrays with
        // the stored play order, repeat OFF and the class name as id, and shown at once.
        if (!Radio230659_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                R.array.Radio230659_track_types, R.array.Radio230659_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(showingTrackInfo || resuming ? 0 : 86400000L);
            } else {
                Playlist.PlaylistBuilder builder = null;
                builder = new Playlist.PlaylistBuilder(this);

                builder.name =
                    "Radio230659/radio_playlist_790958_260045_230659";

                builder = builder.fromResources(this,
                    R.array.Radio230659_track_files,
                    R.array.Radio230659_track_titles,
                    R.array.Radio230659_track_descriptions,
                    R.array.Radio230659_track_types);

                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getCurrentPlayOrder();

                Playlist.RepeatMode mode;
                mode = Playlist.RepeatMode.OFF;
                builder.repeatMode = mode;
                builder.id = getClass().getName();

                playlist = builder.build();

                refreshList();
            }
        } else {
            // A load is already running and its broadcast will deliver the list; on a fresh start
            // the expandable flag is recomputed, and progress is shown when the manager is
            // expanding.
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio230659_track_types, R.array.Radio230659_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio230659_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        setVolumeControlStream(3);

        LinearLayout adContainer =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adContainer);

        // The default display's rotation is recorded for this instance.
        Display d =
            ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            lastRotation = d.getRotation();
        }

        // Theme colours are applied from the toolbar theme until onToolbarSwatchReady supplies
        // real colours.
        applyThemeColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int color, int titleColor)
    {
        // A known swatch colour also becomes the background of the music controls; titleColor is
        // passed on, so -1 again means the theme's text colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout musicControlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(titleColor);
    }

    private final boolean canWriteSettings()
    {
        // API 23 and later require explicit write-settings access; earlier versions need none, so
        // this returns true.
        if (android.os.Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private final boolean hasTelephony()
    {
        TelephonyManager telephony = (TelephonyManager) getSystemService(
            Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only a reported phone type of
        // NONE gives false.
        return (telephony == null || telephony.getPhoneType() !=
            TelephonyManager.PHONE_TYPE_NONE);
    }

    private final void startSetRingtone(int index, int type)
    {
        // The checks run in order and each failure shows a message and stops: storage mounted,
        // playlist present, item at a valid index, not a live stream, and telephony for ringtones.
        // Only then does SetRingtoneService start with the item, the playlist folder and the type.
        switch (Environment.getExternalStorageState())
        {
            case Environment.MEDIA_MOUNTED:
                break;
            default:
                String msg = getString(
                    R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(type));
                Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                return;
        }

        AudioItem item = null;

        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
        } else {
            int msg = R.string.error_no_playlist;
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        // Reached with null for an out-of-range index as well as for a missing item.
        if (item == null) {
            int msg = R.string.error_could_not_get_selected_item;
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (item.type.isLiveStream()) {
            String typeLabel = getRingtoneTypeLabel(type);
            String msg = getString(R.string.unable_to_set_live_stream, typeLabel);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            int msg = R.string.unable_to_set_ringtone_on_wifi;
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        String actionBase = "net.mivorio.dev260045.app790958";
        Intent intent = new Intent(this, SetRingtoneService.class);
        String extra = actionBase + ".SetRingtoneService.AUDIO_ITEM";
        intent.putExtra(extra, item);
        extra = actionBase + ".SetRingtoneService.AUDIO_FOLDER";
        intent.putExtra(extra, playlist.folder);
        extra = actionBase + ".SetRingtoneService.RINGTONE_TYPE";
        intent.putExtra(extra, type);
        startService(intent);
    }

    @Override
    protected void onDestroy()
    {
        // The fetch is cancelled and the blinker stopped before the base class tears down;
        // unbinding already happened in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        if (blinker != null) {
            blinker.stop();
        }

        audioService = null;

        super.onDestroy();
    }

    private final String getRingtoneTypeLabel(int type)
    {
        int stringId = 0;
        // Only the three RingtoneManager types are valid; callers in this class pass nothing else,
        // and any other value throws.
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(stringId);
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // The scroll and playback state are saved on each pause, so refreshList can restore the
        // scroll position later.
        savePlaybackState();

        retaining = false;
    }

    private final void savePlaybackState()
    {
        if (layoutManager != null) {
            // -1 means no row is fully visible, which is stored as 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        // The state name and current index are stored next to the scroll index and
                        // written synchronously with commit.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    private void refreshList()
    {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as click and menu listener; later calls
        // only give it the new list.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter a = new PlaylistAdapter(this, this, this, playlist,
                R.layout.audio_list_row_radio230659);
            recyclerView.setAdapter(a);
        } else {
            PlaylistAdapter a = (PlaylistAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            // Scrolls to the row saved by savePlaybackState, or row 0 when none was saved.
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollIndex);
            }
        }

        if (playlist != null && audioService != null) {
            Playlist svcPlaylist;
            boolean newPlaylist;
            // A requested track plays only when the service is stopped, or paused on another
            // playlist; paused on this same list leaves it paused. Either way the request is
            // consumed, and start-from-beginning with it.
            if (autoPlayTrack >= 0) {
                svcPlaylist = audioService.getPlaylist();
                newPlaylist = !playlist.isSamePlaylist(svcPlaylist);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && newPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                startFromBeginning = false;
            } else if (startFromBeginning) {
                svcPlaylist = audioService.getPlaylist();
                newPlaylist = !playlist.isSamePlaylist(svcPlaylist);
                if (audioService.isStopped() ||
                    (audioService.isPaused() && newPlaylist))
                {
                    playTrack(0);
                }
                startFromBeginning = false;
            }
        }
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists react: EXPANDED re-expands from resources, SAVED reloads with a
        // 24-hour max age, and any other status does nothing.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Radio230659_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                refreshPlaylistFromResources();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private void refreshPlaylistFromResources()
    {
        String actionBase = "net.mivorio.dev260045.app790958";
        Intent expandIntent = new Intent(
            actionBase +
            ".Radio230659.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Radio230659_PlaylistManager.class);
        // The placeholder is built without fromResources but with the real name, id and modes, and
        // is published before EXPAND is sent.
        Playlist.PlaylistBuilder b = new Playlist.PlaylistBuilder(this);
        b.name = "Radio230659/radio_playlist_790958_260045_230659";
        b.source = Playlist.PlaylistSource.AUTOMATIC;
        b.shuffleMode = getCurrentPlayOrder();
        b.repeatMode = Playlist.RepeatMode.OFF;
        b.id = getClass().getName();
        Playlist dummyPlaylist = b.build();
        Radio230659_PlaylistManager.setCurrentPlaylist(dummyPlaylist);
        String extra = actionBase +
            ".PlaylistManager.extra.FILES_RES_ID";
        // The four array ids and the file name let the manager build the list itself;
        // SAVE_AFTER_EXPANDING makes it save the result.
        expandIntent.putExtra(extra, R.array.Radio230659_track_files);
        extra = actionBase +
            ".PlaylistManager.extra.TITLES_RES_ID";
        expandIntent.putExtra(extra, R.array.Radio230659_track_titles);
        extra = actionBase +
            ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
        expandIntent.putExtra(extra, R.array.Radio230659_track_descriptions);
        extra = actionBase +
            ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
        expandIntent.putExtra(extra, R.array.Radio230659_track_types);
        extra = actionBase +
            ".PlaylistManager.extra.FILENAME";
        expandIntent.putExtra(extra,
            "Radio230659_playlist.json");
        extra = actionBase +
            ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";
        expandIntent.putExtra(extra, true);
        startService(expandIntent);
        // The spinner stays until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
        showRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keys mirror those read in onCreate; the pending item is written only when set.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the stored value is not saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater =
                    LayoutInflater.from(Radio230659.this);
                // The view is kept in trackInfoView so onPrepareDialog and onSaveInstanceState can
                // reach it.
                trackInfoView = inflater.inflate(
                    R.layout.audio_track_info, null);
                AlertDialog.Builder builder =
                    new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dialog, int which)
                        {
                            // Both OK and cancel clear the flag so a recreated activity does not
                            // consider the dialog open.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public final void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                return builder.create();
            case 3:
                // Indeterminate spinner shown while the track info is fetched.
                ProgressDialog progress = new ProgressDialog(Radio230659.this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the running fetch and removes the dialog so the next
                        // showDialog(3) builds it again; without a task, the cancel does nothing
                        // more.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
        }
        dialog = super.onCreateDialog(id);

        return dialog;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView view;
        View heading;
        View separator;
        switch (id) {
            case 2:
                // Returns without filling anything unless the dialog is meant to show and its view
                // exists.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }
                view = (TextView) trackInfoView.findViewById(
                    R.id.title_text);
                if (view != null) {
                    // An empty or missing title shows the track_has_no_title string.
                    String message = getString(R.string.track_has_no_title);
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        message = trackInfoTitle;
                    }
                    view.setText(message);
                }
                heading = trackInfoView.findViewById(R.id.artist_heading);
                separator = trackInfoView.findViewById(R.id.artist_line);
                view = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // The artist, album, year, stream-status and description sections follow one rule:
                // heading, separator line and text are visible only when the text is non-empty,
                // otherwise all three are GONE.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoArtist);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                separator = trackInfoView.findViewById(R.id.album_line);
                view = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoAlbum);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                separator = trackInfoView.findViewById(R.id.year_line);
                view = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoYear);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                separator = trackInfoView.findViewById(R.id.shoutcast_line);
                view = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoShoutcast);
                        view.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                separator = trackInfoView.findViewById(R.id.description_line);
                view = (TextView)
                    trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0)
                {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.VISIBLE);
                    }
                    if (view != null) {
                        view.setText(trackInfoDescription);
                        view.setVisibility(View.VISIBLE);

                        final ScrollView sv = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (sv != null) {
                            // The scroll is posted so it runs after the pending layout pass, when
                            // the scroll range is known.
                            sv.post(new Runnable()
                            {
                                @Override
                                public final void run()
                                {
                                    sv.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (separator != null) {
                        separator.setVisibility(View.GONE);
                    }
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
                break;
            case 3:
                final AudioItem item = pendingTrackInfoItem;
                // Without an item there is nothing to fetch; the dialog is removed through a
                // posted runnable instead of inside this callback.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public final void run()
                            {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                // A live stream whose uri equals lastBadHtml shows the dialog at once with empty
                // stream info; otherwise a stream-info task fetches its status.
                if (item.type.isLiveStream()) {
                    if (!hasNewHtml(item.uri)) {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    } else {
                        pendingTrackInfoItem = item;
                        StreamInfoTask2.ResultListener shoutcastListener =
                            new Radio230659_TrackInfoResultListener(this, item);
                        StreamInfoTask2 shoutcastTask = new StreamInfoTask2(shoutcastListener);
                        trackInfoTask = shoutcastTask;
                        shoutcastTask.execute(new String[] { item.uri });
                    }
                    return;
                }

                // The item is stored again in case the dialog was recreated from saved state.
                pendingTrackInfoItem = item;
                // For regular tracks the dialog shows the item's title and description with the
                // artist, album and year read from the file.
                LoadCallback resultListener =
                    new Radio230659_TrackInfoLoadCallback(this, item);
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(resultListener);
                    trackInfoTask = assetTask;
                    try {
                        String p1 = item.uri;
                        // Asset paths are prefixed with the playlist folder, so folder "radio" and
                        // uri "a.mp3" open "radio/a.mp3"; a null or empty folder leaves the uri as
                        // is.
                        String pf = playlist != null ? playlist.folder : null;
                        if (pf != null && !"".equals(pf)) {
                            p1 = pf + "/" + p1;
                        }
                        assetTask.execute(new AssetFileDescriptor[] {
                            getAssets().openFd(p1) });
                    } catch (IOException e) {
                        e.printStackTrace();
                        // A file that cannot be opened ends the fetch: the task and item are
                        // cleared and the progress dialog is removed.
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                    }
                    return;
                }
                // Any other track is read from its uri by a StreamInfoTask reporting to the same
                // callback.
                StreamInfoTask streamTask = new StreamInfoTask(resultListener);
                trackInfoTask = streamTask;
                streamTask.execute(new String[] { item.uri });
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the instance is being retained across a configuration change; onPause clears
        // it again.
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The preference is read again on each start.
        playerType = PodcastPreferences.getPlayerType(this);

        String actionBase = "net.mivorio.dev260045.app790958";

        // serviceBinding guards against a second bind while a connection is pending. It is reset
        // in onStop.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // The START intent asks for player type 3.
            Intent startIntent = new Intent(actionBase + ".audio.action.START", null, this, AudioService.class);
            startIntent.putExtra(actionBase + ".extra.PLAYER_TYPE", 3);

            bindService(startIntent, playerConnection, 1);
        }

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // them, so a start and stop pair keeps registrations balanced.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(actionBase + ".broadcast.STATE_CHANGED");
            filter.addAction(actionBase + ".broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction(actionBase + ".broadcast.POSITION_CHANGED");
            filter.addAction(actionBase + ".broadcast.TRACK_CHANGED");
            filter.addAction(actionBase + ".broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(actionBase + ".SetRingtoneService.RINGTONE_SET");
            filter.addAction(actionBase + ".SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                "net.mivorio.dev260045.app790958.Radio230659.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction(
                "net.mivorio.dev260045.app790958.Radio230659.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(
                "net.mivorio.dev260045.app790958.Radio230659.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction(
                "net.mivorio.dev260045.app790958.Radio230659.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction(
                "net.mivorio.dev260045.app790958.Radio230659.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");

            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the display from the service state as soon as the activity is visible, when
        // the service is already connected.
        updateNowPlayingUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable list is saved unless the manager is already saving.
        if (playlistExpandable) {
            if (!Radio230659_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds an established or a pending connection, and resets both flags so onStart can bind
        // again.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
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
        // Pending progress runs are removed from both views so the one-second chain stops while
        // the activity is hidden.
        if (timeView != null) {
            timeView.removeCallbacks(progressUpdater);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressUpdater);
        }
        // The views are dropped so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        // Also clears any remembered spinner request.
        hideRefreshProgress();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String actionBase =
                "net.mivorio.dev260045.app790958.SetRingtoneService";

            String action = intent.getAction();
            if (!(actionBase + ".RINGTONE_SET").equals(action)) {
                (actionBase + ".ERROR").equals(action);
            }
        }
    }

    /**
     * Every broadcast is ignored unless the service holds this playlist, so another list's
     * playback never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionBase =
                "net.mivorio.dev260045.app790958.";

            String action = intent.getAction();

            if (!isServicePlayingPlaylist()) {
                return;
            }

            if ((actionBase + "broadcast.STATE_CHANGED").equals(action)) {
                String state = intent.getStringExtra(actionBase + "extra.STATE");
                intent.getIntExtra(actionBase + "extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; valueOf throws otherwise.
                AudioService.PlaybackState ps = AudioService.PlaybackState.valueOf(state);
                switch (ps) {
                    // Preparing shows the new title and the pause button, stops the blink with the
                    // time visible and resets the position to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts the blink of the time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Stopped:
                        // Stopped resets the seek bar, looking it up if needed, and the time,
                        // shows play and stops the blink. A real title is cleared to "", while the
                        // no_track placeholder stays.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && timeView != null) {
                            blinker.stop();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change so they reflect the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ((actionBase + "broadcast.POSITION_CHANGED").equals(action)) {
                // The position comes from the SEEK_POSITION extra, 0 when missing, and updates the
                // seek bar only when one has been looked up.
                if (seekBar != null) {
                    int pos = intent.getIntExtra(actionBase + "extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra(actionBase + "extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }
            } else if ((actionBase + "broadcast.NOW_PLAYING_TEXT_CHANGED").equals(action)) {
                String title = intent.getStringExtra(actionBase + "extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track; a real text that arrives while stopped
                // and a real title is displayed clears the title instead.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null &&
                    audioService.getState() == AudioService.PlaybackState.Stopped &&
                    statusText != null &&
                    !statusText.equals(getString(R.string.no_track)))
                {
                    title = "";
                }
                setTrackTitle(title);
            } else if (!(actionBase + "broadcast.TRACK_CHANGED").equals(action) &&
                (actionBase + "broadcast.ERROR").equals(action))
            {
                String errorMessage = intent.getStringExtra(actionBase +
                    "extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String actionBase =
                "net.mivorio.dev260045.app790958.Radio230659.";

            String action = intent.getAction();
            // A loaded list replaces ours: reloaded is decided first against the old list (the
            // service has no list or the same playlist), then repeat OFF and the stored play order
            // are applied, the service is synchronised, the rows are rebuilt and the list is
            // saved.
            if ((actionBase + "PlaylistManager.broadcast.PLAYLIST_LOADED").equals(action)) {
                boolean reloaded = false;
                if (audioService != null) {
                    reloaded = audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist);
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playOrder = getCurrentPlayOrder();
                Playlist pl = Radio230659_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // When reloaded is true audioService is non-null, so the new list goes to the
                    // service.
                    if (reloaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();
                    // A service paused on this list starts the blink again, as onServiceConnected
                    // does.
                    if (audioService != null && isServicePlayingPlaylist() &&
                        audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            else if ((actionBase + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // When no saved list could be loaded, it is rebuilt by expansion from resources.
                refreshPlaylistFromResources();
            }
            else if ((actionBase + "PlaylistManager.broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Same replacement as a load but without saving here, since the manager saves
                // after expanding; the spinner is hidden even when no list arrived.
                boolean reloaded = false;
                if (audioService != null) {
                    reloaded = audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist);
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playOrder = getCurrentPlayOrder();
                Playlist pl = Radio230659_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playOrder;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (reloaded) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshProgress();
            }
            else if (!(actionBase + "PlaylistManager.broadcast.PLAYLIST_SAVED").equals(action) &&
                (actionBase + "PlaylistManager.broadcast.ERROR").equals(action))
            {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING has
                // an effect, hiding the spinner.
                String statusStr = intent.getStringExtra(
                    "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass over the list that brings the cache service's entries in line with the files
     * on disk and with the player's state, and reports whether any entry changed; onPostExecute
     * then redraws the list unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio230659 radio;

        @Override
        protected final Object doInBackground(Object params[])
        {
            Playlist localPlaylist = radio.playlist;
            boolean updatedView = false;
            if (localPlaylist != null && radio.audioCacheService != null) {
                // A cached flag stands only when isStorageAvailable is true and the file exists;
                // isDownloadAllowed decides whether queued items start downloading.
                boolean hasNetwork = NetworkState.isStorageAvailable();
                boolean allowDownload = NetworkState.isDownloadAllowed();

                if (radio.audioService != null) {
                    // Only an item of the service's current playlist can match the playing item;
                    // otherwise it is compared with the empty item.
                    boolean isServicePlaylist = radio.playlist.isSamePlaylist(
                        radio.audioService.getPlaylist());
                    AudioItem servicePlaylistItem = isServicePlaylist ?
                        radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    // The loop checks isCancelled on each step, so a cancel in onStop ends it at
                    // the next item.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem trackItem = radio.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String filename = trackItem.uri;
                        boolean isServicePlaylistItem =
                            trackItem.isSameAs(servicePlaylistItem);
                        if (radio.audioCacheService.isTracked(filename)) {
                            CacheItem item =
                                radio.audioCacheService.getItem(filename);
                            // A flagged entry whose file is missing, or whose storage is
                            // unavailable, loses the flag; an unflagged DOWNLOADED entry gains it
                            // when the file exists and otherwise drops back to NONE.
                            if (item.cached) {
                                if (!(hasNetwork && radio.isCacheFilePresent(item.fileName))) {
                                    radio.audioCacheService.setFlag(
                                        filename, false);
                                    updatedView = true;
                                }
                            } else if (item.state ==
                                CacheItem.CacheState.DOWNLOADED)
                            {
                                if (hasNetwork && radio.isCacheFilePresent(item.fileName)) {
                                    radio.audioCacheService.setFlag(
                                        filename, true);
                                } else {
                                    radio.audioCacheService.setState(
                                        filename, CacheItem.CacheState.NONE);
                                }
                                updatedView = true;
                            }
                            CacheItem.CacheState state = item.state;
                            // Queued entries start downloading only when allowed, and never for
                            // live streams or items that cannot be downloaded.
                            if (allowDownload &&
                                state == CacheItem.CacheState.QUEUED)
                            {
                                if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                    radio.audioCacheService.download(
                                        trackItem.uri);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING ||
                                state == CacheItem.CacheState.STREAMING) &&
                                (!isServicePlaylist || !isServicePlaylistItem))
                            {
                                radio.audioCacheService.setState(
                                    filename, CacheItem.CacheState.STOPPED);
                                updatedView = true;
                            }
                        }
                        // The service's current item gets STREAMING, PLAYING or PAUSED from the
                        // live player; a stopped player leaves the entry as it is.
                        if (isServicePlaylist &&
                            isServicePlaylistItem)
                        {
                            CacheItem.CacheState state;
                            if (radio.audioService.isPlaying()) {
                                if (radio.audioService.isStreaming()) {
                                    state = CacheItem.CacheState.STREAMING;
                                } else {
                                    state = CacheItem.CacheState.PLAYING;
                                }
                            } else if (radio.audioService.isPaused()) {
                                state = CacheItem.CacheState.PAUSED;
                            } else {
                                continue;
                            }
                            radio.audioCacheService.setState(filename,
                                state);
                            updatedView = true;
                        }
                    }
                } else {
                    // Without the player only the flag and file reconciliation runs; tracked
                    // entries that are neither flagged nor DOWNLOADED are skipped.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem trackItem = radio.playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String filename = trackItem.uri;
                        if (radio.audioCacheService.isTracked(filename)) {
                            CacheItem item =
                                radio.audioCacheService.getItem(filename);
                            if (item.cached) {
                                if (hasNetwork && radio.isCacheFilePresent(item.fileName)) {
                                    continue;
                                }
                                radio.audioCacheService.setFlag(
                                    filename, false);
                            } else {
                                if (item.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (hasNetwork && radio.isCacheFilePresent(item.fileName)) {
                                    radio.audioCacheService.setFlag(
                                        filename, true);
                                } else {
                                    radio.audioCacheService.setState(
                                        filename, CacheItem.CacheState.NONE);
                                }
                            }
                            updatedView = true;
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService audioCacheService = radio.audioCacheService;
            }

            return new Boolean(updatedView);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object resultObj)
        {
            Boolean result = (Boolean) resultObj;

            // A cancelled task's result is discarded.
            if (isCancelled()) {
                return;
            }

            // The rows are redrawn only when at least one entry changed.
            if (result.booleanValue()) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter =
                        radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
