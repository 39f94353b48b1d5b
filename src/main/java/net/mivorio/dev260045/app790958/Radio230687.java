/*
 * Shows a radio playlist in a list with play, pause and stop controls, and drives playback through
 * a bound AudioService. The playlist is either built straight from resource arrays or, when it is
 * expandable, loaded or expanded by Radio230687_PlaylistManager, which reports back through local
 * broadcasts handled by PlaylistManagerReceiver. onStart binds the player and registers three
 * receivers, and onStop unbinds and unregisters them, so service updates reach the screen only
 * while the activity is started. The track context menu leads to a two-dialog track info flow,
 * sharing, cache actions, and a write-settings then storage permission chain for ringtone,
 * notification and alarm sounds. The fields playlist and audioService are shared by every path and
 * can be null at any point, which is why most methods check them first.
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
 * The activity is itself the click listener for the control buttons and the adapter's item-click
 * and context-menu callbacks, so onClick, onItemClick and onItemContextMenu are all entered from
 * views inside this screen.
 */
public class Radio230687 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    /**
     * Protected so CacheSyncTask can reach the adapter through the activity reference and redraw
     * rows after it changes cache state.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Ids for the managed dialogs; showDialog, onCreateDialog and onPrepareDialog all switch on
     * these two values.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_PROGRESS = 3;

    private static boolean enabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable passes
     * it this activity and the key "material".
     */
    private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();

    /**
     * Runs each time the bind made in onStart or playTrack connects. It stores the service,
     * refreshes the controls, and then either hands this screen's playlist to the service or
     * adopts the service's copy when both name the same playlist.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object is read from the binder's serviceRef; if that yields null, the
            // null checks below skip the playlist hand-over and auto-play.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // This returns at once unless the service is already playing this activity's playlist,
            // so connecting while another screen plays leaves the controls untouched.
            updateNowPlayingUi();

            if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // With an empty or missing service playlist, this activity's playlist is handed over
            // so that Play works at once; with the same playlist, the service's instance is kept
            // so both sides share one current index and playback state.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                } else if (playlist.isSamePlaylist(servicePlaylist)) {
                    // Replacing the local reference rather than the service's keeps the track the
                    // service is playing, and the adapter is re-pointed so list rows read the same
                    // object.
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An AutoPlayTrack index from the launching intent wins over autoPlayPending. As in
                // refreshTrackList it plays only when the service is stopped, or paused on another
                // playlist. Both are cleared after one use, so a later reconnect does not restart
                // playback.
                if (autoPlayTrack >= 0) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist))) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Unlike the autoPlayTrack branch and refreshTrackList, this branch starts
                    // track 0 without checking whether the service is stopped or paused.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared here; audioService keeps its value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected first and this activity's own cache file is merged
            // into it second, so entries recorded under this screen's name are added to the
            // current cache file.
            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio230687_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // audioCacheService itself is left set; only the bound flag and the holder are reset.
            audioCacheHolder = null;
        }
    };

    /**
     * Views are looked up lazily by the helpers that use them; trackTitleView and seekBar are set
     * to null in onStop and in playTrack so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private SeekBar seekBar;

    // Toggles the visibility of the elapsed time while playback is paused.
    private Blinker blinker = new Blinker(new Runnable() {
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                // Each run shows the time when blinkVisible is true and then flips the flag, so
                // successive runs alternate between visible and invisible; it does nothing before
                // the time view has been found.
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Shows the service position and re-posts itself one second later while the service is
     * playing, so the chain ends on its own once playback stops. It posts on the seek bar when
     * there is one and on the time view otherwise, and onStop removes it from both.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();

                    // A position of -1 means the service has none; the bar is still set to that
                    // value but the text reads 0:00 instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText( TimeFormatter.format(seekPosition) );
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    // Re-posting only while playing means a pause or stop ends the one-second
                    // updates until updateNowPlayingUi starts them again.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition) );
                    } else {
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
            }
        }
    };

    /**
     * Set by onToolbarSwatchReady only when the swatch gives a colour other than -1; it becomes
     * the background of the music controls.
     */
    private int toolbarColor;

    /**
     * Both start as a semi-transparent white and are replaced by applyThemeColors, which onCreate
     * calls with -1 to read the toolbar theme's text colour.
     */
    private int primaryColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    private Playlist playlist;

    /**
     * Set true when the activity hands over a non-configuration instance and set back to false in
     * every onPause.
     */
    private boolean retained;

    /**
     * serviceBound becomes true only once onServiceConnected runs, while serviceBindRequested is
     * set just before bindService; together they keep onStart from binding twice while a
     * connection is still pending, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    private AudioCacheService audioCacheService;
    private CacheHelper audioCacheHolder;
    private boolean cacheBound;

    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The last text given to setTrackTitle; it is saved as StatusText and shown again on
     * recreation before the service reconnects.
     */
    private String statusText;

    /**
     * These flags gate both the context-menu entries and their handling in onContextItemSelected;
     * with ringtone, notification and alarm set to false here, only track info and share entries
     * are added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareMenuEnabled = true;

    // Keep track of which permission we're waiting for...
    private int pendingRequestType = -1;
    /**
     * Index of the playlist item waiting for a permission result, or -1 when nothing is pending;
     * it is set and cleared together with pendingRequestType on every path.
     */
    private int pendingItemIndex = -1;

    /**
     * -1 means no theme index has been chosen; onCreate then asks AppTitles for the default, and
     * the share text uses it to fetch the app title.
     */
    int themeIndex = -1;

    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * True when a refresh spinner was wanted before the refresh menu item existed;
     * onCreateOptionsMenu applies it once the item is found. It is saved as
     * StartProgressWhenActionReady so a rotation during expansion keeps the spinner.
     */
    private boolean progressShown;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set only for expandable
     * playlists.
     */
    private boolean needRefresh;
    /**
     * True when the track resource arrays describe a playlist that must be expanded by the
     * playlist manager rather than built directly.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;

    /**
     * Found in onCreateOptionsMenu when needRefresh is set, and null otherwise, which makes
     * updateRefreshMenuItem record the request in progressShown instead.
     */
    private MenuItem refreshMenuItem;

    private boolean blinkVisible = false;

    /**
     * Created with the activity, so posted runnables run on the thread that built it; the track
     * info code posts dialog changes here because task callbacks may arrive from elsewhere.
     */
    private final Handler handler = new Handler();

    /**
     * Cancelled and dropped in onStop; doInBackground reads the activity's playlist and services
     * through its activity field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Shows the refresh progress view when the menu item exists; otherwise it only sets
     * progressShown, so the spinner is applied after the menu is created.
     */
    private void updateRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressShown = false;
        } else {
            progressShown = true;
        }
    }

    /**
     * Clears both the spinner and the pending request, so a later onCreateOptionsMenu does not
     * bring the spinner back.
     */
    private void hideRefreshMenuItem() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
        }
        progressShown = false;
    }

    /**
     * The item whose info is being fetched for the progress dialog. It is saved as a parcelable,
     * and onCreate treats a restored one as a reason to reload the playlist with a zero maximum
     * age.
     */
    AudioItem pendingItem;
    /**
     * The running track info task; onDestroy and the progress dialog's cancel listener cancel it,
     * and showTrackInfoDialog clears it when a result arrives.
     */
    TrackInfoTask currentTask;
    /**
     * A uri that isNewHtml compares against: a live-stream item whose uri equals it skips the
     * stream lookup and gets empty Shoutcast info. It is saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * These fields hold what the track info dialog shows, so onSaveInstanceState can save them and
     * onPrepareDialog can refill the view after a rotation.
     */
    boolean showingTrackInfo;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    private View trackInfoView;
    private int initialRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra of the first launch intent, or -1; it is cleared
     * after one use in onServiceConnected or refreshTrackList.
     */
    private int autoPlayTrack = -1;

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", an empty album and
     * year "1999" give "Song (A, 1999)". A remote item then gets a space and its uri appended.
     * With no title, the uri alone is used. The result goes through R.string.listening_to, and is
     * "" when there is nothing to name.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String nowPlaying = "";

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
                    title += " (";
                    if (hasArtist) {
                        title += artist;

                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else
                    if (hasAlbum) {
                        // With no artist the album comes first: title "Song", album "B" and an
                        // empty year give "Song (B)", and with only a year, "Song (1999)".
                        title += album;

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else
                    if (hasYear) {
                        title += year;
                    }

                    title = title + ")";
                }

                nowPlaying = title;

                if ( audioItem.isRemote() ) {
                    if ( title.length() > 0 ) {
                        title = title + " ";
                    }

                    nowPlaying = title + audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;

                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        return nowPlaying.length() > 0 ? getString( R.string.listening_to, nowPlaying ) : "";
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, as when the adapter has no position for the click, start nothing.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onItemContextMenu(ContextMenu menu, int index) {
        // The menu is left empty for an invalid index, so no entries appear for rows outside the
        // playlist.
        if ( playlist == null || !playlist.isValidIndex( index ) ) {
            return;
        }

        // Each entry carries the playlist index as its item id and a group id of 6, 1, 2, 3 or 4
        // that onContextItemSelected switches on.
        AudioItem item = playlist.getItem( index );

        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry needs both the flag and phone service, since setRingtoneFromTrack
        // also refuses a ringtone on devices without it.
        if (ringtoneAllowed && hasPhoneService()) {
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

    /**
     * A missing TelephonyManager counts as having phone service; otherwise any phone type other
     * than 0 does.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        return telephonyManager == null ? true : telephonyManager.getPhoneType() != 0;
    }

    /**
     * The type and index are stored first so onRequestPermissionsResult can finish the job later.
     * The type doubles as the permission request code, so 1, 2 and 3 map back to ringtone,
     * notification and alarm; type 2 with the permission already held sets a notification sound at
     * once.
     */
    private void checkPermissionAndSet(int type, int itemIndex) {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;

        int permissionStatus = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");

        if (permissionStatus == 0) {
            // We have permission. Proceed with operation.
            switch (type) {
                case 1:
                    setRingtoneFromTrack( itemIndex, RingtoneManager.TYPE_RINGTONE );
                    break;
                case 2:
                    setRingtoneFromTrack( itemIndex, RingtoneManager.TYPE_NOTIFICATION );
                    break;
                case 3:
                    setRingtoneFromTrack( itemIndex, RingtoneManager.TYPE_ALARM );
                    break;
                default:
                    break;
            }

            // Reset after use
            pendingRequestType = -1;
            pendingItemIndex = -1;
        } else {
            // Check if we should show an explanation
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show a dialog to explain the permission
                String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestType still equals the type passed in, so the
                                // request code matches the direct request in the else branch
                                // below.
                                ActivityCompat.requestPermissions(Radio230687.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                    }
                });
            } else {
                // No explanation needed, request permission directly
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        }
    }

    /**
     * Explains the need, then opens the system page for changing system settings; request code 50
     * brings the user back to onActivityResult, which continues to checkPermissionAndSet with the
     * stored type and index.
     */
    private void requestWriteSettingsPermission(int type, int itemIndex) {
        pendingRequestType = type;
        pendingItemIndex = itemIndex;

        String message = this.getString(R.string.write_settings_permission_request);
        this.showPermissionDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        // The package part of this uri has to be the app's own package name, or
                        // the settings page opens for another app.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        });
    }

    /**
     * One click listener serves both buttons and tells them apart by the which value, while the
     * cancel listener covers dismissal by back or by touching outside.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onPositiveClickListener)
                .setNegativeButton(android.R.string.cancel, onPositiveClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the key "material".
        return activityHelper.isReachable(this, "material");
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio230687_activity_title);
    }

    /**
     * "Radio" lower-cased is "radio", so the result is "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Records the retention and passes the superclass result through unchanged.
        retained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onCreate(Bundle savedInstState) {
        super.onCreate(savedInstState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio230687_activity_title);

        // The controls stub is filled with the radio layout; an inflated id of -1 leaves the
        // inflated root with its own id, and the stub is hidden if inflation returns nothing.
        ViewStub musicControlsViewStub = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlsViewStub != null) {
            musicControlsViewStub.setLayoutResource(R.layout.radio_controls);
            musicControlsViewStub.setInflatedId(-1);
            if (musicControlsViewStub.inflate() == null) {
                musicControlsViewStub.setVisibility(View.GONE);
            }
        }

        // The buttons route their clicks to onClick, which tells them apart by view id.
        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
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

        recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        recyclerView.setHasFixedSize( true );

        layoutManager = new LinearLayoutManager( this );
        recyclerView.setLayoutManager( layoutManager );

        if (themeIndex == -1) {
            themeIndex = AppTitles.getDefaultIndex(this);
        }

        // True when the saved state shows the track info dialog open or a track info fetch in
        // progress.
        boolean originalRotated;

        if (savedInstState != null) {
            originalRotated = savedInstState.getBoolean( "ShowingTrackInfo" );
            showingTrackInfo = originalRotated;

            // Every key read here must match the one written in onSaveInstanceState;
            // TrackInfoScrollY defaults to 0 because it is written only while the dialog is
            // showing.
            lastBadHtml = savedInstState.getString( "LastBad7Html" );

            pendingItem = (AudioItem) savedInstState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                originalRotated = true;
            }

            trackInfoTitle = savedInstState.getString( "TrackInfoTitle" );
            trackInfoAlbum = savedInstState.getString( "TrackInfoAlbum" );
            trackInfoArtist = savedInstState.getString( "TrackInfoArtist" );

            trackInfoYear = savedInstState.getString( "TrackInfoYear" );
            trackInfoShoutcast = savedInstState.getString( "TrackInfoShoutcast" );
            trackInfoDescription = savedInstState.getString( "TrackInfoDescription" );

            trackInfoScrollY = savedInstState.getInt( "TrackInfoScrollY", 0 );

            statusText = savedInstState.getString("StatusText");

            // Restoring the title here shows the last text before the service has reconnected.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressShown = savedInstState.getBoolean( "StartProgressWhenActionReady" );

            needRefresh = savedInstState.getBoolean( "NeedRefreshAction" );

            playlistExpandable = savedInstState.getBoolean( "PlaylistIsExpandable" );
        } else {
            originalRotated = false;
        }

        Intent starter = this.getIntent();

        // Extras are read only on the first creation, so a recreated activity does not auto-play
        // the launch track again.
        if (starter != null && savedInstState == null) {
            autoPlayTrack = starter.getIntExtra("AutoPlayTrack", -1);
            starter.getBooleanExtra("fromNotification", false);
        }

        // Nothing in this method sets it back to true.
        autoPlayPending = false;

        // If the playlist manager is already loading or expanding, no new request is made; its
        // result arrives through PlaylistManagerReceiver once onStart has registered it. Otherwise
        // an expandable playlist is loaded from file and a plain one is built from the resource
        // arrays.
        if (!Radio230687_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio230687_track_types, R.array.Radio230687_track_files);
            if (playlistExpandable) {
                needRefresh = true;

                // A saved playlist younger than one day is reused unless track info is being restored.
                loadPlaylistFile( !showingTrackInfo && !originalRotated ? 86400000L : 0L );
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The name and id match those set in expandPlaylist, so both paths give the
                // playlist the same name and id.
                builder.name = "Radio230687/radio_playlist_790958_260045_230687";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio230687_track_files, R.array.Radio230687_track_titles, R.array.Radio230687_track_descriptions, R.array.Radio230687_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistOrderMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        } else {
            // A chained assignment, so needRefresh and playlistExpandable get the same value; on
            // recreation both come from the saved state instead.
            if (savedInstState == null) {
                needRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio230687_track_types, R.array.Radio230687_track_files);
            }

            // During an expansion the spinner is shown, or recorded in progressShown until the
            // menu exists.
            if (Radio230687_PlaylistManager.isExpanding(this)) {
                updateRefreshMenuItem();
            }
        }

        setVolumeControlStream(3);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The rotation at creation time is stored in initialRotation.
        Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (display != null) {
            initialRotation = display.getRotation();
        }

        // -1 makes applyThemeColors read the toolbar theme's text colour instead of a given
        // colour.
        applyThemeColors(-1);
    }

    /**
     * Stores the first fully visible row, or 0 when none is, together with the playlist's playback
     * state name and current index, in this activity's private preferences; refreshTrackList
     * scrolls back to listIndex.
     */
    private void savePlaybackState() {
        if (layoutManager != null) {
            int adapterIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (adapterIndex == -1) {
                adapterIndex = 0;
            }
            SharedPreferences preferences = getPreferences(0);
            if (preferences != null) {
                SharedPreferences.Editor prefsEditor = preferences.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", adapterIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before onPause
                    // returns.
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * -1 means read the colour from the toolbar theme; a real colour of -1, which is opaque white,
     * is treated the same way. If the theme attribute is missing, primaryColor keeps its previous
     * value.
     */
    private void applyThemeColors( int themeColor ) {
        if (themeColor == -1) {
            int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

            if (themeAttr != 0) {
                Context themeStyle = ThemeUtils.getThemedContext(this, themeAttr);
                themeColor = ThemeUtils.getTextColor( themeStyle );
                primaryColor = themeColor;
            }
        } else {
            primaryColor = themeColor;
        }

        // The accent starts equal to the primary colour and is replaced by a tint of it when the
        // toolbar theme exists.
        accentColor = primaryColor;

        int themeAttr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);

        if (themeAttr != 0) {
            Context themeStyle = ThemeUtils.getThemedContext(this, themeAttr);
            accentColor = ThemeUtils.getTintColor( themeStyle, primaryColor );
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);

        if (playIcon != null) {
            // SRC_IN keeps each icon's shape and alpha while replacing its colours with
            // primaryColor.
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);

        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) this.findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor( primaryColor );
        }

        TextView currentTime = (TextView) this.findViewById(R.id.time_current);

        if (currentTime != null) {
            currentTime.setTextColor( primaryColor );
        }

        ImageView stopIcon = (ImageView) this.findViewById(R.id.stop);

        if (stopIcon != null) {
            stopIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int primaryColor) {
        // A toolbar colour of -1 leaves the controls background unchanged, while the primary
        // colour is always passed on, so -1 there again means read from the theme.
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);

            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }

        applyThemeColors( primaryColor );
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The bind below uses BIND_AUTO_CREATE, which creates the service if it is not running; it
        // is skipped while a connection exists or is pending.
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, so every start registers it once.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790958.broadcast.ERROR" );
            intentFilter.addCategory( "android.intent.category.DEFAULT" );
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction( "net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            intentFilter.addCategory( "android.intent.category.DEFAULT" );
            setRingtoneReceiver = new SetRingtoneReceiver();

            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter( "net.mivorio.dev260045.app790958.Radio230687.PlaylistManager.broadcast.PLAYLIST_LOADED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790958.Radio230687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790958.Radio230687.PlaylistManager.broadcast.PLAYLIST_SAVED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790958.Radio230687.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
            intentFilter.addAction( "net.mivorio.dev260045.app790958.Radio230687.PlaylistManager.broadcast.ERROR" );
            intentFilter.addCategory( "android.intent.category.DEFAULT" );
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // When audioService is still set from an earlier connection, the controls are refreshed
        // now rather than waiting for onServiceConnected.
        updateNowPlayingUi();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState( Bundle savedInstState ) {
        super.onRestoreInstanceState( savedInstState );
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position and current track stored even if the
        // process is later killed.
        savePlaybackState();
        retained = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Only a pending item is written; on restore its presence marks a track info fetch that
        // the progress dialog will start again.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is showing; otherwise
        // TrackInfoScrollY is not written and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressShown);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStop() {
        super.onStop();

        // An expandable playlist is saved unless the manager is already saving or expanding, which
        // would write the file itself.
        if (playlistExpandable && !Radio230687_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistFile();
        }

        // Cancelling stops the sync loop at its next isCancelled check, and onPostExecute then
        // does not redraw the list.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind that was requested but has not connected yet, so a pending
        // connection does not outlive the stop.
        if (serviceBound || serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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

        // The progress runnable may sit on either view depending on whether a seek bar existed
        // when it was posted, so it is removed from both.
        if (timeCurrentView != null) {
            timeCurrentView.removeCallbacks(progressRunnable);
        }
        if (seekBar != null) {
            seekBar.removeCallbacks(progressRunnable);
        }

        // Clearing these makes setTrackTitle and resetSeekBar look the views up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;

        hideRefreshMenuItem();
    }

    @Override
    protected void onDestroy() {
        // Cancelling keeps a late task result from reaching a destroyed activity through
        // showTrackInfoDialog.
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingItem = null;
        audioService = null;

        // Stopping the blinker here ends its callbacks on the time view.
        if (blinker != null) {
            blinker.stop();
        }

        super.onDestroy();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
                break;
            case DIALOG_TRACK_PROGRESS:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling only acts while a task exists; removeDialog then drops the
                        // managed instance so the next request builds a fresh progress dialog.
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_TRACK_PROGRESS);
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
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Runs before every showing. Each of the five rows, artist, album, year, Shoutcast and
        // description, has a heading, a line and a text view, shown only when its value is
        // non-empty; an empty trackInfoArtist hides all three artist views.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    title.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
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
                }
                else {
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
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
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
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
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
                }
                else {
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
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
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
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The scroll is posted so it runs after the new text has been laid out,
                        // when the saved offset can be reached; it is restored only when a
                        // description exists.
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
                }
                else {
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
        } else
        if (id == DIALOG_TRACK_PROGRESS) {
            // Preparing the progress dialog is what starts the fetch, so a dialog shown again
            // after recreation restarts the lookup for the restored pendingItem.
            final AudioItem item = pendingItem;
            if (item != null) {
                // For a live stream, a uri other than lastBadHtml starts StreamInfoTask2 with the
                // activity and item; a uri equal to it goes straight to the info dialog with empty
                // Shoutcast info.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask2 task = new StreamInfoTask2(new Radio230687_TrackInfoResultListener(this, item));

                        currentTask = task;
                        task.execute(new String[]{item.uri});
                        return;
                    }

                    showTrackInfoDialog(item, ShoutcastInfo.empty());
                    return;
                }

                pendingItem = item;

                LoadCallback trackInfoListener = new Radio230687_TrackInfoLoadCallback(this, item);

                // Assets are opened by path, with the playlist folder prefixed when it is set:
                // folder "radio" and uri "a.mp3" open "radio/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                    currentTask = assetTask;

                    try {
                        String uri = item.uri;

                        String parentFolder = playlist != null ? playlist.folder : null;

                        if (parentFolder != null && !"".equals(parentFolder)) {
                            uri = parentFolder + "/" + uri;
                        }

                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(uri)});
                        return;
                    } catch (IOException ioex) {
                        ioex.printStackTrace();
                        currentTask = null;
                        pendingItem = null;

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoDialog(item, null);
                                }
                            });
                        }
                        return;
                    }
                }

                // Any other item is read from its uri by StreamInfoTask, reporting through the
                // same callback as the asset task.
                StreamInfoTask streamTask = new StreamInfoTask( trackInfoListener );
                currentTask = streamTask;
                streamTask.execute(new String[]{item.uri});
            } else if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_TRACK_PROGRESS);
                    }
                });
            }
        }
    }

    void showTrackInfoDialog(final AudioItem item, final ShoutcastInfo info) {
        // Task state is cleared at once so a rotation from here on does not restart the fetch,
        // while the dialog changes are posted to the handler's thread.
        currentTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_TRACK_PROGRESS);
                    setTrackInfo(item, info);
                    // A new result starts scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    private void setTrackInfo(AudioItem item, ShoutcastInfo info) {
        String shoutcast;

        // ShoutcastInfo.empty() is compared by reference, so only that exact instance, or null,
        // counts as no stream data.
        if (info != null && info != ShoutcastInfo.empty()) {
            String lineEnd = System.getProperty("line.separator");
            // A non-empty song title is placed under the item title after a blank line: "Jazz" and
            // "Tune" give "Jazz", two line separators, then "Tune".
            trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + lineEnd + lineEnd + info.getSongTitle() : item.title;
            // The Shoutcast text has five lines: online or offline status, current and unique
            // listeners, peak, maximum and bitrate.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineEnd)
                    .append(getString(R.string.metadata_current_listeners, Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineEnd)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners))).append(lineEnd)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners))).append(lineEnd)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        // Artist, album and year are cleared, so onPrepareDialog hides their rows for every track
        // info result.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private boolean isNewHtml(String uri) {
        // A null uri is never treated as new.
        return uri != null && !uri.equals(lastBadHtml);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // With sharing enabled the share item is pinned in the action bar with its icon; otherwise
        // it is removed from the menu.
        if (shareMenuEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction( 2 );

                if ( item != null ) {
                    item.setShowAsAction( 2 );
                    item.setIcon( R.drawable.ic_share_black_24dp );
                }
            }
        } else {
            menu.removeItem( R.id.share );
        }

        // The refresh item is kept only for expandable playlists, and a spinner requested before
        // the menu existed is applied now.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (progressShown) {
                updateRefreshMenuItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        boolean handled = false;

        switch (item.getItemId()) {
            // This entry only shows the no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;

                break;
            case R.id.refresh:
                // The list position and playback state are saved before the manager replaces the
                // playlist through expansion.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            // The three repeat entries are handled only when a playlist exists; otherwise they
            // fall through to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }

                break;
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
            case R.id.share:
                String nowPlaying = "";

                // The service's now-playing text is used unless it is the no_track placeholder,
                // and a remote current item adds its uri after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0) {
                        if (!title.equals(getString(R.string.no_track))) {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.isRemote()) {
                            if (nowPlaying.length() > 0) {
                                nowPlaying = nowPlaying + " ";
                            }
                            nowPlaying = nowPlaying + audioItem.uri;
                        }
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    // With no service track, the playlist's current item is described instead.
                    nowPlaying = describeNowPlaying(playlist.getCurrentItem());
                }

                // Nothing to name falls back to the app title for the current theme index.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, themeIndex));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                startActivity(intent);

                handled = true;
                break;
            // The shuffle entries leave handled false, so the superclass also receives the
            // selection after the order changes.
            case R.id.shuffle_mode_off:
                setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, null);

                break;
            case R.id.shuffle_mode_on:
                setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, null);

                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }

                handled = true;

                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id holds the playlist index set in onItemContextMenu, and -1 goes to the
        // superclass.
        int contextItemId = item.getItemId();
        if (contextItemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId != 6) {
            Intent intent;
            String nowPlaying;

            switch (groupId) {
                case 1:
                    // Without permission to write system settings, the settings page is requested
                    // first and the storage check follows from onActivityResult; with it, the
                    // storage check runs now.
                    if (ringtoneAllowed) {
                        if (canWriteSystemSettings()) {
                            checkPermissionAndSet(1, contextItemId);
                        } else {
                            requestWriteSettingsPermission(1, contextItemId);
                        }

                        return true;
                    }

                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSystemSettings()) {
                            checkPermissionAndSet(2, contextItemId);
                        } else {
                            requestWriteSettingsPermission(2, contextItemId);
                        }

                        return true;
                    }

                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSystemSettings()) {
                            checkPermissionAndSet(3, contextItemId);
                        } else {
                            requestWriteSettingsPermission(3, contextItemId);
                        }

                        return true;
                    }

                    break;
                case 4:
                    if (shareAllowed) {
                        // Either error or intent ends up set: a missing playlist or item shows a
                        // toast, and otherwise the share chooser opens.
                        int error = 0;
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(contextItemId);

                            if (audioItem != null) {
                                nowPlaying = describeNowPlaying( audioItem );
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, themeIndex));
                                }

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", nowPlaying);
                            } else {
                                error = R.string.error_could_not_get_selected_item;
                            }
                        } else {
                            error = R.string.error_no_playlist;
                        }

                        if (error != 0) {
                            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
                        } else if (intent != null) {
                            startActivity(intent);
                        }

                        return true;
                    }

                    break;
                default:
                    switch (groupId) {
                        // Group 11 downloads a track and plays it when done: a PLAY intent for the
                        // track is wrapped in a PendingIntent that the cache service fires after
                        // the download.
                        case 11:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(contextItemId);

                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Separate request codes from RequestCodes.next keep the play
                                    // and load PendingIntents from matching each other.
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", contextItemId);
                                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }

                                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX", Radio230687_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);
                                    }

                                    // The load intent lets the service reload this playlist from
                                    // its saved file before playing the given index.
                                    Intent loadIntent = Radio230687_PlaylistManager.createLoadIntent(this, "Radio230687_playlist.json");
                                    playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (pendingIntent != null) {
                                        if (audioCacheService != null) {
                                            audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                                        } else {
                                            // Without a bound cache service, the download is
                                            // started by intent with AUTOPLAY set and the same
                                            // PendingIntent.
                                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", pendingIntent);
                                            startService(downloadIntent);
                                        }

                                        getEventName();
                                        getActivityTitleForAnalytics();

                                        return true;
                                    } else {
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();

                                        return true;
                                    }
                                }
                            }

                            break;
                        case 12:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(contextItemId);
                                if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                    // Group 12 downloads without playing afterwards, through the
                                    // bound service or by intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.download(audioItem.uri);
                                    } else {
                                        Intent downloadIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                                        downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                    }

                                    return true;
                                }
                            }

                            break;
                        case 13:
                            // Cancelling a download needs the bound cache service and has no
                            // intent fallback.
                            if (playlist != null && audioCacheService != null) {
                                AudioItem audioItem = playlist.getItem(contextItemId);
                                if (audioItem != null) {
                                    audioCacheService.cancelDownload(audioItem.uri);

                                    return true;
                                }
                            }

                            break;
                        // Groups 14 and 15 both play the selected track.
                        case 14:
                        case 15:
                            playTrack(contextItemId);
                            getEventName();
                            getActivityTitleForAnalytics();

                            return true;
                        case 16:
                            // Pause and stop act only when the service holds this playlist and the
                            // selected index is its current track; otherwise the item falls
                            // through and returns true without acting.
                            if (audioService != null && playlist != null) {
                                boolean isPlayable = playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(contextItemId);
                                if (isPlayable) {
                                    audioService.playerType = 3;
                                    audioService.setAutoResume( false );
                                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);

                                    return true;
                                }
                            }

                            break;
                        case 17:
                            if (audioService != null && playlist != null) {
                                boolean isPlayable = playlist.isSamePlaylist(audioService.getPlaylist())
                                        && playlist.isCurrentIndex(contextItemId);
                                if (isPlayable) {
                                    audioService.playerType = 3;
                                    audioService.setAutoResume( false );
                                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);

                                    return true;
                                }
                            }

                            break;
                        case 18:
                            if (audioService != null && playlist != null) {
                                // Group 18 sets the stored cache value for the track's uri to 0;
                                // for the service's current track it also resets the service
                                // position, and the list is redrawn when anything changed.
                                boolean resetOffset = false;
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(contextItemId)) {
                                    audioService.playerType = 3;
                                    audioService.setAutoResume( false );
                                    audioService.resetPosition();
                                    if (audioCacheService != null) {
                                        audioCacheService.setValue(playlist.getUri(contextItemId), 0);
                                    }

                                    resetOffset = true;
                                } else if (audioCacheService != null) {
                                    audioCacheService.setValue(playlist.getUri(contextItemId), 0);
                                    resetOffset = true;
                                }

                                if (resetOffset) {
                                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }

                                    return true;
                                }
                            }

                            break;
                        case 19:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(contextItemId);
                                if (audioItem != null) {
                                    // Deleting a cached track uses the bound service when there is
                                    // one, or starts AudioCacheService with a DELETE intent.
                                    if (audioCacheService != null) {
                                        audioCacheService.deleteItem(audioItem.uri);
                                        return true;
                                    }

                                    Intent deleteIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    deleteIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
                                    startService(deleteIntent);
                                    return true;
                                }
                            }

                            break;
                        default:
                            return super.onContextItemSelected(item);
                    }

                    break;
            }
        } else if (playlist != null) {
            AudioItem audioItem = playlist.getItem(contextItemId);

            if (audioItem != null) {
                audioItem.type.isLiveStream();
                // Storing the item before showing the progress dialog is what lets onPrepareDialog
                // start the info fetch for it.
                pendingItem = audioItem;
                showDialog(DIALOG_TRACK_PROGRESS);
            }
        }

        // Entries whose flag is off, or whose checks fail, still end here and count as handled.
        return true;
    }

    private boolean canWriteSystemSettings() {
        // Below API 23 no special permission is needed, so this is always true there.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes back from the write-settings page opened by
        // requestWriteSettingsPermission.
        if (requestCode == 50) {
            boolean writePermitted = this.canWriteSystemSettings();

            if (writePermitted) {
                // Once write access is granted, the chain goes on to the storage check with the
                // same stored type and index.
                if (pendingRequestType != -1 && pendingItemIndex != -1) {
                    checkPermissionAndSet(pendingRequestType, pendingItemIndex);
                }
            } else {
                // A refusal drops the pending request, so returning to the screen does not retry
                // it.
                pendingRequestType = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // The request code is the sound type, and an empty grantResults array, as when the
                // request is interrupted, counts as denied.
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setRingtoneFromTrack(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The pending request is cleared on every outcome, including request codes passed to the
        // superclass.
        pendingRequestType = -1;
        pendingItemIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // On returning to an expandable playlist, the manager's stored status decides whether to
        // expand again or reload a saved file younger than one day.
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus playlistStatus = Radio230687_PlaylistManager.readStoredStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistFile( 86400000L );
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play starts at the playlist's current index, or 0 without a playlist.
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent( audioService.getPauseAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent( audioService.getStopAction(), null, this, audioService.getClass() );
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                // When the service holds this playlist, prev and next go to the service; otherwise
                // only the local current index moves and the list redraws.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent( audioService.getPreviousAction(), null, this, audioService.getClass() );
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
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent( audioService.getNextAction(), null, this, audioService.getClass() );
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
            }
            else if (id == R.id.indicator_shuffle) {
                // The toggle reads the stored order, so it flips whatever mode was saved last.
                boolean isSequential = getPlaylistOrderMode() == Playlist.ShuffleMode.SEQUENTIAL;

                if ( isSequential ) {
                    setPlaybackOrder(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlaybackOrder(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, and a null mode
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
                    default:
                        break;
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private Playlist.ShuffleMode getPlaylistOrderMode() {
        SharedPreferences preferences = this.getPlaylistPreferences();
        // A stored mode wins; otherwise the playlist's mode, then the service's, then SEQUENTIAL.
        // A stored name that is not a ShuffleMode constant makes valueOf throw.
        String storedOrder = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = storedOrder != null ? Playlist.ShuffleMode.valueOf(storedOrder) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                return playlist.shuffleMode;
            }
            if (audioService != null) {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    private void setPlaybackOrder(Playlist.ShuffleMode order, String message) {
        if (playlist != null) {
            // Both the local and the service playlist get the order, and they may be the same
            // object.
            playlist.shuffleMode = order;
        }
        Playlist playListFromService = null;
        if (audioService != null) {
            playListFromService = audioService.getPlaylist();
        }
        if (playListFromService != null) {
            playListFromService.shuffleMode = order;
        }
        // Save the new order to a preference so we'll remember later.
        SharedPreferences preferences = this.getPlaylistPreferences();
        // The order is stored under PLAYLIST_MODE so getPlaylistOrderMode returns it on later
        // loads.
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                prefsEditor.putString("PLAYLIST_MODE", order.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        // Save the new mode to a preference so we'll remember later.
        SharedPreferences preferences = getPlaylistPreferences();
        if (preferences != null) {
            SharedPreferences.Editor prefsEditor = preferences.edit();
            if (prefsEditor != null) {
                // The repeat mode is stored under REPEAT_MODE in the same preferences file as the
                // shuffle order.
                prefsEditor.putString("REPEAT_MODE", repeatMode.name());
                prefsEditor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is reused, so quick taps replace its text instead of queueing new toasts.
            if (toast == null) {
                toast = Toast.makeText(this, "", 0);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private Toast toast = null;

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the service is playing this playlist; in every other case Play
        // shows, so exactly one of the two is visible when both views exist.
        boolean isPlayingThisPlaylist = isPlaying && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlayingThisPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlayingThisPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private SharedPreferences getPlaylistPreferences() {
        // A named preferences file, separate from the activity preferences used by
        // savePlaybackState.
        final String sharedPreferencesName = "net.mivorio.dev260045.app790958.AudioActivity";
        return this.getSharedPreferences(sharedPreferencesName, Context.MODE_PRIVATE);
    }

    private void updateNowPlayingUi() {
        // Nothing is updated unless the service holds this playlist, so another screen's playback
        // leaves these controls alone.
        if (audioService == null || !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            // The title is taken from the service only when trackTitleView is null, which onStop
            // and playTrack arrange to force a fresh title.
            if (trackTitleView == null) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }
            int time = audioService.getPosition();
            String strTime;
            if (time != -1) {
                strTime = TimeFormatter.format(time);
            } else {
                strTime = "0:00";
            }
            setTimeText(strTime);
            if (audioService.isPlaying()) {
                // The runnable is removed from both views before being posted once, so only one
                // one-second update chain runs.
                if (timeCurrentView != null) {
                    if (seekBar != null) {
                        seekBar.removeCallbacks(progressRunnable);
                    }
                    timeCurrentView.removeCallbacks(progressRunnable);
                    timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        } else {
            setTimeText( "0:00" );
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // restored.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void setTimeText(String time) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private void stopTimeBlink() {
        // Making the view visible after stopping keeps the time from staying hidden if the blinker
        // stopped mid-cycle.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean isCachedFilePresent(String path) {
        // Needs a bound cache service and a non-empty name, which the service turns into a file
        // path; it is called from CacheSyncTask's background thread.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getPath(path)).exists();
    }

    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once and later only given the new playlist, so the layout manager
        // keeps its state.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter( new PlaylistAdapter( this, this, this, playlist, R.layout.audio_list_row_radio230687) );
        } else {
            PlaylistAdapter playListAdapter = (PlaylistAdapter)recyclerView.getAdapter();
            if ( playListAdapter != null ) {
                playListAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences preferences = this.getPreferences(0);

        if (preferences != null) {
            // Scrolls back to the row saved by savePlaybackState, or the top when none was saved.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // Auto-play starts the track only if the service is stopped, or paused on a different
        // playlist, so it does not cut into this playlist's own paused track. Without a service,
        // onServiceConnected handles auto-play later.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean isSamePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    private void playTrack(int index) {
        if (playlist != null) {
            // The local index moves first, so even without a service the list shows the selected
            // track.
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        // The item is taken from the adapter, which reads the same playlist; a null adapter or
        // item starts nothing.
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent( audioService.getPlayAction(), null, this, audioService.getClass() );

            intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", index);

            startService(intent);

            // Clearing the cached title view makes updateNowPlayingUi read the new title from the
            // service.
            trackTitleView = null;
            // If no connection exists, the play intent is also used to bind, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    private void setRingtoneFromTrack(int index, int type) {
        // Checks run in order: external storage mounted, a playlist, a valid item, not a live
        // stream, and phone service for a ringtone; each failure shows its own toast.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if (!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // SetRingtoneService receives the item, the playlist folder and the sound
                    // type; its result is broadcast to SetRingtoneReceiver.
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }

                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }

            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private String getRingtoneTypeName(int type) {
        int id;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used in this class are named; any other
                // value throws.
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }

    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no service playlist, the new one is simply handed over; with a different
            // playlist in the service, the method returns without replacing it.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // Only a playlist with the same identity may take over, and only then is the
                    // service's current track carried into it.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Keep the service's current track selected in the new playlist.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    // The service playlist's index is reused when it still points at the service's
                    // current item; otherwise the new playlist is searched by item, then by uri.
                    // An item at index 3 that now sits at 5 ends up at 5.
                    if (currentIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }

                // The new playlist takes over the service's playback state so the list shows the
                // right playing or paused row.
                newPlaylist.playbackState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230687.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio230687_PlaylistManager.class);
        // The manager is seeded with an empty playlist that carries this screen's name, id and
        // modes, and the track resource ids follow in the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.name = "Radio230687/radio_playlist_790958_260045_230687";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistOrderMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio230687_PlaylistManager.setLoadedPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230687_track_files);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230687_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230687_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230687_track_types);

        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230687_playlist.json");
        // With SAVE_AFTER_EXPANDING set, the manager writes the expanded playlist to the named
        // file, and PLAYLIST_EXPANDED reports completion.
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // The spinner runs until the receiver's EXPANDED or ERROR_EXPANDING case hides it.
        updateRefreshMenuItem();
    }

    private void loadPlaylistFile( long maxFileAgeMilliSecs ) {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230687.PlaylistManager.action.LOAD", null, this, Radio230687_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230687_playlist.json");
        // The answer comes as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which makes the receiver
        // expand from resources instead.
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxFileAgeMilliSecs);
        startService(intent);
    }

    private void savePlaylistFile() {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230687.PlaylistManager.action.SAVE", null, this, Radio230687_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230687_playlist.json");
        // The playlist is handed to the manager through its static setter before the SAVE intent
        // is sent.
        Radio230687_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute, since doInBackground reads the activity's fields at once.
         */
        Radio230687 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            Playlist currentPlaylist = activity.playlist;
            boolean itemsChanged = false;

            // Brings cache records in line with the files on disk and with playback; with no
            // service only the file checks run, and the result says whether any record changed.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // When storage is not available, every cached flag is cleared and downloaded
                // entries are set back to NONE.
                boolean allowDelete = NetworkState.isStorageAvailable();
                boolean allowDownload = NetworkState.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentTrack = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(currentTrack);

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                // A cached flag whose file is gone is cleared.
                                if (cacheItem.cached) {
                                    if (!(allowDelete && activity.isCachedFilePresent(cacheItem.fileName))) {
                                        activity.audioCacheService.setFlag(uri, false);
                                        itemsChanged = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the flag is flagged when its file
                                    // exists and reset to NONE when it does not.
                                    if (allowDelete && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }

                                    itemsChanged = true;
                                }

                                CacheItem.CacheState cacheItemState = cacheItem.state;

                                // Queued entries start downloading once downloads are allowed, but
                                // only for downloadable items that are not live streams.
                                if (allowDownload && cacheItemState == CacheItem.CacheState.QUEUED) {
                                    // start download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.download(audioItem.uri);
                                    }
                                } else if ((cacheItemState == CacheItem.CacheState.PLAYING ||
                                        cacheItemState == CacheItem.CacheState.STREAMING) &&
                                        (!isSamePlaylist || !isCurrentTrack)) {
                                    // A PLAYING or STREAMING record on a track that is not the
                                    // service's current one is set to STOPPED.
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);

                                    itemsChanged = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and left alone in any other
                            // state.
                            if (isSamePlaylist && isCurrentTrack) {
                                CacheItem.CacheState playingState;

                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        playingState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playingState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playingState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setState(uri, playingState);
                                itemsChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the cached flags and DOWNLOADED states are checked
                    // against the files.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;

                            if (activity.audioCacheService.isTracked(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                                if (cacheItem.cached) {
                                    if (allowDelete && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowDelete && activity.isCachedFilePresent(cacheItem.fileName)) {
                                        activity.audioCacheService.setFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }

                                itemsChanged = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            // The Boolean reaches onPostExecute, which redraws the list only when something
            // changed and the task was not cancelled.
            return new Boolean(itemsChanged);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean itemsChanged = (Boolean) result;
            if (!isCancelled() && itemsChanged && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app790958.Radio230687.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no playlist
                // or the same one, false with no service.
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A loaded playlist always gets repeat OFF and the stored shuffle order.
                Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();
                Playlist loadedPlaylist = Radio230687_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The service playlist is synced before the list redraw, so the current row
                    // matches the service and auto-play sees the service's state.
                    syncServicePlaylist(playlist);

                    refreshTrackList();
                    savePlaylistFile();

                    // A service that held this playlist, or none, is given the new instance
                    // directly.
                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlayingUi();

                    // A paused service holding this playlist makes the time blink again after the
                    // reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("net.mivorio.dev260045.app790958.Radio230687.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding the playlist from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app790958.Radio230687.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as PLAYLIST_LOADED, without the save, since the manager was asked
                // to save after expanding.
                boolean isSamePlaylist = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistOrderMode();
                Playlist loadedPlaylist = Radio230687_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshTrackList();

                    if (isSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Ends the spinner shown by expandPlaylist.
                hideRefreshMenuItem();
            } else if ("net.mivorio.dev260045.app790958.Radio230687.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app790958.Radio230687.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // An unknown status name makes valueOf throw; among the error statuses only
                    // ERROR_EXPANDING changes the screen.
                    PlaylistStatus code = PlaylistStatus.valueOf(status);
                    switch (code) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            hideRefreshMenuItem();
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
            if (!"net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app790958.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive( Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service holds this activity's playlist, so another
            // screen's playback does not change these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
                // A missing or unknown STATE extra makes valueOf throw.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);
                switch (playerState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // On stop the bar and time reset, and the title is blanked unless it already
                    // shows the no_track text.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so row states follow the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing position reads as 0, which shows 0:00.
                int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                if (seekBar != null) {
                    seekBar.setProgress(seekPosition);
                    String time = TimeFormatter.format(seekPosition);
                    setTimeText(time);
                } else {
                    String time = TimeFormatter.format(seekPosition);
                    setTimeText(time);
                }
            } else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder, and a non-empty one is blanked
                // while the service is stopped and the title is not already that placeholder.
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                // Errors replace the track title, and a missing message leaves the title as it
                // was.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }
}
