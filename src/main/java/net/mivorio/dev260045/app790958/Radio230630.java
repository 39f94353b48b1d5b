/*
 * Runs a radio playlist screen. It builds the playlist from resource arrays, or asks
 * Radio230630_PlaylistManager to load or expand it, shows it in a RecyclerView and controls
 * playback through a bound AudioService. Button clicks and row taps become intents to the service.
 * The service and the playlist manager answer through local broadcasts, which update the play and
 * pause buttons, the time text and the track title. When the service already holds the same
 * playlist, the activity switches to that shared instance, and context-menu entries fetch track
 * info into managed dialogs 2 and 3, set sounds, share and manage downloads.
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
 * The activity is its own click listener for the control buttons and the PlaylistAdapter
 * item-click and context-menu listener, so taps land in onClick, onItemClick and onItemContextMenu
 * below. The service connects asynchronously after onStart, so audioService can still be null
 * while the screen already takes input.
 */
public class Radio230630 extends MivorioActivity
        implements View.OnClickListener,
                PlaylistAdapter.ItemClickListener,
                PlaylistAdapter.OnItemContextMenuListener
{
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

    /**
     * The refresh action from the options menu. It is kept so updateRefreshMenuItem and
     * stopRefreshAnimation can swap its action view for a spinner and back. It is null before the
     * menu exists and whenever onCreateOptionsMenu removes the item because needRefresh is false.
     */
    private MenuItem refreshItem;
    /**
     * Decides whether the options menu keeps its refresh item. It follows playlistExpandable in
     * onCreate and survives recreation through the NeedRefreshAction key.
     */
    private boolean needRefresh;
    /**
     * Records a spinner request made while refreshItem was still null, and onCreateOptionsMenu
     * replays it through updateRefreshMenuItem once the item exists. It is saved as
     * StartProgressWhenActionReady, so a rotation during an expand keeps the spinner.
     */
    private boolean refreshSpinning;
    /**
     * When true, track 0 is played once a connected service and a playlist are both available, and
     * the flag is then cleared. onCreate sets it to false on every creation.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause, so it
     * stays true from a retained configuration change until the next pause.
     */
    private boolean retainedState;

	private SeekBar seekBar;
    private TextView trackTitleView;
	private TextView currentTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageButton stopButton;
    /**
     * A single Toast that showToast reuses: its text is replaced and it is shown again, so each
     * shuffle or repeat change uses the same object instead of creating a new one.
     */
    private Toast toast = null;

    /**
     * The activity's working playlist. onServiceConnected may replace it with the service's own
     * instance, and so may the manager's cached playlist when a load or expand finishes, so code
     * should read the field each time rather than keep a copy.
     */
    private Playlist playlist;
    /**
     * True when the track resource arrays describe a playlist that must be loaded or expanded
     * through Radio230630_PlaylistManager instead of being built directly. It gates the load, save
     * and expand calls in onCreate, onRestart and onStop.
     */
    private boolean playlistExpandable;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Read again from PodcastPreferences on each onStart.
	 */
	private PlayerType playbackType = PlayerType.STREAM;
    private CacheHelper playbackController;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, or -1 when the extra is absent.
     * It is read only on a fresh start and consumed once a connected service and a playlist exist.
     * It is reset to -1 whether or not the track was actually played.
     */
    private int autoPlayTrack = -1;
    /**
     * Background cache reconciliation task. onStop cancels it and drops the reference, and a
     * cancelled task's onPostExecute returns without touching the list.
     */
    private CacheSyncTask cacheTask;
    private LocalBroadcastManager localBroadcast;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * as StatusText and compared with the no_track string when playback stops, to decide whether
     * to blank the title.
     */
    private String statusText;

    /**
     * Background color of the controls bar, taken from the toolbar swatch when one is delivered.
     */
    private int controlsBackgroundColor;

    private int toolbarTextColor = -536870913;

    private int currentColor = -536870913;

	/**
	 * True from the bindService call in onStart or playTrack until onStop unbinds. It is not
	 * cleared when the connection is established.
	 */
	private boolean binding = false;
	/**
	 * True from onServiceConnected until onServiceDisconnected or onStop. playTrack checks it to
	 * decide whether to bind again.
	 */
	private boolean connected = false;
    /**
     * Tracks the cache service connection and is cleared on disconnect.
     */
    private boolean cacheBound;

    /**
     * These flags decide which context-menu entries onItemContextMenu adds and whether
     * onContextItemSelected acts on them. With these defaults, only track info and share appear.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * Decides whether the options menu keeps its share item, which is then shown as an action.
     */
    private boolean shareMenuEnabled = true;

    /**
     * The visibility to apply on the next blink tick. It is flipped after each tick, so the time
     * text alternates between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Content view of track-info dialog 2. It is inflated in onCreateDialog and filled in
     * onPrepareDialog, and onSaveInstanceState reads its scroll view to keep the description
     * position.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be open; its OK button and its cancel clear it. onCreate
     * treats a restored true value as a reason to reload an expandable playlist with no age
     * allowance.
     */
    boolean showingTrackInfo;
	/**
	 * Scroll offset of the track-info scroll view. It is saved on rotation, applied after layout
	 * by onPrepareDialog, and reset to 0 whenever new info is shown.
	 */
	int trackInfoScrollY;
    /**
     * Fields shown by dialog 2; an empty or null field hides its heading, line and text view. They
     * are all saved in the bundle, so the dialog can be refilled after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The track whose info is being fetched behind progress dialog 3. It is Parcelable and saved
     * as GettingTrackInfo, so it survives recreation and is still there when dialog 3 is prepared
     * again.
     */
    AudioItem pendingTrack;
    /**
     * The info fetch in progress. Dialog 3's cancel listener and onDestroy cancel it.
     */
    TrackInfoTask pendingTask;
    /**
     * isNewMetadata compares against this value before a live-stream fetch starts, and it is saved
     * under the LastBad7Html key. It is declared volatile, so a write on one thread is visible to
     * reads on others.
     */
    volatile String lastBadHtml;

    /**
     * Created during field initialisation, so it posts to the looper of the thread that constructs
     * the activity. Fetch callbacks use it to show and remove dialogs on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Request code and track index carried across the write-settings screen and the storage
     * permission prompt; -1 means nothing is pending. Every decline, cancel and permission result
     * resets both.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionTrack = -1;
    /**
     * Index passed to AppTitles.getTitle for the share fallback text. It stays -1 until onCreate
     * fills it from AppTitles.getDefaultIndex.
     */
    int themeColor = -1;

    /**
     * Returns true only for non-null text that differs from lastBadHtml; null always gives false.
     * Example: with lastBadHtml "a", "b" gives true and "a" gives false. It never updates
     * lastBadHtml itself.
     */
    private boolean isNewMetadata(String html)
    {
        if (html != null)
        {
            if (!html.equals(lastBadHtml))
                return true;
        }
        return false;
    }

	/**
	 * The bound playback service. It is set in onServiceConnected and cleared in onDestroy, and it
	 * stays set after onServiceDisconnected and after onStop.
	 */
	private AudioService audioService;
	/**
	 * Cache service from cacheConnection. The download, download-and-play and delete actions fall
	 * back to starting AudioCacheService with an intent when this is null. The cancel and
	 * reset-position actions need it to be set.
	 */
	private AudioCacheService audioCacheService;

    private static boolean enabled;
    private static MivorioActivity.ParentChecker parentChecker;

    private int displayRotation = -1;

    /**
     * Shared by all instances; parentChecker backs isParentReachable.
     */
    static
    {
        enabled = true;
        parentChecker = new MivorioActivity.ParentChecker();
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

	/**
	 * A once-a-second progress tick. It reschedules itself only while the service reports playing,
	 * posting on the seek bar when one exists and on the time view otherwise. A position of -1
	 * shows 0:00.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					// Nothing is reposted once playback is paused or stopped, so the chain ends by
					// itself; updatePlaybackUi starts a new one when playback resumes.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				}
				else
				{
					int position = audioService.getPosition();
					if (position != -1)
						setCurrentTimeText(TimeFormatter.format(position));
					else
						setCurrentTimeText("0:00");

					if (audioService.isPlaying())
						currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Binding callback for AudioService. On connect it refreshes the controls, reconciles the
	 * activity and service playlists and runs any pending auto-play. On disconnect it only clears
	 * connected.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder service)
		{
			// The blocks below check audioService for null before using the value read from
			// serviceRef.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			connected = true;

			// Shows the current state before the playlists are reconciled. It does nothing unless
			// the service is already on this playlist.
			updatePlaybackUi();

            // A service paused on this playlist restarts the blinking time text, the same as the
            // Paused branch of AudioServiceReceiver.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused)
                {
	                if (blinkTimer != null)
		                blinkTimer.start();
                }
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0)
                {
                    // When the playlist identity is the same, the activity and the adapter switch
                    // to the service's instance, so the current index and playback state come from
                    // one shared object.
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);

                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else
                {
                    // A service with no playlist or an empty one is given this activity's
                    // playlist. A non-empty, different service playlist is left untouched.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                }

                // Auto-play runs once the connection exists. An explicit track index from the
                // launching intent wins over autoPlayPending, which starts from track 0. Both are
                // reset so a later rebind does not start playback again. As in
                // refreshPlaylistAdapter, the requested track plays only when the service is
                // stopped, or paused on a different playlist.
                if (autoPlayTrack >= 0)
                {
                    if (audioService.isStopped()
                            || (audioService.isPaused() && !playlist.isSamePlaylist(servicePlaylist)))
                        playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
		}

		// Only connected is cleared. binding stays true, so onStart will not bind again until
		// onStop has unbound and reset both flags.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			connected = false;
		}
	};

    /**
     * Cache service callback. On connect it calls changeCacheFile with audio_cache.dat and then
     * mergeCacheFile with Radio230630_cache.dat, in that order. On disconnect it forgets
     * playbackController.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.changeCacheFile("audio_cache.dat");
            audioCacheService.mergeCacheFile("Radio230630_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            playbackController = null;
        }
    };

    /**
     * Blinks the time text while paused: each tick shows or hides currentTimeView according to
     * blinkVisible. It is started on Paused and stopped on Playing, Preparing and Stopped, which
     * also force the view visible, and in onDestroy.
     */
    private Blinker blinkTimer = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Inflates the controls, wires the buttons and the list, restores saved UI state and reads the
     * auto-play extra. It then builds the playlist directly or starts a load through the playlist
     * manager, unless the manager is already busy.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Becomes true when the restored state shows track info or is still fetching it. The
        // playlist reload then uses a maximum age of 0 instead of a day.
        boolean starting = false;
        localBroadcast = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio230630_activity_title);

	    // The controls layout is supplied at run time through a ViewStub. Passing -1 (View.NO_ID)
	    // as the inflated id lets the inflated root keep the id from radio_controls, and if
	    // inflation returns null the stub is hidden.
	    ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
	    if (controlsStub != null)
	    {
		    controlsStub.setLayoutResource(R.layout.radio_controls);
		    controlsStub.setInflatedId(-1);
            if (controlsStub.inflate() == null)
                controlsStub.setVisibility(View.GONE);
	    }

        // Each button is looked up only if it is not already set, and its listener is attached
        // only when the view exists, so a layout without one of the buttons still works.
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

        // The recycler is required: unlike the buttons, it is used without a null check here and
        // in playTrack.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true); // Optimises rendering

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first creation fills themeColor; -1 marks it as unset.
        if (themeColor == -1)
            themeColor = AppTitles.getDefaultIndex(this);

        // Restoring uses the same keys that onSaveInstanceState writes, so a change to one key
        // must be made in both places.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            starting = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                starting = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restoring the status text through setTrackTitle puts it straight back on the title
            // view.
            if (statusText != null)
                setTrackTitle(statusText);

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        // Extras are read only on a fresh start, so a rotation does not repeat the launch
        // auto-play.
        if (intent != null && savedInstanceState == null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Work starts only when the playlist manager is idle. Otherwise a previous load or expand
        // is still running, and its broadcast will deliver the playlist.
        if (!Radio230630_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio230630_track_types, R.array.Radio230630_track_files);
            if (playlistExpandable)
            {
                needRefresh = true;
                // Maximum age of the saved playlist. It is 86,400,000 ms (24 × 60 × 60 × 1000, or
                // 24 hours) on a normal start, and 0 when restoring with track info shown or being
                // fetched.
                long maxAgeMilliSecs = !showingTrackInfo && !starting ? 86400000L : 0L;
                startPlaylistLoad(maxAgeMilliSecs);
            }
            else
            {
                // A non-expandable playlist is built straight from the four resource arrays, with
                // shuffle taken from preferences and repeat always OFF.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.name = "Radio230630/radio_playlist_790958_260045_230630";

                Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio230630_track_files,
                    R.array.Radio230630_track_titles, R.array.Radio230630_track_descriptions,
	                R.array.Radio230630_track_types);
                tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                tracksBuilder.shuffleMode = getPlaylistModeOrDefault();
                tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // The id is the class name, the same value startPlaylistExpand gives its builder,
                // so playlists built in either place carry one id.
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();

                // Attaches the adapter now. audioService is still null this early, so auto-play is
                // left to onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // The flags are recomputed only on a fresh start; after recreation the restored values
            // are kept.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio230630_track_types, R.array.Radio230630_track_files);
	            needRefresh = playlistExpandable;
            }

            // An expand in progress shows the refresh spinner, or records the request until the
            // menu exists.
            if (Radio230630_PlaylistManager.isExpanding(this))
                updateRefreshMenuItem();
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

	    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager w = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();
        if (d != null)
        {
            int rotation = d.getRotation();
            this.displayRotation = rotation;
        }

        // Passing -1 makes applyToolbarColor take the text color from the toolbar theme.
        applyToolbarColor(-1);
    }

	/**
	 * Cancels any outstanding info fetch, forgets its track and stops the blinking. It drops the
	 * service reference before the base class tears down.
	 */
	@Override
	protected void onDestroy()
	{
        if (pendingTask != null)
        {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;

        if (blinkTimer != null)
            blinkTimer.stop();

		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Saves dialog and refresh state under the keys onCreate reads. The scroll offset is written
	 * only while dialog 2 is showing; otherwise the key is absent and onCreate reads 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

        if (pendingTrack != null)
	        outState.putParcelable("GettingTrackInfo", pendingTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
		outState.putBoolean("NeedRefreshAction", needRefresh);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Each time the screen leaves the foreground, the list position and playback state are stored
	 * in the activity's preferences and retainedState is cleared.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();

        savePlaybackState();

        retainedState = false;
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedState = true;
        return super.onRetainCustomNonConfigurationInstance();
    }


    /**
     * Coming back from the stopped state with an expandable playlist re-checks the manager's
     * status. EXPANDED triggers a new expand and SAVED a load that accepts a file up to a day old;
     * any other status leaves the playlist alone.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
	        AdHelper.reset();

            PlaylistStatus status = Radio230630_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                // expand
	            startPlaylistExpand();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio230630_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

	/**
	 * Binds the audio service unless it is already bound or binding, registers the three local
	 * receivers and refreshes the controls. onStop undoes each of these steps.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();

        playbackType = PodcastPreferences.getPlayerType(this);

		// `binding` stops a second bindService while the first is still connecting. It is reset
		// only in onStop, which unbinds a connection that is established or still pending.
		if (!connected && !binding)
		{
			binding = true;
			// Action START with PLAYER_TYPE 3, the same value this activity writes to
			// audioService.playerType elsewhere.
			Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, Radio230630.this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

        // Each receiver is created and registered only when it is null. onStop unregisters it and
        // sets it to null, so each start registers exactly one of each.
        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                localBroadcast.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                localBroadcast.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230630.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230630.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230630.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app790958.Radio230630.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                localBroadcast.registerReceiver(playlistReceiver, filter);
        }

        // On the first start audioService is still null, so this does nothing until
        // onServiceConnected calls it again.
        updatePlaybackUi();
    }

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, and cancels
	 * the cache task. It then unbinds, unregisters the receivers and stops the progress ticks and
	 * the spinner.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();

        if (playlistExpandable)
        {
            if (!Radio230630_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }

        if (cacheTask != null)
        {
            cacheTask.cancel(true);
            cacheTask = null;
        }

		// Unbinding also covers a bind still in progress, because bindService was already called
		// when binding was set.
		if (connected || binding)
		{
	    	unbindService(audioConnection);
	    	connected = false;
	    	binding = false;
		}

        if (audioReceiver != null)
        {
            localBroadcast.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            localBroadcast.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            localBroadcast.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Ticks may be posted on either view, so both are cleared.
        if (currentTimeView != null)
            currentTimeView.removeCallbacks(progressRunnable);
        if (seekBar != null)
            seekBar.removeCallbacks(progressRunnable);

        // Forgetting these views makes the next updatePlaybackUi reload the title from the
        // service, because it refetches whenever trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
	}

    /**
     * -1 means there is no swatch color, so the controls keep their background; the text color is
     * applied either way.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor)
    {
        if (color != -1)
        {
            controlsBackgroundColor = color;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null)
                controls.setBackgroundColor(controlsBackgroundColor);
        }

        applyToolbarColor(textColor);
    }

	/**
	 * Syncs the title, the time text, the progress ticks and the play/pause buttons with the
	 * service. It acts only when the service is playing this activity's playlist.
	 */
	private void updatePlaybackUi()
	{
		if (audioService != null && isPlayingCurrentPlaylist())
		{
			if (audioService.hasTrack())
			{
                // If the track title is not set, get it
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                // Get the current position
                int position = audioService.getPosition();
                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");

                // If the media is playing, start the timer
				if (audioService.isPlaying() && currentTimeView != null)
				{
					// Clearing both views before posting keeps a single tick chain; without it,
					// each call would add another once-a-second update.
					if (seekBar != null)
						seekBar.removeCallbacks(progressRunnable);
					currentTimeView.removeCallbacks(progressRunnable);
					currentTimeView.postDelayed(progressRunnable, 1000);
				}
			}
			else
                setCurrentTimeText("0:00");

			// The buttons follow isPlaying. With no loaded track the time is reset to 0:00 first.
			updatePlayControls(audioService.isPlaying());
		}
	}

    /**
     * Shows pause while this playlist is playing and play otherwise; playback of another playlist
     * counts as not playing. The stop button is never changed here.
     */
    private void updatePlayControls(boolean setOn)
    {
        boolean playing = setOn && isPlayingCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

	/**
	 * Inflates the options menu, then keeps or removes share and refresh according to
	 * shareMenuEnabled and needRefresh before handing the menu to the base class.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareMenuEnabled)
		{
            MenuItem item = menu.findItem(R.id.share);

            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
		}
        else
			menu.removeItem(R.id.share);

        // With needRefresh, the refresh item is kept and remembered, and a spinner requested
        // earlier is applied now. Without it, the item is removed and refreshItem set to null, so
        // later spinner calls only record the request.
        if (needRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);

            if (refreshSpinning)
                updateRefreshMenuItem();
        }
        else
        {
            refreshItem = null;
	        menu.removeItem(R.id.refresh);
        }

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Items that leave handled false are passed on to super.onOptionsItemSelected; the shuffle
	 * items do so even after storing the new mode.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
        boolean handled = true;
		switch (item.getItemId())
		{
	        case R.id.share:
            {
                // The share text comes from the service's current track when it has one:
                // listening_to with the now-playing text, plus a remote track's uri after a space.
                // Example: now-playing "Jazz" on a remote track gives listening_to("Jazz"), a
                // space and the uri.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        nowPlaying = getString(R.string.listening_to, trackTitle);

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote())
                    {
                        String url = item1.uri;

                        if (nowPlaying.length() > 0)
                            nowPlaying += " ";
                        nowPlaying += url;
                    }
                }
                else
                {
                    // Without a service track, the playlist's current item is described by
                    // buildNowPlayingText, which already wraps its text.
                    if (playlist != null && playlist.getCurrentIndex() != -1)
                    {
                        AudioItem track = playlist.getCurrentItem();
                        nowPlaying = buildNowPlayingText(track);
                    }
                }

                // Last resort: the app title for themeColor.
                if (nowPlaying.length() == 0)
                    nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                break;
            }

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

			// Saves the list position before expanding, so the refreshed list scrolls back to the
			// saved row when the expanded playlist arrives.
			case R.id.refresh:
                savePlaybackState();
                startPlaylistExpand();

                handled = true;

	            getAnalyticsEventName();
	            getActivityTitleForAnalytics();
                break;

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                  setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else
                    handled = false;
                break;

            // Stop is sent as the service's stop action. With no service, the item is still
            // reported as handled.
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, Radio230630.this, audioService.getClass()));
                break;

            default:
                handled = false;
                break;
		}

        if (!handled)
        {
            if (super.onOptionsItemSelected(item))
                return true;
            return false;
        }

		return true;
	}

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Back from the system write-settings screen. If writing is now allowed and a request is
     * pending, the storage permission step runs with the saved code and track; otherwise the
     * pending pair is cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_REQUEST_CODE:
                if (canWriteSettings())
                {
                    if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1)
                        requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
                }
                else
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1–3 map to ringtone, notification and alarm, and the track comes from
     * pendingPermissionTrack. A denied or empty result sets nothing. The pending pair is cleared
     * after every result, including codes passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case RINGTONE_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                break;
            }

            case NOTIFICATION_SOUND_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                break;
            }

            case ALARM_SOUND_CODE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

	/**
	 * Routes control clicks by view id; ids without a branch are ignored.
	 */
	@Override
	public void onClick(View v)
	{
        if (v == null)
            return;

		if (v.getId() == R.id.play)
		{
            if (audioService != null)
            {
                // The service is handed this playlist before play, so play always targets this
                // activity's list even if the service held another one.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

	            Intent intent = new Intent(audioService.getPlayAction(), null, Radio230630.this, audioService.getClass());
	            // Plays the playlist's current index, or 0 when there is no playlist.
	            int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", trackIndex);
	            intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                startService(intent);

			    getAnalyticsEventName();
			    getActivityTitleForAnalytics();
            }
		}
		else if (v.getId() == R.id.pause)
		{
            if (audioService != null)
            	startService(new Intent(audioService.getPauseAction(), null, Radio230630.this, audioService.getClass()));
		}
		else if (v.getId() == R.id.stop)
		{
            if (audioService != null)
        	    startService(new Intent(audioService.getStopAction(), null, Radio230630.this, audioService.getClass()));
		}
		else if (v.getId() == R.id.prev)
		{
            // When the service is on this playlist, the service moves to the previous track.
            // Otherwise only the local selection moves and the rows redraw.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getPreviousAction(), null, Radio230630.this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (v.getId() == R.id.next)
		{
            // The same split as previous: the service's next action when it is playing this
            // playlist, otherwise a MANUAL advance of the local playlist.
            if (isPlayingCurrentPlaylist())
            {
                startService(new Intent(audioService.getNextAction(), null, Radio230630.this, audioService.getClass()));
            }
            else
            {
                if (playlist != null)
                {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
		}
		else if (v.getId() == R.id.indicator_shuffle)
        {
            // Cycle from sequential -> shuffle
            // Cycle from shuffle -> sequential

            Playlist.ShuffleMode mode = getPlaylistModeOrDefault();

            if (mode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // Turn shuffle on
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                // Turn shuffle off
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
		else if (v.getId() == R.id.indicator_repeat)
        {
            // Cycle from repeat off -> repeat one track
            // Cycle from repeat one track -> repeat all tracks
            // Cycle from repeat all track -> repeat off

            Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeat)
            {
                case OFF:
                {
                    // Turn repeat one track on
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                }

                case ONE_TRACK:
                {
                    // Turn repeat all tracks on
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                }

                case ALL_TRACKS:
                {
                    // Turn repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                }

                default:
                    break;
            }
        }
	}

    //region Context menu helper methods

    private boolean canWriteSettings()
    {
        // Before Android 6.0 (API 23) there is no runtime write-settings check, so writing counts
        // as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    static final int WRITE_SETTINGS_REQUEST_CODE = 50;

    /**
     * These codes serve both as permission request codes and as the context-menu group ids 1–3
     * added in onItemContextMenu.
     */
    private static final int RINGTONE_CODE = 1;
    private static final int NOTIFICATION_SOUND_CODE = 2;
    private static final int ALARM_SOUND_CODE = 3;

    /**
     * First step when system settings cannot be written. It remembers the request and asks for
     * confirmation; on OK it opens the system write-settings screen for this package. A decline or
     * cancel clears the pending pair, and the screen's result arrives in onActivityResult.
     */
    private void requestWriteSettingsPermission(int requestCode, int intExtra)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = intExtra;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings entry of this app's own package.
                            intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
                            startActivityForResult(intent, WRITE_SETTINGS_REQUEST_CODE);
                            break;
                        }
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingPermissionRequest = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Second step, which needs permission to write external storage. If that permission is
     * missing, it is requested directly or after a rationale dialog, and
     * onRequestPermissionsResult finishes the job. If it is already granted, the sound is set at
     * once and the pending pair cleared.
     */
    private void requestRingtonePermission(int requestCode, int intExtra)
    {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = intExtra;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                   new DialogInterface.OnClickListener() {
                       @Override
                       public void onClick(DialogInterface dialog, int which)
                       {
                           switch (which)
                           {
                               case DialogInterface.BUTTON_POSITIVE:
                               {
                                   // pendingPermissionRequest is used as the request code, so the
                                   // result maps back to the sound type.
                                   ActivityCompat.requestPermissions(Radio230630.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionRequest);
                                   break;
                               }
                               case DialogInterface.BUTTON_NEGATIVE:
                               default:
                                   pendingPermissionRequest = -1;
                                   pendingPermissionTrack = -1;
                                   break;
                           }
                       }
                    },
                    new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingPermissionRequest = -1;
                            pendingPermissionTrack = -1;
                        }
                    });
            }
            else
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }
        else
        {
            switch (requestCode)
            {
                case RINGTONE_CODE:
                    setRingtone(intExtra, RingtoneManager.TYPE_RINGTONE);
                    break;

                case NOTIFICATION_SOUND_CODE:
                    setRingtone(intExtra, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case ALARM_SOUND_CODE:
                    setRingtone(intExtra, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * The same listener serves OK and Cancel; callers tell them apart by the which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, onClickListener)
            .setNegativeButton(android.R.string.cancel, onClickListener)
            .setOnCancelListener(onCancelListener);
        builder.create().show();
    }

    /**
     * Reports a phone when TelephonyManager returns a type other than PHONE_TYPE_NONE, and assumes
     * one when there is no TelephonyManager.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager tManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if (tManager != null)
        {
            int phoneType = tManager.getPhoneType();
            return phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return true;
    }

    /**
     * The text has the form "title (album, artist, shoutcast)", where empty parts are skipped and
     * the parentheses are dropped when all three are empty. A remote item appends " " and its uri.
     * For example, title "Song", album "A", no artist and shoutcast "S" give "Song (A, S)". A
     * non-empty result is wrapped in listening_to; an empty one is returned as "".
     */
    private String buildNowPlayingText(AudioItem track)
    {
        String nowPlaying = "";

        if (track != null)
        {
            String title = track.title;
            if (title != null && title.length() > 0)
            {
                String album = track.album;
                String artist = track.artist;
                // The track's year field fills the third slot inside the brackets.
                String shoutcast = track.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;
                if (hasAlbum || hasArtist || hasShoutcast)
                {
                    nowPlaying = title + " (";

                    if (hasAlbum)
                    {
                        nowPlaying += album;
                        if (hasArtist)
                        {
                            nowPlaying += ", " + artist;
                            if (hasShoutcast)
                                nowPlaying += ", " + shoutcast;
                        }
                        else if (hasShoutcast)
                            nowPlaying += ", " + shoutcast;
                    }
                    else
                    {
                        if (hasArtist)
                        {
                            nowPlaying += artist;
                            if (hasShoutcast)
                                nowPlaying += ", " + shoutcast;
                        }
                        else if (hasShoutcast)
                            nowPlaying += shoutcast;
                    }

                    nowPlaying += ")";
                }
                else
                    nowPlaying = title;

                if (track.isRemote())
                {
                    if (nowPlaying.length() > 0)
                        nowPlaying += " ";
                    nowPlaying += track.uri;
                }
            }
            else
            {
                // Without a title, a non-empty uri alone becomes the text, which is still wrapped
                // by listening_to below.
                String webAddress = track.uri;
                if (webAddress != null && webAddress.length() > 0)
                    nowPlaying = track.uri;
            }
        }
        nowPlaying = nowPlaying.length() > 0 ? getString(R.string.listening_to, nowPlaying) : "";

        return nowPlaying;
    }

    //endregion

    @Override
    public void onItemClick(int trackIndex)
    {
        // Negative indexes are ignored. Any other index goes to playTrack, which also checks that
        // the adapter has an item there.
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onItemContextMenu(ContextMenu menu, int trackIndex)
    {
        // Each entry uses a group id for its action and the track index as its item id, which
        // onContextItemSelected reads back. The info entry is added only when the track exists,
        // and the ringtone entry also needs a phone.
        if (playlist == null || !playlist.isValidIndex(trackIndex))
            return;

        AudioItem track = playlist.getItem(trackIndex);
        if (track != null)
        {
            menu.setHeaderTitle(track.title);
            menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        if (ringtoneEnabled && isPhoneAvailable())
            menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);

        if (notificationEnabled)
            menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);

        if (alarmEnabled)
            menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);

        if (shareEnabled)
            menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
    }

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
        int id = item.getItemId();
        // An item id of -1 carries no track index, so the base class handles it.
        if (id == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        // Groups 1–4 and 6 match the entries added in onItemContextMenu. In every group,
        // `id` is used as the playlist index.
        switch (groupId)
        {
            case 6:
            {
                // Track info
                if (playlist != null)
                {
                    AudioItem track1 = playlist.getItem(id);
                    if (track1 != null)
                    {
	                    track1.type.isLiveStream();
	                    this.pendingTrack = track1;
                        // The track is stored first, because onPrepareDialog for dialog 3 reads
                        // pendingTrack to start the fetch.
                        showDialog(3);
                    }
                }
                return true;
            }

            case 1:
            {
                // Each sound type first needs write-settings access and then storage permission;
                // the group id doubles as the request code.
                if (ringtoneEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(RINGTONE_CODE, id);
                    else
                        requestWriteSettingsPermission(RINGTONE_CODE, id);
                }
                return true;
            }

            case 2:
            {
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(NOTIFICATION_SOUND_CODE, id);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_SOUND_CODE, id);
                }
                return true;
            }

            case 3:
            {
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                        requestRingtonePermission(ALARM_SOUND_CODE, id);
                    else
                        requestWriteSettingsPermission(ALARM_SOUND_CODE, id);
                }
                return true;
            }

            case 4:
            {
                if (shareEnabled)
                {
                    // Shares buildNowPlayingText for the chosen row, falling back to the app
                    // title. Errors are shown as toasts, and the item still counts as handled.
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem track1 = playlist.getItem(id);
                        if (track1 != null)
                        {
                            String nowPlaying = buildNowPlayingText(track1);
                            if (nowPlaying.length() == 0)
                                nowPlaying = getString(R.string.listening_to, AppTitles.getTitle(this, themeColor));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (intent != null)
                        startActivity(intent);
                }
                return true;
            }

            // Download, then play. A PLAY intent for this row is wrapped in a PendingIntent and
            // given to the cache service to fire after the download. Separate RequestCodes.next()
            // values keep the play and load PendingIntents apart, because PendingIntents that
            // differ only in extras would otherwise match.
            case 11:
            {
                // Download and play when ready
                if (playlist != null)
                {
                    AudioItem track1 = playlist.getItem(id);
                    if (track1 != null && track1.isDownloadable() && !track1.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist existingPlaylist = playlist;
                        String title = track1.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", id);
                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
                        if (existingPlaylist != null)
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", existingPlaylist.id);

                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX", Radio230630_PlaylistManager.actionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);

                        // The play intent also carries a PendingIntent that loads
                        // Radio230630_playlist.json through the playlist manager.
                        Intent loadIntent = Radio230630_PlaylistManager.createLoadIntent(this, "Radio230630_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pendingIntent == null)
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            return true;
                        }

                        // A connected cache service is called directly. Otherwise the DOWNLOAD
                        // action is started with AUTOPLAY true and the play PendingIntent.
                        if (audioCacheService != null)
                            audioCacheService.startDownload(track1.uri, false, true, pendingIntent);
                        else
                        {
                            // Download and autoplay upon success
                            Intent downloadIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", track1.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
                return true;
            }

            case 12:
            {
                // Download
                if (playlist != null)
                {
                    AudioItem track1 = playlist.getItem(id);
                    // Only downloadable, non-live items are queued. Without a connected cache
                    // service, the DOWNLOAD action is started with AUTOPLAY false.
                    if (track1 != null && track1.isDownloadable() && !track1.type.isLiveStream())
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.download(track1.uri);
                            return true;
                        }

                        Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", track1.uri);
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            case 13:
            {
                // Cancel download
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem track1 = playlist.getItem(id);
                    if (track1 != null)
                        audioCacheService.cancelDownload(track1.uri);
                }
                return true;
            }

            case 14:
            case 15:
            {
                // Both groups play the row through playTrack.
                playTrack(id);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                return true;
            }

            case 16:
            {
	            // Pause and stop apply only when the service is on this playlist and the row is
	            // its current index; otherwise the tap is consumed with no effect.
	            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getPauseAction(), null, Radio230630.this, audioService.getClass()));
                }
                return true;
            }

            case 17:
            {
	            if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                {
                    audioService.playerType = 3;
                    audioService.setAutoResume(false);
                    startService(new Intent(audioService.getStopAction(), null, Radio230630.this, audioService.getClass()));
                }
                return true;
            }

            case 18:
            {
	            // Reset position. For the row now playing, the service position and the cached
	            // value both go to 0. For any other row, only the cached value is reset, and only
	            // when the cache service is connected. The list redraws only when something
	            // changed.
	            if (audioService != null && playlist != null)
                {
                    boolean refresh = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
                    {
                        audioService.playerType = 3;
                        audioService.setAutoResume(false);
                        audioService.resetPosition();
                        if (audioCacheService != null)
                            audioCacheService.setValue(playlist.getUri(id), 0);
                        refresh = true;
                    }
                    else if (audioCacheService != null)
                    {
                        // Reset the position
                        audioCacheService.setValue(playlist.getUri(id), 0);
                        refresh = true;
                    }

                    if (refresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                return true;
            }

            case 19:
            {
                // Delete download
                if (playlist != null)
                {
                    // Deleting uses the connected cache service if there is one, and the DELETE
                    // action otherwise.
                    AudioItem track1 = playlist.getItem(id);
                    if (track1 != null)
                    {
                        if (audioCacheService != null)
                        {
                            audioCacheService.deleteItem(track1.uri);
                            return true;
                        }

                        Intent intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", track1.uri);
                        startService(intent);
                        return true;
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(item);
        }
	}

    @Override
    protected Dialog onCreateDialog(int id)
    {
        // Dialog 2 shows track info; dialog 3 is the indeterminate progress shown while that info
        // is fetched.
        switch (id)
        {
            case 2:
            {
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, so onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder = builder
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Closing with OK or cancel clears showingTrackInfo, so
                            // onPrepareDialog leaves the view alone and the next save records the
                            // dialog as closed.
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    });
                return builder.create();
            }

            case 3:
            {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling stops the fetch, forgets the track and removes dialog 3, so
                        // the next show builds a new one. With no task running, cancel does
                        // nothing extra.
                        if (pendingTask != null)
                        {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                return progress;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 2:
            {
                // Filled only while showingTrackInfo is true and the view exists.
                if (!showingTrackInfo || trackInfoView == null)
                    return;

                final TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

                final View artistTextHeading = trackInfoView.findViewById(R.id.artist_heading);
                final View artistTextLine = trackInfoView.findViewById(R.id.artist_line);
                final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                // Each field block shows its heading, line and text when the value is non-empty
                // and hides all three otherwise. Example: artist "" hides the artist rows, while
                // album "Live" shows the album rows with that text.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistTextHeading != null)
                        artistTextHeading.setVisibility(View.VISIBLE);
                    if (artistTextLine != null)
                        artistTextLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistTextHeading != null)
                        artistTextHeading.setVisibility(View.GONE);
                    if (artistTextLine != null)
                        artistTextLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                final View albumTextHeading = trackInfoView.findViewById(R.id.album_heading);
                final View albumTextLine = trackInfoView.findViewById(R.id.album_line);
                final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumTextHeading != null)
                        albumTextHeading.setVisibility(View.VISIBLE);
                    if (albumTextLine != null)
                        albumTextLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumTextHeading != null)
                        albumTextHeading.setVisibility(View.GONE);
                    if (albumTextLine != null)
                        albumTextLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                final View yearTextHeading = trackInfoView.findViewById(R.id.year_heading);
                final View yearTextLine = trackInfoView.findViewById(R.id.year_line);
                final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearTextHeading != null)
                        yearTextHeading.setVisibility(View.VISIBLE);
                    if (yearTextLine != null)
                        yearTextLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearTextHeading != null)
                        yearTextHeading.setVisibility(View.GONE);
                    if (yearTextLine != null)
                        yearTextLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                final View shoutcastTextHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                final View shoutcastTextLine = trackInfoView.findViewById(R.id.shoutcast_line);
                final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastTextHeading != null)
                        shoutcastTextHeading.setVisibility(View.VISIBLE);
                    if (shoutcastTextLine != null)
                        shoutcastTextLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastTextHeading != null)
                        shoutcastTextHeading.setVisibility(View.GONE);
                    if (shoutcastTextLine != null)
                        shoutcastTextLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                final View descriptionTextHeading = trackInfoView.findViewById(R.id.description_heading);
                final View descriptionTextLine = trackInfoView.findViewById(R.id.description_line);
                final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionTextHeading != null)
                        descriptionTextHeading.setVisibility(View.VISIBLE);
                    if (descriptionTextLine != null)
                        descriptionTextLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

	                    // The saved scroll offset is applied in a posted runnable, so it runs
	                    // after the dialog has laid out its text.
	                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
	                    if (scrollView != null)
	                    {
	                        scrollView.post(new Runnable()
	                        {
	                            @Override
	                            public void run()
	                            {
	                                scrollView.scrollTo(0, trackInfoScrollY);
	                            }
	                        });
	                    }
                    }
                }
                else
                {
                    if (descriptionTextHeading != null)
                        descriptionTextHeading.setVisibility(View.GONE);
                    if (descriptionTextLine != null)
                        descriptionTextLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }

                break;
            }

            case 3:
            {
                final AudioItem track = pendingTrack;
                // With no pending track, as after a fetch has finished or been cancelled, dialog 3
                // is removed on a later handler turn rather than from inside onPrepareDialog.
                if (track == null)
                {
                    if (handler != null)
                    {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }

                // Live streams: new metadata starts a StreamInfoTask2 whose listener ends in
                // showTrackInfo. Otherwise dialog 2 shows at once with empty shoutcast info.
                if (track.type.isLiveStream())
                {
                    if (isNewMetadata(track.uri))
                    {
                        pendingTrack = track;
                        StreamInfoTask2 task = new StreamInfoTask2(new Radio230630_TrackInfoResultListener(this, track));
                        pendingTask = task;
                        task.execute(new String[]{track.uri});
                    }
                    else
                        showTrackInfo(track, ShoutcastInfo.empty());
                    return;
                }

                pendingTrack = track;
                // Listener for file and stream info. It clears the pending fields, then swaps
                // dialog 3 for dialog 2 on the handler. Null info falls back to the track's own
                // title and description, with the other fields blank.
                LoadCallback listener = new LoadCallback()
                {
                    @Override
                    public void onLoaded(final TrackInfo trackInfo)
                    {
                        pendingTask = null;
                        pendingTrack = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    if (trackInfo != null)
                                    {
                                        trackInfoTitle = trackInfo.title;
                                        trackInfoArtist = trackInfo.artist;
                                        trackInfoAlbum = trackInfo.album;
                                        trackInfoYear = trackInfo.year;
                                        trackInfoDescription = trackInfo.description;
                                    }
                                    else
                                    {
                                        trackInfoTitle = track.title;
                                        trackInfoArtist = "";
                                        trackInfoAlbum = "";
                                        trackInfoYear = "";
                                        trackInfoDescription = track.description;
                                    }
                                    // Non-live tracks never show shoutcast data, and each new
                                    // result starts scrolled to the top.
                                    trackInfoShoutcast = "";
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };

                if (track.isAsset())
                {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    pendingTask = task;
                    try
                    {
                        // Asset paths are relative to the playlist's folder when it has one.
                        // Example: folder "radio" and uri "a.mp3" open radio/a.mp3.
                        String assetName = track.uri;
                        String dirName = playlist != null ? playlist.folder : null;
                        if (dirName != null && !"".equals(dirName))
                            assetName = dirName + "/" + assetName;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                    }
                    catch (IOException ex)
                    {
                        // An asset that cannot be opened still shows dialog 2, with the track's
                        // own title and description.
                        ex.printStackTrace();
                        this.pendingTask = null;
                        this.pendingTrack = null;

                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    removeDialog(3);
                                    setTrackInfo(track, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                }
                else {
                    // Other tracks are read from their uri by StreamInfoTask.
                    StreamInfoTask task = new StreamInfoTask(listener);
                    pendingTask = task;
                    task.execute(new String[]{track.uri});
                }
                break;
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

	    AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback state in the
     * background. doInBackground returns whether any record changed, and onPostExecute redraws the
     * list only in that case. activity is read without a null check, so it must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio230630 activity;

	    @Override
	    protected final Object doInBackground(Object[] params)
	    {
	        boolean changed = false;

	        if (activity.playlist != null && activity.audioCacheService != null)
	        {
	            // No file counts as found unless NetworkState.isStorageAvailable() is true, and
	            // queued items are downloaded only when isDownloadAllowed() is true.
	            boolean useWifi = NetworkState.isStorageAvailable();
	            boolean useMobile = NetworkState.isDownloadAllowed();
	            if (activity.audioService != null)
	            {
	                // For another playlist, currentTrack is compared against AudioItem.empty(),
	                // and the playing-state updates at the end of the loop are skipped.
	                boolean isPlayingCurrentPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
	                AudioItem playingTrack = isPlayingCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
	                int count = activity.playlist.size();
	                // The loop stops early when the task is cancelled, leaving later items
	                // unchecked.
	                for (int i = 0; i < count && !isCancelled(); i++)
	                {
	                    AudioItem track = activity.playlist.getItem(i);
	                    if (track == null)
	                        continue;

	                    String key = track.uri;
	                    boolean currentTrack = track.isSameAs(playingTrack);
	                    if (activity.audioCacheService.isTracked(key))
	                    {
	                        CacheItem cacheItem = activity.audioCacheService.getItem(key);
	                        // A record flagged as cached whose file is gone loses the flag.
	                        if (cacheItem.cached)
	                        {
		                        boolean found = useWifi && activity.isCachedFileAvailable(cacheItem.fileName);
	                            if (!found)
	                            {
	                                // File doesn't exist - reset it
	                                activity.audioCacheService.setFlag(key, false);
	                                changed = true;
	                            }
	                        }
	                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
	                        {
		                        boolean found = useWifi && activity.isCachedFileAvailable(cacheItem.fileName);

	                            if (found)
		                            activity.audioCacheService.setFlag(key, true);
	                            else
		                            activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
	                            changed = true;
	                        }

	                        CacheItem.CacheState state = cacheItem.state;

	                        // Queued items that are downloadable and not live start downloading.
	                        // PLAYING or STREAMING records on any row other than the service's
	                        // current track become STOPPED.
	                        if (useMobile && state == CacheItem.CacheState.QUEUED)
	                        {
	                            if (track.isDownloadable() && !track.type.isLiveStream())
	                                activity.audioCacheService.download(track.uri);
	                        }
	                        else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
	                        {
	                            if (!isPlayingCurrentPlaylist || !currentTrack)
	                            {
	                                // Reset the state
	                                activity.audioCacheService.setState(key, CacheItem.CacheState.STOPPED);
	                                changed = true;
	                            }
	                        }
	                    }

	                    // The service's current track always gets its live state: STREAMING or
	                    // PLAYING while playing, and PAUSED while paused.
	                    if (isPlayingCurrentPlaylist && currentTrack)
	                    {
		                    if (activity.audioService.isPlaying())
		                    {
		                        activity.audioCacheService.setState(key, activity.audioService.isStreaming()
			                        ? CacheItem.CacheState.STREAMING
			                        : CacheItem.CacheState.PLAYING);
                                changed = true;
		                    }
		                    else if (activity.audioService.isPaused())
		                    {
		                        activity.audioCacheService.setState(key, CacheItem.CacheState.PAUSED);
                                changed = true;
		                    }
	                    }
	                }
	            }
	            else
	            {
	                // Without a service only the file checks run. needUpdate stays true when a
	                // cached flag is cleared or a DOWNLOADED record changes. It becomes false when
	                // a cached file exists or neither check applies.
	                int count = activity.playlist.size();
	                for (int i = 0; i < count && !isCancelled(); i++)
	                {
	                    AudioItem track = activity.playlist.getItem(i);
	                    if (track == null)
	                        continue;

	                    String key = track.uri;
	                    if (activity.audioCacheService.isTracked(key))
	                    {
		                    boolean needUpdate = true;
	                        CacheItem cacheItem = activity.audioCacheService.getItem(key);
	                        if (cacheItem.cached)
	                        {
		                        boolean found = useWifi && activity.isCachedFileAvailable(cacheItem.fileName);
	                            if (found)
		                            needUpdate = false;
		                        else
		                        {
					                activity.audioCacheService.setFlag(key, false);
		                        }
	                        }
	                        else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
	                        {
		                        boolean found = useWifi && activity.isCachedFileAvailable(cacheItem.fileName);

	                            if (found)
		                            activity.audioCacheService.setFlag(key, true);
	                            else
		                            activity.audioCacheService.setState(key, CacheItem.CacheState.NONE);
	                        }
	                        else
			                    needUpdate = false;

	                        if (needUpdate)
		                        changed = true;
	                    }
	                }
	            }
		    }
		    else if (activity.playlist != null)
		    {
				AudioCacheService service = activity.audioCacheService;
	        }

	        // The result is boxed to fit the untyped AsyncTask signature.
	        return new Boolean(changed);
	    }

	    @Override
		protected final void onCancelled() {}

	    @Override
		protected final void onPostExecute(Object result)
        {
            Boolean b = (Boolean)result;

            // A cancelled task leaves the list untouched.
            if (isCancelled())
		        return;

            if (b && activity.recyclerView != null)
            {
	            RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
	            if (adapter != null)
		            adapter.notifyDataSetChanged();
            }
	    }
    }

    private boolean isCachedFileAvailable(String fileName)
    {
        // True only with a connected cache service, a non-empty name and an existing file at the
        // path the service resolves.
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getPath(fileName)).exists();
    }

	/**
	 * Writes the first fully visible row to this activity's private preferences, storing 0 when
	 * none is fully visible (-1). It also writes the playlist's playback-state name and current
	 * index, and commit writes them synchronously.
	 */
	private void savePlaybackState()
	{
		if (layoutManager != null)
		{
	        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
	        if (listIndex == -1)
	            listIndex = 0;

	        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
	        if (prefs != null)
	        {
	        	SharedPreferences.Editor editor = prefs.edit();
	        	if (editor != null)
	        	{
	        		editor.putInt("listIndex", listIndex);

	        		if (playlist != null)
	    	        {
	    	            editor.putString("playerState", playlist.playbackState.name());
	    	            editor.putInt("currentTrack", playlist.getCurrentIndex());
	    	        }

	        		editor.commit();
	        	}
	        }
        }
	}

	/**
	 * Creates the adapter on first use or swaps in the current playlist, then scrolls to the saved
	 * row. When the service is connected, it also runs any pending auto-play.
	 */
	private void refreshPlaylistAdapter()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230630));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // The row saved by savePlaybackState, or 0 when none was saved.
            int verticalPosition = prefs.getInt("listIndex", 0);
	        if (layoutManager != null)
                layoutManager.scrollToPosition(verticalPosition);
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                boolean isPlayingCurrentPlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist))
                    playTrack(0);
                autoPlayPending = false;
            }
        }
    }

    /**
     * Sets the playlist's current index first. It plays only when the adapter has an item at that
     * index and the service reference exists, handing the service this playlist and a PLAY intent
     * with the index.
     */
    private void playTrack(int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(trackIndex) : null) != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoResume(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Radio230630.this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes updatePlaybackUi fetch the new now-playing
            // text.
            trackTitleView = null;

            // When not connected, the same intent is used to bind, and onServiceConnected
            // refreshes the UI instead.
            if (!connected)
            {
                binding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            updatePlaybackUi();
        }
    }

    /**
     * Asks the playlist manager to load Radio230630_playlist.json if it is no older than
     * maxAgeMilliSecs. The outcome arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void startPlaylistLoad(long maxAgeMilliSecs)
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230630.PlaylistManager.action.LOAD", null, Radio230630.this, Radio230630_PlaylistManager.class);
        String filename = "Radio230630" + "_" + "playlist.json";
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);

        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
        startService(intent);
    }

    /**
     * Seeds the manager's cached playlist with this activity's name, id and modes, and passes the
     * resource array ids and the file name. It asks the manager to save after expanding; the
     * result arrives as PLAYLIST_EXPANDED or ERROR, and the spinner starts here.
     */
    private void startPlaylistExpand()
    {
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230630.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio230630_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(Radio230630.this);
        playlistBuilder.name = "Radio230630/radio_playlist_790958_260045_230630";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.shuffleMode = getPlaylistModeOrDefault();
        playlistBuilder.repeatMode = Playlist.RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();

        Radio230630_PlaylistManager.setCachedPlaylist(playlistBuilder.build());

        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230630_track_files);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230630_track_titles);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230630_track_descriptions);
	    intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230630_track_types);

        String filename = "Radio230630" + "_" + "playlist.json";
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        updateRefreshMenuItem();
    }

    /**
     * Applies AudioService broadcasts to the controls. Every action is ignored unless the service
     * is on this activity's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // If the service is not playing this playlist, then don't respond
            if (!isPlayingCurrentPlaylist())
                return;

            if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action))
            {
                String newState = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);    // playerType

                // The STATE extra must hold a PlaybackState name; valueOf throws for any other
                // value, including null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(newState);
                switch (state)
                {
                    // Playing: sync the time and the ticks, show pause, and stop blinking with the
                    // time visible.
                    case Playing:
                    {
                        updatePlaybackUi();
                        updatePlayControls(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }

                    // Paused: show play and blink the time text.
                    case Paused:
                    {
                        updatePlayControls(false);
                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    }

                    // Preparing: show the new title and the pause button, stop blinking and reset
                    // progress to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayControls(true);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;
                    }

                    // Stopped: reset progress, show play and stop blinking, then blank the title
                    // unless it shows the no_track text.
                    case Stopped:
                    {
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                        updatePlayControls(false);

                        if (blinkTimer != null && currentTimeView != null)
                        {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    }

                    default:
                        break;
                }

                // Rows redraw after any state change, so each row's per-track state keeps up.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing SEEK_POSITION reads as 0.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while stopped is blanked unless the
                // title already shows no_track. Example: stopped with title "Song A", an incoming
                // "Song B" gives an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action))
            {
                return;
            }
            else if ("net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action))
            {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Applies playlist manager results. LOADED and EXPANDED both adopt the manager's cached
     * playlist with repeat OFF and the stored shuffle mode. NOT_LOADED falls back to an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790958.Radio230630.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
	            // Decided before playlist is replaced: true when the service has no playlist or
	            // the same one, and false when there is no service.
	            boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistModeOrDefault();

                Playlist playlist1 = Radio230630_PlaylistManager.getCachedPlaylist();
                if (playlist1 != null)
                {
                    playlist = playlist1;
	                playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();
                    // A loaded playlist is saved back at once; the expand path asks the manager
                    // for SAVE_AFTER_EXPANDING instead.
                    savePlaylist();

	                // A service that is on this playlist, or has none, is pointed at the new
	                // instance.
	                if (isPlayingCurrentPlaylist)
	                {
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 3;
	                }
                    updatePlaybackUi();

                    if (audioService != null && isPlayingCurrentPlaylist())
                    {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused)
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("net.mivorio.dev260045.app790958.Radio230630.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                startPlaylistExpand();
            }
            else if ("net.mivorio.dev260045.app790958.Radio230630.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app790958.Radio230630.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
	            boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode mode = getPlaylistModeOrDefault();

                Playlist playlist1 = Radio230630_PlaylistManager.getCachedPlaylist();
                if (playlist1 != null)
                {
                    playlist = playlist1;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = mode;

                    applyPlaylistToService(playlist);
                    refreshPlaylistAdapter();

	                if (isPlayingCurrentPlaylist)
	                {
		                audioService.setPlaylist(playlist);
		                audioService.playerType = 3;
	                }
                }

                // The spinner stops whether or not a playlist was delivered.
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app790958.Radio230630.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only an expand error stops the spinner; load and save errors change nothing.
                String statusString = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status)
                    {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            stopRefreshAnimation();
                            break;
                        }

                        default:
                            break;
                    }
                }
            }
        }
     }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR".equals(action))
            {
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

	/**
	 * Lower-cases the name and appends _event, so "Radio" becomes "radio_event".
	 */
	private static String getAnalyticsEventName()
	{
        String name = "Radio";
        String value = name.toLowerCase();
        return value + "_event";
    }

    /**
     * With color -1, the text color comes from the toolbar theme; when the theme attribute is
     * missing, currentColor keeps its previous value. When the theme exists, toolbarTextColor
     * becomes a tint derived from currentColor. currentColor then tints the play, pause and stop
     * icons and colors the title and time text.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (attr != 0)
            {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attr));
                currentColor = color;
            }
        }
        else
            currentColor = color;

        toolbarTextColor = currentColor;

        int attr = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        if (attr != 0)
        {
            toolbarTextColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, attr), currentColor);
        }

        {
            ImageView imageView = (ImageView)findViewById(R.id.play);
            if (imageView != null)
                imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        {
            ImageView imageView = (ImageView)findViewById(R.id.pause);
            if (imageView != null)
                imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }

        {
            TextView textView = (TextView)findViewById(R.id.track_title);
            if (textView != null)
                textView.setTextColor(currentColor);
        }

        {
            TextView textView = (TextView)findViewById(R.id.time_current);
            if (textView != null)
                textView.setTextColor(currentColor);
        }

        {
            ImageView imageView = (ImageView)findViewById(R.id.stop);
            if (imageView != null)
                imageView.setColorFilter(currentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows the spinner when the refresh item exists. Otherwise it records the request in
     * refreshSpinning for onCreateOptionsMenu.
     */
    private void updateRefreshMenuItem()
    {
        if (refreshItem != null)
        {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshSpinning = false;
        }
        else
            refreshSpinning = true;
    }

    /**
     * Removes the spinner if the item exists and always clears any recorded request.
     */
    private void stopRefreshAnimation()
    {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        refreshSpinning = false;
    }

    private void setTrackTitle(String text)
    {
        // statusText is updated even if the view cannot be found, so the text still survives in
        // the bundle.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

	private void setCurrentTimeText(String text)
	{
		// Looks up the time view lazily and drops the text if the layout lacks that view.
		if (currentTimeView == null)
	        currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid,
     * the track is not a live stream and, for the ringtone type only, that there is a phone.
     * SetRingtoneService then receives the track, the playlist folder and the type. Example: an
     * alarm on a device with no phone proceeds, while a ringtone there shows
     * unable_to_set_ringtone_on_wifi.
     */
    private void setRingtone(int pos, int ringtoneType)
    {
	    String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state))
        {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null)
        {
            AudioItem track = playlist.isValidIndex(pos) ? playlist.getItem(pos) : null;
            if (track != null)
            {
                boolean isLiveStream = track.type.isLiveStream();
                if (isLiveStream)
                {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (isPhoneAvailable() || ringtoneType != RingtoneManager.TYPE_RINGTONE)
                {
                    Intent intent = new Intent(Radio230630.this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
                else
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
        else
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
     * so callers pass only these three types.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId = 0;

        switch (ringtoneType)
        {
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
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * True only with a service and a playlist that isSamePlaylist matches with the service's own.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Carries the service's playing position over to a new playlist instance, then installs that
     * instance in the service. If the service list differs from this.playlist but isSamePlaylist
     * matches, the service's index is kept while it still points at the current item. Otherwise
     * the index is found by item, then by uri. A different playlist returns without installing
     * anything.
     */
    private void applyPlaylistToService(Playlist playlist)
    {
        if (audioService != null && playlist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(this.playlist))
                {
                    if (!servicePlaylist.isSamePlaylist(playlist))
                        return;

                    int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                    // Example: service index 2 whose item is the current item gives index 2. If it
                    // does not match and the item sits at 5 in the new list, 5 is used. A miss
                    // leaves -1, which isValidIndex rejects.
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
                    {
                        AudioItem selectedTrack = audioService.getCurrentItem();
                        if (selectedTrack != null)
                        {
                            serviceTrackIndex = playlist.indexOf(selectedTrack);
                            if (serviceTrackIndex == -1)
                                serviceTrackIndex = playlist.indexOf(selectedTrack.uri);
                        }
                        else
                            serviceTrackIndex = -1;
                    }

                    if (playlist.isValidIndex(serviceTrackIndex))
                        playlist.setCurrentIndex(serviceTrackIndex);
                }
                // Reached for equal and for matched playlists alike: the new instance takes the
                // service's playback state.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
	        audioService.playerType = 3;
        }
    }

	private SharedPreferences getPrefs()
    {
        // Named preference file for the shuffle and repeat modes, separate from the getPreferences
        // store that savePlaybackState uses.
        return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getPlaylistModeOrDefault()
    {
	    // A stored mode wins, then the playlist's mode, then the service's, then SEQUENTIAL. A
	    // stored name that is not a ShuffleMode constant makes valueOf throw.
	    Playlist.ShuffleMode mode = null;
        String storedMode = getPrefs().getString("PLAYLIST_MODE", null);
        if (storedMode != null)
            mode = Playlist.ShuffleMode.valueOf(storedMode);

        if (mode == null)
        {
            if (playlist != null)
                return playlist.shuffleMode;
            if (audioService != null)
                return audioService.getShuffleMode();
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    private void savePlaylist()
    {
        // The playlist travels through the manager's static cache, which must be set before the
        // SAVE intent is started.
        Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230630.PlaylistManager.action.SAVE", null, Radio230630.this, Radio230630_PlaylistManager.class);
        String filename = "Radio230630" + "_" + "playlist.json";
        intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", filename);
        Radio230630_PlaylistManager.setCachedPlaylist(playlist);
        startService(intent);
    }

    private void setPlaylistMode(Playlist.ShuffleMode mode, String message)
    {
        // Writes the mode to the activity's playlist and to the service's playlist, which may be
        // the same object. It stores the mode as PLAYLIST_MODE and shows the message, if any.
        if (playlist != null)
            playlist.shuffleMode = mode;

        Playlist playlist1 = audioService != null ? audioService.getPlaylist() : null;
        if (playlist1 != null)
            playlist1.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void setRepeatMode(Playlist.RepeatMode repeat, String message)
    {
	    // Repeat goes through the service's setter, onto the playlist field and into REPEAT_MODE.
	    // A null or empty message shows nothing.
	    if (audioService != null)
            audioService.setRepeatMode(repeat);

	    if (playlist != null)
            playlist.repeatMode = repeat;

        SharedPreferences prefs = getPrefs();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    private void showToast(String message)
    {
        // Empty messages are skipped. The single toast is created lazily with empty text and then
        // reused.
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Entry point for live-stream info results. It clears the pending fetch at once, then replaces
     * dialog 3 with dialog 2 on the handler, filled from info.
     */
    void showTrackInfo(final AudioItem track, final ShoutcastInfo info)
    {
        pendingTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);
                    setTrackInfo(track, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewMetadata(track.uri);
                }
             });
        }
    }

    /**
     * With real shoutcast info, the title gains the song title after two line separators, for
     * example "Station", a blank line, then "Song". The shoutcast text lists status, listeners,
     * peak, maximum and bitrate on separate lines. ShoutcastInfo.empty() or null leaves just the
     * track title. Artist, album and year are always blank, and the description comes from the
     * track.
     */
    private void setTrackInfo(AudioItem track, ShoutcastInfo info)
    {
        String shoutcastText;
        // info is compared by identity with ShoutcastInfo.empty().
        if (info != null && info != ShoutcastInfo.empty())
        {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                ? track.title + separator + separator + info.getSongTitle()
                : track.title;

            // A non-zero status reads as online and zero as offline.
            shoutcastText = getString(info.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline) + separator
                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + separator
                + getString(R.string.metadata_peak_listeners, info.peakListeners) + separator
                + getString(R.string.metadata_max_listeners, info.maxListeners) + separator
                + getString(R.string.metadata_bitrate, info.bitrate);
        }
        else
        {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }
}
