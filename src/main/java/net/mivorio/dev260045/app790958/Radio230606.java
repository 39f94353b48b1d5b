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
	 * Receives taps on the control buttons, plus row clicks and long-press menus raised by
	 * PlaylistAdapter; updateAdapter passes this activity as both of those listeners when it
	 * creates the adapter.
	 */
	public class Radio230606 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

		private static boolean enabledByDefault = true;

		/**
		 * Index passed to AppTitles.getTitle when share text falls back to the app's name; -1
		 * means unset, and onCreate replaces it with AppTitles.getDefaultIndex.
		 */
		int themeColorRes = -1;

		private LocalBroadcastManager localBroadcastManager;

		/**
		 * Display rotation read at the end of onCreate; stays -1 if no default display is
		 * returned.
		 */
		private int rotation = -1;

		// Used when handing permission requests.
		private int permissionRequestCode = -1;
		/**
		 * Together with permissionRequestCode, remembers which sound type and playlist row are
		 * waiting on a permission dialog or the system settings screen; -1 in both means nothing
		 * is pending, and the completion and refusal paths reset them.
		 */
		private int permissionTrackIndex = -1;

		// Services
		private AudioService audioService;
		private AudioCacheService audioCacheService;
		/**
		 * Set by cacheServiceConnection when the cache service connects and cleared when it
		 * disconnects.
		 */
		private boolean cacheServiceBound;
		/**
		 * Dropped to null when the cache service disconnects.
		 */
		private CacheHelper cacheServiceListener;

		// Async tasks
		private CacheSyncTask cacheSyncTask;
		// Receivers
		private AudioServiceReceiver audioServiceReceiver;
		/**
		 * Each receiver field is non-null only while registered: onStart creates and registers it,
		 * onStop unregisters and nulls it, so a second onStart does not register it twice.
		 */
		private SetRingtoneReceiver setRingtoneReceiver;
		private PlaylistManagerReceiver playlistManagerReceiver;

		/**
		 * These three flags start false; while false, onItemContextMenu adds no ringtone,
		 * notification or alarm entry, and the matching onContextItemSelected cases fall through
		 * to the final return true.
		 */
		private boolean alarmAllowed = false;
		private boolean notificationAllowed = false;
		private boolean ringtoneAllowed = false;

		/**
		 * shareAllowed gates the per-row share entry and its handler; shareMenuShown decides in
		 * onCreateOptionsMenu whether the toolbar share item is pinned with an icon or removed.
		 */
		private boolean shareAllowed = true;
		private boolean shareMenuShown = true;


		/**
		 * @return Title associated with the activity.
		 */
		@Override
		protected String getActivityTitleForAnalytics() {
			return getString(R.string.Radio230606_activity_title);
		}


		/**
		 * @return Category associated with the activity.
		 */
		@Override
		protected String getActivityTypeForAnalytics() {
			return "Radio";
		}


		/**
		 * @return list of names of classes that host panels.
		 */
		@Override
		public String[] getParentClassNamesArray() {
			return getResources().getStringArray(R.array.activity_000_classes);
		}


		/**
		 * Indicates whether the activity is the top level activity or a detail activity.
		 *
		 * @return true if this is a detail activity; otherwise false.
		 */
		@Override
		protected boolean isDetailActivity() {
			return false;
		}


		/**
		 * Static, so one checker is shared by every instance of this activity; isParentReachable
		 * asks it about the "material" target on each call.
		 */
		private static ParentChecker parentChecker = new ParentChecker();

		/**
		 * Determines if the parent is reachable.
		 *
		 * @return true if the parent is reachable, otherwise false.
		 */
		@Override
		protected boolean isParentReachable() {
			return parentChecker.isReachable(this, "material");
		}


		/**
		 * Indicates whether Mivorio's theme colors will apply to the toolbar.
		 *
		 * @return true if the toolbar will use Mivorio's theme colors; false if the theme on the
		 * Android device is used instead.
		 */
		@Override
		protected boolean getHandleCustomWindowColor() {
			return false;
		}


		/**
		 * Indicates whether the toolbar is created and configured by the MivorioActivity startup code.
		 *
		 * @return true if the toolbar should be created and configured by the MivorioActivity startup
		 * code, otherwise false.
		 */
		@Override
		protected boolean isToolbarEnabled() {
			return true;
		}


		@Override
		public void onCreate(Bundle savedInstanceState) {
			// Must run first: per setContentView's own comment, the superclass inflates the layout
			// at the end of its onCreate, so every findViewById below depends on it.
			super.onCreate(savedInstanceState);
			localBroadcastManager = LocalBroadcastManager.getInstance(this);
			setToolbarTitle(R.string.Radio230606_activity_title);
			// Swaps the music_controls stub for the radio control bar; an inflated ViewStub
			// replaces itself in its parent, so the stub is only found on the first inflation.
			ViewStub stub = findViewById(R.id.music_controls);
			if (stub != null) {
				stub.setLayoutResource(R.layout.radio_controls);
				// 0xffffffff is the int -1, View.NO_ID, so the inflated bar keeps whatever id its
				// own layout gives it.
				stub.setInflatedId(0xffffffff);
				if (stub.inflate() == null) {
					stub.setVisibility(View.GONE);
				}
			}
			// Each button is looked up only if still null, the same lazy lookup updatePlayButtons
			// repeats; the buttons found are wired to onClick.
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
			// setHasFixedSize tells RecyclerView that adapter changes do not alter the list's own
			// size, so item updates do not request a relayout of the parent.
			recycler = findViewById(R.id.recycler);
			recycler.setHasFixedSize(true);
			layoutManager = new LinearLayoutManager(this);
			recycler.setLayoutManager(layoutManager);
			if (themeColorRes == -1) {
				themeColorRes = AppTitles.getDefaultIndex(this);
			}
			boolean gettingTrackInfo = false;
			// Restores what onSaveInstanceState wrote, under the same keys; a saved
			// pendingTrackItem means a track-info fetch was under way when the old instance went
			// away.
			if (savedInstanceState != null) {
				showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
				lastHtml = savedInstanceState.getString("LastBad7Html");
				pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
				if (pendingTrackItem != null) {
					gettingTrackInfo = true;
				}
				trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
				trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
				trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
				trackInfoYear = savedInstanceState.getString("TrackInfoYear");
				trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
				trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
				trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
				statusText = savedInstanceState.getString("StatusText");
				// Only a saved non-null status text is pushed back to the title view;
				// setTrackTitle also stores it again in statusText.
				if (statusText != null) {
					setTrackTitle(statusText);
				}
				startProgressWhenActionBarReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
				needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
				playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
			}
			Intent startingIntent = getIntent();
			// AutoPlayTrack is read only on a fresh launch; a recreated activity has a saved
			// bundle, so the track requested by the launching intent is not played again after a
			// rotation.
			if (startingIntent != null && savedInstanceState == null) {
				autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
				startingIntent.getBooleanExtra("fromNotification", false);
			}
			autoPlayPending = false;
			// When the manager is idle, an expandable playlist is requested from it
			// asynchronously, and a fixed one is built here from resource arrays and shown at
			// once.
			if (!Radio230606_PlaylistManager.isLoadingOrExpanding(this)) {
				// Not currently loading or expanding a playlist.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio230606_track_types, R.array.Radio230606_track_files);
				if (playlistExpandable) {
					needRefreshAction = true;
					// NETWORK_FILE_CACHE_MILLISECS is 24 hours; when the track-info dialog was
					// open or its data was being fetched, 0 is passed as the maximum age instead.
					long maxPlaylistAge = ((showingTrackInfo) || (gettingTrackInfo)) ? 0 : NETWORK_FILE_CACHE_MILLISECS;
					loadPlaylist(maxPlaylistAge);
				}
				else {
					Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
					builder.name = "Radio230606/radio_playlist_790958_260045_230606";
					// Builds the fixed playlist from the track file, title, description and type
					// arrays, using the saved shuffle mode and repeat off; updateAdapter then
					// shows it right away.
					Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this, R.array.Radio230606_track_files,
							R.array.Radio230606_track_titles, R.array.Radio230606_track_descriptions,
							R.array.Radio230606_track_types);
					tracksBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
					tracksBuilder.shuffleMode = getPlaylistMode();
					tracksBuilder.repeatMode = Playlist.RepeatMode.OFF;
					// refreshPlaylist gives its playlist the same name, source and id, so the
					// built and the expanded playlists share these settings.
					tracksBuilder.id = getClass().getName();
					this.playlist = tracksBuilder.build();
					updateAdapter();
				}
			}
			else {
				// Currently loading a playlist.
				if (savedInstanceState == null) {
					// Determine if the playlist is expandable if we don't have a saved instance bundle.
					playlistExpandable = Playlist.isExpandable(this, R.array.Radio230606_track_types, R.array.Radio230606_track_files);
					// With no saved bundle, expandability is recomputed so the refresh menu item
					// appears; after a recreation the restored flags are kept instead.
					needRefreshAction = playlistExpandable;
				}
				// A load or expand already in flight is not restarted; for an expand, the refresh
				// spinner is shown, or deferred until the menu exists.
				if (Radio230606_PlaylistManager.isExpanding(this)) {
					updateRefreshProgress();
				}
			}
			// Hardware volume keys adjust the music stream while this activity is in front.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			LinearLayout layout = findViewById(R.id.contentAdLayout);
			AdHelper.loadContentAd(this, layout);
			Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
			if (display != null) {
				rotation = display.getRotation();
			}
			// 0xffffffff is the sentinel that applyToolbarColors reads as "take the text color
			// from the toolbar theme".
			applyToolbarColors(0xffffffff);
		}


		/**
		 * A swatch equal to 0xffffffff leaves toolbarColor and the control bar background
		 * unchanged; the text color is applied in both cases.
		 */
		@Override
		protected void onToolbarSwatchReady(int swatchColor, int actionBarTextColor) {
			if (swatchColor != 0xffffffff) {
				toolbarColor = swatchColor;
				LinearLayout view = findViewById(R.id.music_controls);
				if (view != null) {
					view.setBackgroundColor(toolbarColor);
				}
			}
			applyToolbarColors(actionBarTextColor);
		}

		/**
		 * Picks baseColor: an explicit color is used as is, while the 0xffffffff sentinel takes
		 * the text color of the theme named by the toolbar_theme attribute. With no such theme,
		 * baseColor keeps its previous value, 0xdfffffff at first. themedColor is baseColor tinted
		 * for that theme. The play, pause and stop icons are tinted with SRC_IN, which keeps each
		 * icon's shape and replaces its color, and the title and elapsed-time texts also get
		 * baseColor.
		 */
		private void applyToolbarColors(int colorIn) {
			int theme;
			if (colorIn == 0xffffffff) {
				theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
				if (theme != 0) {
					colorIn = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
					baseColor = colorIn;
				}
			}
			else {
				baseColor = colorIn;
			}
			themedColor = baseColor;
			theme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (theme != 0) {
				themedColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, theme), baseColor);
			}
			ImageView imageView = findViewById(R.id.play);
			if (imageView != null) {
				imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
			}
			imageView = findViewById(R.id.pause);
			if (imageView != null) {
				imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
			}
			TextView textView = findViewById(R.id.track_title);
			if (textView != null) {
				textView.setTextColor(baseColor);
			}
			textView = findViewById(R.id.time_current);
			if (textView != null) {
				textView.setTextColor(baseColor);
			}
			imageView = findViewById(R.id.stop);
			if (imageView != null) {
				imageView.setColorFilter(baseColor, PorterDuff.Mode.SRC_IN);
			}
		}

	/**
	 * Handles the storage permission asked for by requestSystemSoundPermission, whose request
	 * codes are the three REQUEST_SET values. On a grant, the saved row goes to
	 * setRingtoneFromItem with the matching ringtone type. Other codes go to the superclass. The
	 * pending code and row are cleared afterwards for every code, those other codes included.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
			case REQUEST_SET_RINGTONE: {
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
			}
			break;
			case REQUEST_SET_NOTIFICATION: {
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
			}
			break;
			case REQUEST_SET_ALARM: {
				// If request is canceled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// permission was granted
					setRingtoneFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
				}
			}
			break;
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
		// Reset the request stuff.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	/**
	 * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
	 * onActivityResult matches on it.
	 */
	static private final int REQUEST_WRITE_SETTINGS = 50;

	/**
	 * The result code is not read; canWriteSettings decides whether the grant now exists. If it
	 * does and a request is pending, the flow continues to the storage permission step with the
	 * saved code and row.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS) {
			if (canWriteSettings()) {
				// permission was granted
				if (permissionRequestCode != -1 && permissionTrackIndex != -1) {
					requestSystemSoundPermission(permissionRequestCode, permissionTrackIndex);
				}
			}
			else {
				// Reset the request stuff.
				permissionRequestCode = -1;
				permissionTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}


	/**
	 * Called by the MivorioActivity super class as the last step in its onCreate() method.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

		@Override
		protected void onUserLeaveHint() {
		}


		@Override
		protected void onResume() {
			super.onResume();
		}


		/**
		 * Clean up the panel if it is going away.
		 */
		@Override
		protected void onDestroy() {
			// Cancelling the info task with AsyncTask.cancel means its onPostExecute is skipped;
			// the blinker is stopped and the service reference dropped before the superclass runs.
			if (trackInfoTask != null) {
				trackInfoTask.cancel(true);
				trackInfoTask = null;
			}
			pendingTrackItem = null;
			if (blinkController != null) {
				blinkController.stop();
			}
			audioService = null;
			super.onDestroy();
		}


		/**
		 * Called by Android when the state of the activity needs to be saved.
		 *
		 * @param savedInstanceState bundle to place the saved state in.
		 */
		@Override
		public void onSaveInstanceState(Bundle savedInstanceState) {
			// Keys mirror the ones onCreate reads; changing the key on one side only loses that
			// value on recreation.
			super.onSaveInstanceState(savedInstanceState);
			// Written only when a fetch is pending, because onCreate treats the key's presence as
			// that signal.
			if (pendingTrackItem != null) {
				savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
			}
			savedInstanceState.putString("LastBad7Html", lastHtml);
			savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
			// The scroll offset is read from the live dialog only while it is showing; otherwise
			// the key is left out and onCreate falls back to 0.
			if ((showingTrackInfo) && (trackInfoView != null)) {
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

			savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionBarReady);
			savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
			savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
			savedInstanceState.putString("StatusText", statusText);

		}


		/**
		 * Called if the activity is going to be stopped.
		 */
		@Override
		protected void onStop() {
			super.onStop();
			// An expandable playlist is saved on each stop, unless the manager reports that it is
			// already saving or expanding.
			if ((playlistExpandable) && (!Radio230606_PlaylistManager.isSavingOrExpanding(this))) {
				savePlaylist();
			}
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
				cacheSyncTask = null;
			}
			// Unbinds whether the connection finished or is still pending; clearing both flags
			// lets onStart bind again.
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
			// progressUpdater may be queued on either view, so it is removed from both; this ends
			// the once-a-second loop while the activity is stopped.
			if (elapsedTimeView != null) {
				elapsedTimeView.removeCallbacks(progressUpdater);
			}
			if (seekBar != null) {
				seekBar.removeCallbacks(progressUpdater);
			}
			// Nulling these makes the Stopped branch and setTrackTitle look the views up again;
			// with trackTitleView null, updateNowPlayingUi also re-reads the title from the
			// service.
			trackTitleView = null;
			seekBar = null;
			// Also clears startProgressWhenActionBarReady, so a deferred spinner request does not
			// show at the next menu creation.
			hideRefreshProgress();
		}


		/**
		 * Called if the activity is being started or restarted.
		 */
		@Override
		protected void onStart() {
			super.onStart();
			playerType = PodcastPreferences.getPlayerType(this);
			// serviceBinding blocks a second bindService between this call and onServiceConnected.
			// The intent carries the START action and player type 3, the same value this class
			// writes to audioService.playerType everywhere.
			if ((!serviceBound) && (!serviceBinding)) {
				serviceBinding = true;
				Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, this, AudioService.class);
				intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			if (audioServiceReceiver == null) {
				// All three receivers are registered with LocalBroadcastManager, so only
				// broadcasts sent inside this app's process reach them.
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
				IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.broadcast.PLAYLIST_LOADED");
				filter.addAction("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				filter.addAction("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.broadcast.PLAYLIST_SAVED");
				filter.addAction("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				filter.addAction("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.broadcast.ERROR");
				filter.addCategory("android.intent.category.DEFAULT");
				playlistManagerReceiver = new PlaylistManagerReceiver();
				if (playlistManagerReceiver != null) {
					localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
				}
			}
			// On a first start audioService is still null here, so this does nothing until the
			// connection callback calls it again.
			updateNowPlayingUi();
		}


		/**
		 * Restores the state of the activity from a saved instance.
		 *
		 * @param savedInstanceState bundle of saved activity state.
		 */
		@Override
		protected void onRestoreInstanceState(Bundle savedInstanceState) {
			super.onRestoreInstanceState(savedInstanceState);
		}


		/**
		 * Called if the activity is going to be paused or stopped.
		 */
		@Override
		protected void onPause() {
			super.onPause();
			// Saves the list scroll position, the playback state and the current track;
			// updateAdapter reads the scroll position back.
			savePlaylistState();
			returningFromRetain = false;
		}


		/**
		 * Called when the activity is being restarted after previously having been stopped.
		 */
		@Override
		protected void onRestart() {
			super.onRestart();
			// Only expandable playlists are re-read: EXPANDED status triggers a new expand, SAVED
			// reloads with the 24-hour limit, and any other status leaves the shown playlist as it
			// is.
			if (playlistExpandable) {
				AdHelper.reset();
				PlaylistStatus status = Radio230606_PlaylistManager.readStatus(this);
				if (status == PlaylistStatus.EXPANDED) {
					refreshPlaylist();
				}
				else if (status == PlaylistStatus.SAVED) {
					// Load any new changes.
					loadPlaylist(NETWORK_FILE_CACHE_MILLISECS);
				}
			}
		}

		@Override
		public void onDelayedAdLoad() {
			super.onDelayedAdLoad();
			AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		}

	// Called when the user touches the button
	@Override
	public void onClick(View view) {

		// A null view is ignored, as is any id without a case below.
		if (view == null) {
			return;
		}
		switch (view.getId()) {

			case R.id.next: {
				// When the service is playing this playlist, the service advances; otherwise only
				// the local playlist moves, and the list is redrawn so the rows reflect the new
				// current index.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.next(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
			case R.id.pause: {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			}
			break;
			case R.id.play: {
				// Play first hands the activity's playlist to the service, then asks it to play
				// the current index, or 0 when there is no playlist.
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.playerType = 3;
					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
					startService(playIntent);
					analyticsEventName();
					getActivityTitleForAnalytics();
				}
			}
			break;
			case R.id.prev: {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			break;
			case R.id.indicator_repeat: {
				// A missing playlist or repeat mode counts as OFF. Each tap moves one step through
				// OFF, ONE_TRACK and ALL_TRACKS, then back to OFF, with a toast naming the new
				// mode.
				Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
				switch (mode) {
					case OFF:
						// OFF goes to ONE_TRACK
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
			break;

			case R.id.indicator_shuffle: {
				// The current mode comes from getPlaylistMode, so a saved preference decides;
				// SEQUENTIAL flips to SHUFFLE and any other mode to SEQUENTIAL.
				if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			break;

			case R.id.stop: {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			}
			break;
		}
	}


		/**
		 * Creates the options menu.
		 *
		 * @param menu Menu to add options to.
		 * @return true if the menu was created; otherwise, false.
		 */
		@Override
		public boolean onCreateOptionsMenu(Menu menu) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.radio_list_options_menu, menu);
			// Share is either pinned to the toolbar with its icon or removed from the menu
			// entirely, as shareMenuShown decides.
			if (shareMenuShown) {
				// Set up the share menu item.
				MenuItem shareMenuItem = menu.findItem(R.id.share);
				if (shareMenuItem != null) {
					shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					if (shareMenuItem != null) {
						shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
						shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
					}
				}
			}
			else {
				// Instead of setting the menu item to be not visible, it is completely removed from the
				// menu.
				menu.removeItem(R.id.share);
			}
			// The refresh item exists only for expandable playlists. If a refresh began before the
			// menu was built, startProgressWhenActionBarReady makes the spinner appear now that
			// the item is known. Removing the item also nulls refreshMenuItem, so later spinner
			// calls are deferred.
			if (needRefreshAction) {
				refreshMenuItem = menu.findItem(R.id.refresh);
				if (startProgressWhenActionBarReady) {
					updateRefreshProgress();
				}
			}
			else {
				refreshMenuItem = null;
				menu.removeItem(R.id.refresh);
			}
			return super.onCreateOptionsMenu(inflater, menu, false);
		}


		/**
		 * Called when the options menu is going to be shown.
		 *
		 * @param menu Menu that will context menu options will be displayed in.
		 * @return If false is returned, the menu will not be displayed.
		 */
		@Override
		public boolean onPrepareOptionsMenu(Menu menu) {
			boolean result = super.onPrepareOptionsMenu(menu);
			return result;
		}


		/**
		 * Called when a menu option item is selected.
		 *
		 * @param item Item that was selected in the options menu.
		 * @return true if the selected options item is handled; otherwise, false.
		 */
		@Override
		public boolean onOptionsItemSelected(MenuItem item) {
			// handled stays false for ids not matched below and for cases that leave it false;
			// those items go to the superclass, whose answer is returned.
			boolean handled = false;
			switch (item.getItemId()) {
				case R.id.stop: {
					if (audioService != null) {
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					handled = true;
				}
				break;
				case R.id.refresh: {
					// The scroll position is saved before the expand so that updateAdapter can
					// restore it when the expanded playlist arrives.
					savePlaylistState();
					refreshPlaylist();
					analyticsEventName();
					getActivityTitleForAnalytics();
					handled = true;
				}
				break;
				case R.id.share: {
					// Share text precedence: first the service's now-playing text, unless it is
					// empty or the no_track placeholder, followed by a space and the URI when the
					// current item is remote; then the activity's current item through
					// buildListeningText; then the app title. For example, a remote current item
					// with empty now-playing text shares only its URI.
					String text = "";
					if ((audioService != null) && audioService.hasTrack()) {
						String title = audioService.getNowPlayingText();
						if ((title != null) && (title.length() > 0) && (!title.equals(getString(R.string.no_track)))) {
							text = getString(R.string.listening_to, title);
						}
						AudioItem item2 = audioService.getCurrentItem();
						if ((item2 != null) && (item2.isRemote())) {
							if (text.length() > 0) {
								text += " ";
							}
							text += item2.uri;
						}
					}
					else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
						// Reached when the service is missing or has no track, and only if the
						// playlist has a current index.
						text = buildListeningText(playlist.getCurrentItem());
					}
					if (text.length() == 0) {
						// Let them know what app they are using.
						String appTitle = AppTitles.getTitle(this, themeColorRes);
						text = getString(R.string.listening_to, appTitle);
					}
					Intent intent = new Intent(Intent.ACTION_SEND);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_TEXT, text);
					startActivity(intent);
					handled = true;
				}
				break;
				// The three repeat cases count as handled only when a playlist exists; without
				// one, the superclass gets the item.
				case R.id.repeat_mode_off: {
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.OFF, null);
						handled = true;
					}
				}
				break;
				case R.id.repeat_mode_single: {
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
						handled = true;
					}
				}
				break;
				case R.id.repeat_mode_all: {
					if (playlist != null) {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
						handled = true;
					}
				}
				break;
				// The shuffle cases change the mode but leave handled false, so the item is also
				// passed to the superclass and its result is returned.
				case R.id.shuffle_mode_off: {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				}
				break;
				case R.id.shuffle_mode_on: {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				}
				break;
				// Only shows the no_current_track toast.
				case R.id.goto_current_track: {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
					handled = true;
				}
				break;
			}
			if (!handled) {
				if (super.onOptionsItemSelected(item)) {
					return true;
				}
				else {
					return false;
				}
			}
			return true;
		}


		/**
		 * Marks that the activity is being recreated by the system.
		 *
		 * @return The Object to pass onto the recreated activity.
		 */
		@Override
		public Object onRetainCustomNonConfigurationInstance() {
			// Marks this instance as kept across a configuration change; onPause clears the flag
			// again.
			returningFromRetain = true;
			return super.onRetainCustomNonConfigurationInstance();
		}

		@Override
		protected Dialog onCreateDialog(int id) {
			Dialog dialog;
			switch (id) {
				// The track-info view is inflated once per created dialog and kept in
				// trackInfoView; onPrepareDialog fills its fields before each show. Both the OK
				// button and a cancel clear showingTrackInfo, so saved state no longer asks for
				// the dialog.
				case DIALOG_TRACK_INFO: {
					LayoutInflater inflater = LayoutInflater.from(this);
					trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

					dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}
					}).setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
					break;
				}
				// Indeterminate wait dialog. Cancelling it stops a running fetch and removes the
				// dialog, so the next request creates a fresh one.
				case DIALOG_WAIT_FOR_TRACK_INFO: {
					ProgressDialog progressDialog = new ProgressDialog(this);
					progressDialog.setMessage(getString(R.string.getting_track_info));
					progressDialog.setIndeterminate(true);
					progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								pendingTrackItem = null;
								removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
							}
						}
					});
					dialog = progressDialog;
					break;
				}
				default: {
					dialog = super.onCreateDialog(id);
					break;
				}
			}
			return dialog;
		}

		@Override
		protected void onPrepareDialog(int id, Dialog dialog) {
			super.onPrepareDialog(id, dialog);
			if (id == DIALOG_TRACK_INFO) {
				// Update any dialog views prior to the dialog being shown.
				if ((showingTrackInfo) && (trackInfoView != null)) {
					// Each section below shows its heading, divider and text only when its value
					// is non-empty, and hides all three otherwise; artist, album, year, stream
					// status and description repeat the same pattern.
					TextView titleTextView = trackInfoView.findViewById(R.id.title_text);
					String title;
					// A null or empty title shows the track_has_no_title text instead.
					if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
						title = trackInfoTitle;
					}
					else {
						title = getString(R.string.track_has_no_title);
					}
					if (titleTextView != null) {
						titleTextView.setText(title);
					}

					View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
					View artistLineView = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView = trackInfoView.findViewById(R.id.artist_text);
					if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
						if (artistHeadingView != null) {
							artistHeadingView.setVisibility(View.VISIBLE);
						}
						if (artistLineView != null) {
							artistLineView.setVisibility(View.VISIBLE);
						}
						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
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

					View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
					View albumLineView = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView = trackInfoView.findViewById(R.id.album_text);
					if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
						if (albumHeadingView != null) {
							albumHeadingView.setVisibility(View.VISIBLE);
						}
						if (albumLineView != null) {
							albumLineView.setVisibility(View.VISIBLE);
						}
						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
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

					View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
					View yearLineView = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView = trackInfoView.findViewById(R.id.year_text);
					if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
						if (yearHeadingView != null) {
							yearHeadingView.setVisibility(View.VISIBLE);
						}
						if (yearLineView != null) {
							yearLineView.setVisibility(View.VISIBLE);
						}
						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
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

					View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_text);
					if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
						if (shoutcastHeadingView != null) {
							shoutcastHeadingView.setVisibility(View.VISIBLE);
						}
						if (shoutcastLineView != null) {
							shoutcastLineView.setVisibility(View.VISIBLE);
						}
						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					}
					else {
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

					View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView = trackInfoView.findViewById(R.id.description_text);
					if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
						if (descriptionHeadingView != null) {
							descriptionHeadingView.setVisibility(View.VISIBLE);
						}
						if (descriptionLineView != null) {
							descriptionLineView.setVisibility(View.VISIBLE);
						}
						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);
							// The scroll is posted so it runs after the views have been laid out
							// with the new description text.
							final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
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
				}
			}
			else if (id == DIALOG_WAIT_FOR_TRACK_INFO) {
				// Starts the fetch for pendingTrackItem each time the wait dialog is prepared; the
				// result returns through a listener object that holds this activity and the item.
				final AudioItem item = pendingTrackItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						// A live stream is fetched only when its URI differs from lastHtml;
						// otherwise the info dialog opens at once with empty stream metadata.
						if (isNewHtml(item.uri)) {
							pendingTrackItem = item;
							StreamInfoTask2.ResultListener infoCallback = new Radio230606_TrackInfoResultListener(this, item);
							StreamInfoTask2 trackTask = new StreamInfoTask2(infoCallback);
							trackInfoTask = trackTask;
							trackTask.execute(new String[]{item.uri});
						}
						else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					}
					else {
						pendingTrackItem = item;
						LoadCallback infoCallback = new Radio230606_TrackInfoLoadCallback(this, item);
						// Asset tracks are read from the app's assets, prefixed with the playlist
						// folder when one is set: folder "radio" and uri "a.mp3" give
						// "radio/a.mp3".
						if (item.isAsset()) {
							AssetInfoTask assetTask = new AssetInfoTask(infoCallback);
							trackInfoTask = assetTask;
							try {
								String path = item.uri;
								String basePath = playlist != null ? playlist.folder : null;
								if ((basePath != null) && (!"".equals(basePath))) {
									path = basePath + "/" + path;
								}
								assetTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(path)});
							}
							catch (IOException e) {
								// A missing asset clears the pending state; a posted runnable then
								// removes the wait dialog and shows the no-track-info toast, which
								// the finishing check skips if the activity is closing.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								final Radio230606 thisActivity = this;
								if (handler != null) {
									//noinspection Convert2Lambda
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
											if ((thisActivity != null) && (!isFinishing() && (getApplicationContext() != null))) {
												Toast toast = Toast.makeText(getApplicationContext(), R.string.error_has_no_track_info, Toast.LENGTH_LONG);
												if (toast != null) {
													toast.show();
												}
											}
										}
									});
								}
							}
						}
						else {
							// Other non-live tracks are probed by URI with StreamInfoTask, using
							// the same load callback.
							StreamInfoTask trackTask = new StreamInfoTask(infoCallback);
							trackInfoTask = trackTask;
							trackTask.execute(new String[]{item.uri});
						}
					}
				}
				else if (handler != null) {
					// With no item to fetch, a posted runnable dismisses the wait dialog and shows
					// the no-track-info toast.
					final Radio230606 thisActivity = this;
					//noinspection Convert2Lambda
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
							if ((thisActivity != null) && (!isFinishing() && (getApplicationContext() != null))) {
								Toast toast = Toast.makeText(getApplicationContext(), R.string.error_has_no_track_info, Toast.LENGTH_LONG);
								if (toast != null) {
									toast.show();
								}
							}
						}
					});
				}
			}
		}


	// Called when an item is clicked in a recyclerview
	@Override
	public void onItemClick(int viewIndex) {
		// Negative indexes are ignored; any other index goes to playTrack, which also checks that
		// the adapter has that row.
		if (viewIndex < 0) {
			return;
		}
		playTrack(viewIndex);
		analyticsEventName();
		getActivityTitleForAnalytics();
	}

	// Called when an list item is long clicked.
	@Override
	public void onItemContextMenu(ContextMenu menu, int viewIndex) {
		AudioItem item;

		// Each entry's item id is the row index and its group id is the action, which is how
		// onContextItemSelected decodes them. An invalid row gets no entries at all.
		if (playlist != null && playlist.isValidIndex(viewIndex)) {
			item = playlist.getItem(viewIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(CONTEXT_MENU_GROUP_TRACK_INFO, viewIndex, 0, R.string.audio_context_menu_track_info);
			}
			else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry also needs telephony, because setRingtoneFromItem refuses
			// TYPE_RINGTONE on a device without it.
			if ((ringtoneAllowed) && (hasTelephony())) {
				menu.add(CONTEXT_MENU_GROUP_RINGTONE, viewIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(CONTEXT_MENU_GROUP_NOTIFICATION, viewIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(CONTEXT_MENU_GROUP_ALARM, viewIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(CONTEXT_MENU_GROUP_SHARE, viewIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The row index comes back as the item id; an id of -1 is left to the superclass.
		int viewIndex = item.getItemId();
		AudioItem audioItem;
		Intent intent;

		if (viewIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case CONTEXT_MENU_GROUP_TRACK_INFO: {
				if (playlist != null) {
					audioItem = playlist.getItem(viewIndex);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						// The wait dialog's onPrepareDialog picks up pendingTrackItem and starts
						// the fetch.
						pendingTrackItem = audioItem;
						showDialog(DIALOG_WAIT_FOR_TRACK_INFO);
					}
				}
			}
			break;
			case CONTEXT_MENU_GROUP_RINGTONE: {
				if (ringtoneAllowed) {
					// Two grants are needed. Without the write-settings grant, the user is first
					// sent to the settings screen, and onActivityResult resumes at the storage
					// permission step; with it, requestSystemSoundPermission goes straight to that
					// step.
					if (canWriteSettings()) {
						requestSystemSoundPermission(REQUEST_SET_RINGTONE, viewIndex);
					}
					else {
						requestWriteSettingsPermission(REQUEST_SET_RINGTONE, viewIndex);
					}
					return true;
				}
			}
			break;
			case CONTEXT_MENU_GROUP_NOTIFICATION: {
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestSystemSoundPermission(REQUEST_SET_NOTIFICATION, viewIndex);
					}
					else {
						requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, viewIndex);
					}
					return true;
				}
			}
			break;
			case CONTEXT_MENU_GROUP_ALARM: {
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestSystemSoundPermission(REQUEST_SET_ALARM, viewIndex);
					}
					else {
						requestWriteSettingsPermission(REQUEST_SET_ALARM, viewIndex);
					}
					return true;
				}
			}
			break;
			// Both play groups simply play the chosen row.
			case CONTEXT_MENU_GROUP_PLAY_LOCAL:
			case CONTEXT_MENU_GROUP_PLAY_NETWORK: {
				playTrack(viewIndex);
				analyticsEventName();
				getActivityTitleForAnalytics();
			}
			break;
			case CONTEXT_MENU_GROUP_SHARE: {
				if (shareAllowed) {
					// A missing playlist or item only shows a toast; the final return true still
					// consumes the selection.
					intent = null;
					if (playlist != null) {
						audioItem = playlist.getItem(viewIndex);
						if (audioItem != null) {
							String text = buildListeningText(audioItem);
							if (text.length() == 0) {
								// Let them know what app they are using.
								String appTitle = AppTitles.getTitle(this, themeColorRes);
								text = getString(R.string.listening_to, appTitle);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
						return true;
					}
				}
			}
			break;
			case CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY: {
				// Downloads the track and starts playing it once it is cached.
				if (playlist != null) {
					audioItem = playlist.getItem(viewIndex);
					if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
						// The play request is wrapped in a PendingIntent so the cache service can
						// start playback once the download finishes. It carries the row, player
						// type 3, the playlist id and title, and a nested PendingIntent that
						// reloads the saved playlist JSON. Each PendingIntent gets its own code
						// from RequestCodes.next(); with flag 0, an existing PendingIntent with
						// the same code and an equal intent would be returned with its earlier
						// extras.
						int requestCode = RequestCodes.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", viewIndex);
						playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
						if (currentPlaylist != null) {
							playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX",
								Radio230606_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);
						}
						Intent loadIntent = Radio230606_PlaylistManager.createLoadIntent(this, "Radio230606_playlist.json");
						playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							// A bound cache service is called directly; otherwise the cache
							// service is started with the URI, autoplay and PendingIntent passed
							// as extras.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
							}
							else {
								Intent downloadIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
								downloadIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							analyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						// Reached when PendingIntent.getService returned null.
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						return true;
					}
				}
			}
			break;
			case CONTEXT_MENU_GROUP_DOWNLOAD: {
				if (playlist != null) {
					audioItem = playlist.getItem(viewIndex);
					// Only downloadable, non-live items are queued; others fall through to the
					// final return true.
					if ((audioItem != null) && audioItem.isDownloadable() && (!audioItem.type.isLiveStream())) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
							return true;
						}
						intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
						intent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
						startService(intent);
						return true;
					}
				}
			}
			break;
			case CONTEXT_MENU_GROUP_REMOVE: {
				// Cancelling needs the bound cache service; without it nothing happens.
				if (!((playlist == null) || (audioCacheService == null))) {
					AudioItem item1 = playlist.getItem(viewIndex);
					if (item1 != null) {
						audioCacheService.cancelDownload(item1.uri);
						return true;
					}
				}
			}
			break;
			case CONTEXT_MENU_GROUP_PAUSE: {
				// Pause and stop act only on the row that is current in the service's copy of this
				// playlist, and turn off auto-resume first.
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(viewIndex))) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
					return true;
				}
			}
			break;
			case CONTEXT_MENU_GROUP_STOP: {
				if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && (playlist.isCurrentIndex(viewIndex))) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
					return true;
				}
			}
			break;
			case CONTEXT_MENU_GROUP_RESTART: {
				// For the current row, the service position is reset. For any row, the cache
				// service's stored value for its URI is set to 0 when the cache service is bound,
				// and the list is then redrawn.
				if (audioService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(viewIndex)) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.resetPosition();
						if (audioCacheService != null) {
							audioCacheService.setValue(playlist.getUri(viewIndex), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null) {
						audioCacheService.setValue(playlist.getUri(viewIndex), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;
			case CONTEXT_MENU_GROUP_REMOVE_DOWNLOAD: {
				if (playlist != null) {
					audioItem = playlist.getItem(viewIndex);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteItem(audioItem.uri);
							return true;
						}
						intent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
						startService(intent);
						return true;
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}

		// Cases that break without returning still report the selection as consumed.
		return true;
	}

		@Override
		public void onBackPressed() {
			super.onBackPressed();
		}


		private ServiceConnection serviceConnection = new ServiceConnection() {
			// When the service already has this playlist with items, the activity adopts the
			// service's instance so the list shows its current index and state. When the service
			// has no playlist or an empty one, the activity's playlist is handed over. A different
			// non-empty playlist is left alone. An explicit autoPlayTrack wins over
			// autoPlayPending, and each is used only once. As in updateAdapter, autoPlayTrack plays
			// only when the service is stopped, or paused on another playlist.
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// The service object is taken from the binder's serviceRef, and serviceBound marks
				// the connection as complete.
				audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
				serviceBound = true;
				updateNowPlayingUi();
				// A service that is already paused on this playlist restarts the elapsed-time
				// blink.
				if (audioService != null && isPlayingThisPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
					if (blinkController != null) {
						blinkController.start();
					}
				}
				if (playlist != null && audioService != null) {
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null && servicePlaylist.size() != 0) {
						if (playlist.isSamePlaylist(servicePlaylist)) {
							playlist = servicePlaylist;
							audioService.playerType = 3;
							audioService.setAutoResume(false);
							PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
							if (adapter != null) {
								adapter.setPlaylist(servicePlaylist);
							}
						}
					}
					else {
						audioService.setPlaylist(playlist);
						audioService.playerType = 3;
						audioService.setAutoResume(false);
					}
					// servicePlaylist holds the service's list from before any handover above, so
					// "another playlist" means the one it had when connecting.
					if (autoPlayTrack >= 0) {
						if (audioService.isStopped() || ((audioService.isPaused()) && (!playlist.isSamePlaylist(servicePlaylist)))) {
							playTrack(autoPlayTrack);
						}
						autoPlayTrack = -1;
						autoPlayPending = false;
						return;
					}
					if (autoPlayPending) {
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Only the bound flag is cleared; audioService keeps its last reference until
				// onDestroy.
				serviceBound = false;
			}
		};

		/**
		 * On connection, the cache service switches to audio_cache.dat and then merges this
		 * activity's own cache file.
		 */
		private ServiceConnection cacheServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
				cacheServiceBound = true;
				audioCacheService.changeCacheFile("audio_cache.dat");
				audioCacheService.mergeCacheFile("Radio230606_cache.dat");
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				cacheServiceBound = false;
				cacheServiceListener = null;
			}
		};


		/**
		 * Updates the seek bar and the elapsed time once a second while the service is playing.
		 */
		private Runnable progressUpdater = new Runnable() {
			@Override
			public void run() {
				// Reschedules itself once a second only while the service reports playing, so a
				// pause or stop ends the loop. It posts on the seek bar when there is one,
				// otherwise on the elapsed-time view.
				if (audioService != null) {
					if (seekBar != null) {
						int seekIndex = audioService.getPosition();
						// A position of -1 shows 0:00; ProgressBar.setProgress clamps the -1 to
						// the bar's minimum.
						if (seekIndex != -1) {
							seekBar.setProgress(seekIndex);
							setElapsedText(TimeFormatter.format(seekIndex));
						}
						else {
							seekBar.setProgress(seekIndex);
							setElapsedText("0:00");
						}
						if (audioService.isPlaying()) {
							seekBar.postDelayed(progressUpdater, 1000);
						}
					}
					else {
						int seekIndex = audioService.getPosition();
						if (seekIndex != -1) {
							setElapsedText(TimeFormatter.format(seekIndex));
						}
						else {
							setElapsedText("0:00");
						}
						if (audioService.isPlaying()) {
							elapsedTimeView.postDelayed(progressUpdater, 1000);
						}
					}
				}
			}
		};


		/**
		 * Builds "radio_event" by lower-casing "Radio".
		 */
		private static String analyticsEventName() {
			return "Radio".toLowerCase() + "_event";
		}

		/**
		 * 86,400,000 ms is 24 hours (24 × 60 × 60 × 1000); it is the maximum playlist age sent
		 * with LOAD requests from onCreate and onRestart.
		 */
		private static final long NETWORK_FILE_CACHE_MILLISECS = 86400000L;

		/**
		 * Menu group ids select the action in onContextItemSelected, while the item id carries the
		 * row, so the values only need to differ from one another. Groups 1 to 3 share numbers
		 * with the REQUEST_SET codes but are read in different switches.
		 */
		private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
		private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
		private static final int CONTEXT_MENU_GROUP_NOTIFICATION = 2;
		private static final int CONTEXT_MENU_GROUP_ALARM = 3;

		private static final int CONTEXT_MENU_GROUP_SHARE = 4;

		private static final int CONTEXT_MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
		private static final int CONTEXT_MENU_GROUP_DOWNLOAD = 12;
		private static final int CONTEXT_MENU_GROUP_REMOVE = 13;
		private static final int CONTEXT_MENU_GROUP_PLAY_LOCAL = 14;
		private static final int CONTEXT_MENU_GROUP_PLAY_NETWORK = 15;
		private static final int CONTEXT_MENU_GROUP_PAUSE = 16;
		private static final int CONTEXT_MENU_GROUP_STOP = 17;
		private static final int CONTEXT_MENU_GROUP_RESTART = 18;
		private static final int CONTEXT_MENU_GROUP_REMOVE_DOWNLOAD = 19;

		/**
		 * Request codes for the storage permission; in requestSystemSoundPermission and
		 * onRequestPermissionsResult each one maps to one RingtoneManager type.
		 */
		private static final int REQUEST_SET_RINGTONE = 1;
		private static final int REQUEST_SET_NOTIFICATION = 2;
		private static final int REQUEST_SET_ALARM = 3;

		/**
		 * Ids of the managed dialogs created in onCreateDialog and filled in onPrepareDialog;
		 * other ids go to the superclass.
		 */
		private static final int DIALOG_TRACK_INFO = 2;
		private static final int DIALOG_WAIT_FOR_TRACK_INFO = 3;

		/**
		 * Track-info state: showTrackInfo fills these fields, onPrepareDialog displays them, and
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
		 * View of the most recently created info dialog; null until one is created.
		 */
		private View trackInfoView;
		boolean showingTrackInfo;
		/**
		 * Item whose details are being fetched. It is set by the context-menu pick, and cleared by
		 * showTrackInfo, a failed asset open, a cancel of the wait dialog or onDestroy.
		 */
		AudioItem pendingTrackItem;

		/**
		 * The running fetch, kept so that the wait dialog's cancel and onDestroy can stop it.
		 */
		TrackInfoTask trackInfoTask;

		// Should be volatile since it is set on a background thread.
		volatile String lastHtml;

		private ImageButton playButton;
		private ImageButton pauseButton;
		private ImageButton stopButton;

		/**
		 * The playlist the screen shows; onServiceConnected can replace it with the service's
		 * instance, and PlaylistManagerReceiver with the manager's copy.
		 */
		private Playlist playlist;

		/**
		 * autoPlayTrack holds the row requested by the launching intent, or -1 for none. Whichever
		 * of onServiceConnected and updateAdapter first sees both a playlist and a service uses it
		 * and resets it. autoPlayPending requests row 0 the same way when no explicit row is set.
		 */
		private boolean autoPlayPending;
		private int autoPlayTrack = -1;
		private boolean returningFromRetain;

		protected RecyclerView recycler;
		protected LinearLayoutManager layoutManager;

		/**
		 * The refresh menu item, or null before the menu exists or after refresh was removed;
		 * startProgressWhenActionBarReady records a spinner request made while it was null.
		 */
		private MenuItem refreshMenuItem;
		private boolean startProgressWhenActionBarReady;
		private boolean needRefreshAction;

		/**
		 * Decides between loading and building in onCreate, between saving and skipping in onStop,
		 * and whether onRestart reloads.
		 */
		private boolean playlistExpandable;

		private boolean blinkState = false;
		/**
		 * Created on the main thread along with the activity, so runnables posted to it run on the
		 * UI thread; showTrackInfo and the asset error path use it for dialog work.
		 */
		private final Handler handler = new Handler();

		/**
		 * Overwritten from PodcastPreferences on each onStart.
		 */
		private PlayerType playerType = PlayerType.STREAM;

		/**
		 * While paused, each tick toggles the elapsed-time view between visible and invisible.
		 * Every stop() call in this class, except the one in onDestroy, is followed by forcing the
		 * view visible.
		 */
		private Blinker blinkController = new Blinker(new Runnable() {
			@Override
			public void run() {
				if (elapsedTimeView != null) {
					// blinkState flips on every tick, so the view alternates between visible and
					// invisible once per tick.
					elapsedTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
					blinkState = !blinkState;
				}
			}
		}
		);

		/**
		 * serviceBinding is true from a bindService call until onStop; serviceBound is true from
		 * onServiceConnected until a disconnect or onStop.
		 */
		private boolean serviceBound = false;
		private boolean serviceBinding = false;

		// The seek bar and the play buttons may be null when an updateNowPlayingUi call is made.
		private SeekBar seekBar;
		private TextView trackTitleView;
		private TextView elapsedTimeView;

		/**
		 * One Toast reused by showToast, so a new message replaces the text of the one showing
		 * instead of queuing another toast.
		 */
		private Toast toast = null;
		private String statusText;
		/**
		 * Initial colors, kept when the toolbar theme attribute is missing.
		 */
		private int baseColor = 0xdfffffff;
		private int themedColor = 0xdfffffff;
		private int toolbarColor;


		private void showToast(String message) {
			// Null or empty messages are ignored.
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


		private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
				DialogInterface.OnCancelListener cancelListener) {
			// One click listener serves both OK and Cancel and tells them apart by its which
			// argument; a cancel by the back key or an outside touch goes to the cancel listener
			// instead.
			new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
		}


		private void requestSystemSoundPermission(int requestCode, int trackIndex) {
			// Records the pending request before any prompt, because the permission result and the
			// rationale dialog read it back from these fields.
			permissionRequestCode = requestCode;
			permissionTrackIndex = trackIndex;
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
				// When Android says a rationale should be shown, the explanation dialog asks first
				// and only OK starts the system request; otherwise the request starts directly.
				// Either way, the answer arrives in onRequestPermissionsResult.
				if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if (which == DialogInterface.BUTTON_POSITIVE) {
								ActivityCompat.requestPermissions(Radio230606.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
							}
							else {
								permissionRequestCode = -1;
								permissionTrackIndex = -1;
							}
						}
					}, new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
						}
					});
					return;
				}
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
				return;
			}
			// Storage permission is already held, so the sound is set at once: REQUEST_SET_ALARM
			// with row 4 becomes setRingtoneFromItem(4, TYPE_ALARM).
			switch (requestCode) {
				case REQUEST_SET_RINGTONE:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case REQUEST_SET_NOTIFICATION:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case REQUEST_SET_ALARM:
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				default:
					break;
			}
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
		}


		private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
			permissionRequestCode = requestCode;
			permissionTrackIndex = trackIndex;
			// Explains the need, then opens the system screen that lets this package modify system
			// settings; the return lands in onActivityResult under REQUEST_WRITE_SETTINGS.
			showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (which == DialogInterface.BUTTON_POSITIVE) {
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
						startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
					}
					else {
						permissionRequestCode = -1;
						permissionTrackIndex = -1;
					}
				}
			}, new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			});
		}


		private void setRingtoneFromItem(int index, int ringtoneType) {
			// Checks run in this order: external storage mounted, a playlist, a valid row, not a
			// live stream, and telephony when the type is TYPE_RINGTONE. Each failure shows its
			// own toast and stops.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				if (playlist != null) {
					AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
					if (item != null) {
						if (item.type.isLiveStream()) {
							Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
									Toast.LENGTH_LONG).show();
							return;
						}
						if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
							return;
						}
						// SetRingtoneService receives the item, the playlist folder and the
						// ringtone type; its outcome is broadcast to SetRingtoneReceiver.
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
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}


		private String getRingtoneTypeName(int ringtoneType) {
			int resId;
			// TYPE_ALARM is checked first; ringtone and notification map to their strings, and any
			// other type throws IllegalArgumentException.
			if (ringtoneType != RingtoneManager.TYPE_ALARM) {
				switch (ringtoneType) {
					case RingtoneManager.TYPE_RINGTONE:
						resId = R.string.ringtone;
						break;
					case RingtoneManager.TYPE_NOTIFICATION:
						resId = R.string.notification_sound;
						break;
					default:
						throw new IllegalArgumentException("Invalid type: " + ringtoneType);
				}
			}
			else {
				resId = R.string.alarm_sound;
			}
			return getString(resId);
		}


		private void playTrack(int index) {
			// The playlist's current index is set even when nothing is played, for example when
			// the service is not yet connected.
			if (playlist != null) {
				playlist.setCurrentIndex(index);
			}
			PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
			// Playback starts only when the adapter has an item at that row and the service is
			// connected. trackTitleView is nulled so that updateNowPlayingUi re-reads the title
			// from the service.
			if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.playerType = 3;
				audioService.setAutoResume(false);
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", index);
				startService(intent);
				trackTitleView = null;
				// If the connection was lost, the play intent is also used to bind again, and the
				// UI refresh waits for onServiceConnected.
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
					return;
				}
				updateNowPlayingUi();
			}
		}


		private void updateNowPlayingUi() {
			// Does nothing unless the service is connected and holds this playlist.
			if (audioService != null && isPlayingThisPlaylist()) {
				if (audioService.hasTrack()) {
					// The title is only re-read when trackTitleView is null, which happens after
					// onStop or playTrack; otherwise the broadcast receiver keeps it current.
					if (trackTitleView == null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					// setElapsedText runs before the check below because it is what looks up
					// elapsedTimeView. The updater is removed from both views before a single
					// post, so only one once-a-second loop runs.
					int position = audioService.getPosition();
					setElapsedText(position != -1 ? TimeFormatter.format(position) : "0:00");
					if (audioService.isPlaying() && elapsedTimeView != null) {
						if (seekBar != null) {
							seekBar.removeCallbacks(progressUpdater);
						}
						elapsedTimeView.removeCallbacks(progressUpdater);
						elapsedTimeView.postDelayed(progressUpdater, 1000L);
					}
				}
				else {
					setElapsedText("0:00");
				}
				updatePlayButtons(audioService.isPlaying());
			}
		}


		private void setTrackTitle(String value) {
			// statusText keeps the last title for saved state and for the Stopped and now-playing
			// checks in AudioServiceReceiver.
			statusText = value;
			if (trackTitleView == null) {
				trackTitleView = findViewById(R.id.track_title);
			}
			if (trackTitleView != null) {
				trackTitleView.setText(value);
			}
		}


		private void setElapsedText(String value) {
			if (elapsedTimeView == null) {
				elapsedTimeView = findViewById(R.id.time_current);
			}
			if (elapsedTimeView != null) {
				elapsedTimeView.setText(value);
			}
		}


		/**
		 * This method updates the play buttons.  The pause button is shown while this playlist is
		 * playing, otherwise the play button is shown.
		 */
		private void updatePlayButtons(boolean playing) {
			// Pause shows only when playing and the service holds this playlist; play shows in
			// every other case.
			boolean playingThisPlaylist = (playing) && isPlayingThisPlaylist();

			if (playButton == null) {
				playButton = findViewById(R.id.play);
			}
			if (playButton != null) {
				if (playingThisPlaylist) {
					playButton.setVisibility(View.GONE);
				} else {
					playButton.setVisibility(View.VISIBLE);
				}
			}
			if (pauseButton == null) {
				pauseButton = findViewById(R.id.pause);
			}
			if (pauseButton != null) {
				if (playingThisPlaylist) {
					pauseButton.setVisibility(View.VISIBLE);
				} else {
					pauseButton.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Applies the mode to both the activity's and the service's playlists, and saves its enum
		 * name under PLAYLIST_MODE for getPlaylistMode to read back with valueOf; commit writes
		 * synchronously before the toast.
		 */
		private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
			if (playlist != null) {
				playlist.shuffleMode = mode;
			}
			Playlist plist;
			if (audioService != null) {
				plist = audioService.getPlaylist();
			}
			else {
				plist = null;
			}
			if (plist != null) {
				plist.shuffleMode = mode;
			}
			SharedPreferences sharedPrefs = getPrefs();
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null) {
					editor.putString("PLAYLIST_MODE", mode.name());
					editor.commit();
				}
			}
			if ((message != null) && (message.length() > 0)) {
				showToast(message);
			}
		}

		private SharedPreferences getPrefs() {
			return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", Context.MODE_PRIVATE);
		}

		private boolean canWriteSettings() {
			// Before API 23 there is no separate write-settings grant, so it counts as held.
			if (Build.VERSION.SDK_INT >= 23) {
				return Settings.System.canWrite(this);
			}
			return true;
		}

		private boolean hasTelephony() {
			// Without a TelephonyManager the device is treated as having telephony; only
			// PHONE_TYPE_NONE counts as none.
			boolean telephonyAvailable = true;
			TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (manager != null) {
				int phoneType = manager.getPhoneType();
				if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
					telephonyAvailable = false;
				}
			}
			return telephonyAvailable;
		}

		private Playlist.ShuffleMode getPlaylistMode() {
			// A saved preference wins; without one, the activity playlist's mode is used, then the
			// service's, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes
			// valueOf throw IllegalArgumentException.
			Playlist.ShuffleMode mode = null;
			SharedPreferences sharedPrefs = getPrefs();
			String saved = (sharedPrefs != null) ? sharedPrefs.getString("PLAYLIST_MODE", null) : null;
			if (saved != null) {
				mode = Playlist.ShuffleMode.valueOf(saved);
			}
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

		private void setRepeatMode(Playlist.RepeatMode mode, String message) {
			// Applies the mode to the service and the activity playlist, and saves its enum name
			// under REPEAT_MODE.
			if (audioService != null) {
				audioService.setRepeatMode(mode);
			}
			if (playlist != null) {
				playlist.repeatMode = mode;
			}
			SharedPreferences sharedPrefs = getPrefs();
			if (sharedPrefs != null) {
				SharedPreferences.Editor editor = sharedPrefs.edit();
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
		 * This method loads and expands the playlist.
		 */
		private void refreshPlaylist() {
			// Asks the manager to rebuild the playlist. A playlist built without fromResources,
			// but with the same name, id and modes, goes into the manager's static slot, and the
			// intent carries the resource array ids, the JSON file name and a request to save
			// after expanding. PLAYLIST_EXPANDED or ERROR later arrives in
			// PlaylistManagerReceiver.
			Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.action.EXPAND", null,
					getApplicationContext(), Radio230606_PlaylistManager.class);

			Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
			builder.name = "Radio230606/radio_playlist_790958_260045_230606";
			builder.source = Playlist.PlaylistSource.AUTOMATIC;
			builder.shuffleMode = getPlaylistMode();
			builder.repeatMode = Playlist.RepeatMode.OFF;
			builder.id = getClass().getName();
			Radio230606_PlaylistManager.setCurrentPlaylist(builder.build());

			intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230606_track_files);
			intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230606_track_titles);
			intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Radio230606_track_descriptions);
			intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Radio230606_track_types);
			intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230606_playlist.json");
			intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);

			updateRefreshProgress();
		}


		private void loadPlaylist(long maxAgeIn) {
			// LOAD asks the manager for the saved JSON playlist, no older than maxAgeIn
			// milliseconds. The answer comes as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and
			// PLAYLIST_NOT_LOADED triggers refreshPlaylist.
			Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.action.LOAD", null, this,
					Radio230606_PlaylistManager.class);
			intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230606_playlist.json");
			intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeIn);
			startService(intent);
		}


		private void savePlaylist() {
			Intent intent = new Intent("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.action.SAVE", null, this,
					Radio230606_PlaylistManager.class);
			intent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230606_playlist.json");
			// The playlist travels through the manager's static slot, so it is set before the SAVE
			// intent starts.
			Radio230606_PlaylistManager.setCurrentPlaylist(playlist);
			startService(intent);
		}


		private void savePlaylistState() {
			if (layoutManager != null) {
				// The first fully visible row is saved; -1, which comes back when no row is fully
				// visible, is stored as 0.
				int position = layoutManager.findFirstCompletelyVisibleItemPosition();
				if (position == -1) {
					position = 0;
				}

				// Uses this activity's own preferences, not the file that holds the shuffle and
				// repeat modes.
				SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
				if (sharedPrefs != null) {
					SharedPreferences.Editor editor = sharedPrefs.edit();
					if (editor != null) {
						editor.putInt("listIndex", position);
						if (playlist != null) {
							editor.putString("playerState", playlist.playbackState.name());
							editor.putInt("currentTrack", playlist.getCurrentIndex());
						}
						editor.commit();
					}
				}
			}
		}


		private boolean isPlayingThisPlaylist() {
			// True when the service holds a playlist that isSamePlaylist matches, even if it is a
			// different object.
			return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
		}


		void showTrackInfo(final AudioItem audioItem, final ShoutcastInfo shoutcastInfo) {
			// Do this here so that nothing can call the task.
			trackInfoTask = null;
			pendingTrackItem = null;
			// The task and pending fields are cleared at once; the dialog work is posted to the
			// main-thread handler, so it runs on the UI thread whichever thread calls this method.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						removeDialog(DIALOG_WAIT_FOR_TRACK_INFO);
						String currentTrackText;
						String title = "";
						// Null metadata, or the object ShoutcastInfo.empty() returns (compared by
						// identity), shows only the item title.
						if ((shoutcastInfo == null) || (shoutcastInfo == ShoutcastInfo.empty())) {
							title = audioItem.title;
							currentTrackText = "";
						}
						else {
							// With metadata, the song title is added after a blank line, so "Jazz"
							// and "Blue" show as "Jazz", an empty line, then "Blue". A status
							// block follows, with online state, listeners, peak, maximum and
							// bitrate one per line; any nonzero status reads as online.
							String newLine = System.getProperty("line.separator");
							if (shoutcastInfo.getSongTitle().length() > 0) {
								title = audioItem.title + newLine + newLine + shoutcastInfo.getSongTitle();
							}
							else {
								title = audioItem.title;
							}
							String title2 = getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
							String currentListeners = getString(R.string.metadata_current_listeners, shoutcastInfo.currentListeners, shoutcastInfo.uniqueListeners);
							String peakListeners = getString(R.string.metadata_peak_listeners, shoutcastInfo.peakListeners);
							String maxListeners = getString(R.string.metadata_max_listeners, shoutcastInfo.maxListeners);
							String bitrate = getString(R.string.metadata_bitrate, shoutcastInfo.bitrate);
							currentTrackText = title2 + newLine + currentListeners + newLine + peakListeners + newLine
									+ maxListeners + newLine + bitrate;
						}
						// Album, artist and year are blanked here, so those dialog sections stay
						// hidden; the description comes from the item, and the scroll starts at
						// the top.
						trackInfoTitle = title;
						trackInfoShoutcast = currentTrackText;
						trackInfoAlbum = "";
						trackInfoArtist = "";
						trackInfoYear = "";
						trackInfoDescription = audioItem.description;
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						showDialog(DIALOG_TRACK_INFO);
						isNewHtml(audioItem.uri);
					}
				});
			}
		}


		/**
		 * Hands the given playlist to the audio service, carrying over the current track index and
		 * playback state from the playlist the service already has.
		 */
		private void syncServicePlaylist(Playlist newPlaylist) {
			if (audioService != null && newPlaylist != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null) {
					Playlist.prepare();
					// Index carry-over happens only when the service holds a different object. An
					// unrelated playlist makes the method return without any handover, while
					// another copy of the same playlist passes its current index to the new one.
					if (!servicePlaylist.isEqualTo((Object) playlist)) {
						if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
							return;
						}
						int index = servicePlaylist.getCurrentIndex();
						// The service playlist's index is trusted only if its item matches the
						// item the service is actually on; otherwise that item is searched in the
						// new playlist, first as an item and then by URI. For example, if the
						// service is on "b", its playlist index points elsewhere, and "b" is row 5
						// of the new list, the index becomes 5.
						if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
							AudioItem audioItem = audioService.getCurrentItem();
							if (audioItem != null) {
								index = newPlaylist.indexOf(audioItem);
								if (index == -1) {
									index = newPlaylist.indexOf(audioItem.uri);
								}
							}
							else {
								index = -1;
							}
						}
						if (newPlaylist.isValidIndex(index)) {
							newPlaylist.setCurrentIndex(index);
						}
					}
					// The playback state is copied whenever the service has a playlist, even when
					// the index step was skipped.
					newPlaylist.playbackState = audioService.getState();
				}
				audioService.setPlaylist(newPlaylist);
				audioService.playerType = 3;
			}
		}

		/**
		 * Applies the manager's results: a loaded or expanded playlist replaces the activity's, a
		 * missing saved playlist starts an expand, and an expand error stops the spinner.
		 */
		public class PlaylistManagerReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(final Context context, Intent intent) {
				String action = intent.getAction();
				if ("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
					// Decided before the playlist field is replaced: the service gets the new list
					// again below only when it had none, or held the old version of this one.
					boolean setPlaylist = false;
					if (audioService != null) {
						Playlist plist = audioService.getPlaylist();
						if (plist == null || plist.isSamePlaylist(playlist)) {
							setPlaylist = true;
						}
					}
					// A loaded playlist starts with repeat off and the saved shuffle mode.
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					Playlist.ShuffleMode shuffleMode = getPlaylistMode();
					Playlist loadedPlaylist = Radio230606_PlaylistManager.getCurrentPlaylist();
					if (loadedPlaylist != null) {
						playlist = loadedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						updateAdapter();
						// The loaded copy is saved straight back through the manager.
						savePlaylist();
						if (setPlaylist) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}

						updateNowPlayingUi();

						// Restarts the blink when the service is paused on this playlist.
						if (audioService == null || !isPlayingThisPlaylist() || !(audioService.getState() == AudioService.PlaybackState.Paused)) {
							return;
						}
						if (blinkController != null) {
							blinkController.start();
						}
					}
				}
				else if ("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
					// Expand the playlist.
					refreshPlaylist();
				}
				else if ("net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
					// Same handover as for a loaded playlist, minus the save, which the expand
					// request already asked the manager to do; the spinner is hidden even when no
					// playlist came back.
					boolean setPlaylist = false;
					if (audioService != null) {
						Playlist plist = audioService.getPlaylist();
						if (plist == null || plist.isSamePlaylist(playlist)) {
							setPlaylist = true;
						}
					}
					Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
					Playlist.ShuffleMode shuffleMode = getPlaylistMode();
					Playlist loadedPlaylist = Radio230606_PlaylistManager.getCurrentPlaylist();
					if (loadedPlaylist != null) {
						playlist = loadedPlaylist;
						playlist.repeatMode = repeatMode;
						playlist.shuffleMode = shuffleMode;
						syncServicePlaylist(playlist);
						updateAdapter();
						if (setPlaylist) {
							audioService.setPlaylist(playlist);
							audioService.playerType = 3;
						}
					}
					hideRefreshProgress();
				}
				else if (!"net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
						&& "net.mivorio.dev260045.app790958.Radio230606.PlaylistManager.broadcast.ERROR".equals(action)) {
					// The status extra names a PlaylistStatus constant; only ERROR_EXPANDING needs
					// action, hiding the spinner that refreshPlaylist started. PLAYLIST_SAVED
					// matches no branch and is ignored.
					String value = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
					if (value != null) {
						PlaylistStatus status = PlaylistStatus.valueOf(value);
						switch (status) {
							case ERROR_EXPANDING:
								hideRefreshProgress();
								break;
							case ERROR_LOADING:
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

		private void hideRefreshProgress() {
			if (refreshMenuItem != null) {
				// Clearing the action view restores the item's normal icon in place of the
				// spinner.
				android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
			}
			startProgressWhenActionBarReady = false;
		}


		private void updateRefreshProgress() {
			// Before the menu exists the request is only recorded, and onCreateOptionsMenu shows
			// the spinner later.
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
				startProgressWhenActionBarReady = false;
			}
			else {
				startProgressWhenActionBarReady = true;
			}
		}


		private void updateAdapter() {
			if (recycler == null) {
				return;
			}
			// The first call creates the adapter with this activity as click and context-menu
			// listener; later calls swap the playlist into the same adapter.
			if (recycler.getAdapter() == null) {
				recycler.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_radio230606));
			}
			else {
				PlaylistAdapter adapter = (PlaylistAdapter) recycler.getAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}
			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null) {
				// Restores the scroll position that savePlaylistState stored.
				int index = sharedPrefs.getInt("listIndex", 0);
				if (layoutManager != null) {
					layoutManager.scrollToPosition(index);
				}
			}
			// An explicit autoplay row beats the row-0 request. Either one plays only if the
			// service is stopped, or paused on a different playlist, and is consumed even when it
			// does not play: with AutoPlayTrack 2 and the service paused on this playlist, nothing
			// plays and autoPlayTrack becomes -1.
			if ((playlist != null) && (audioService != null) && (autoPlayTrack >= 0)) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused()) && (!playingThisPlaylist))) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if ((playlist != null) && (audioService != null) && (autoPlayPending)) {
				boolean playingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || ((audioService.isPaused()) && (!playingThisPlaylist))) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}

		private boolean isNewHtml(String html) {
			// Null is not new; any other value that differs from lastHtml is, so while lastHtml is
			// null every non-null URI counts as new.
			boolean isNew = false;
			if ((html != null)) {
				if (!html.equals(lastHtml)) {
					isNew = true;
				}
			}
			return isNew;
		}


		/**
		 * Example: title "Song", no album, artist "Band", year "1999" gives "Song (Band, 1999)"; a
		 * URL track then gets a space and its URI. With no title, the URI alone is used, without
		 * metadata. A non-empty text goes through R.string.listening_to; an empty one gives "".
		 */
		private String buildListeningText(AudioItem audioItem) {
			String title = "";
			if (audioItem != null) {
				String audioItemTitle = audioItem.title;
				if ((audioItemTitle != null) && (audioItemTitle.length() > 0)) {
					String album = audioItem.album;
					String artist = audioItem.artist;
					String year = audioItem.year;
					boolean hasAlbum = (album != null) && (album.length() > 0);
					boolean hasArtist = (artist != null) && (artist.length() > 0);
					boolean hasYear = (year != null) && (year.length() > 0);
					title = audioItemTitle;
					// If we have any of the metadata items, put them after the track title.
					if (hasAlbum || hasArtist || hasYear) {
						// Album, artist and year are joined in that order with ", ", skipping
						// missing ones: album "A" with year "1999" gives " (A, 1999)", and a year
						// alone gives " (1999)".
						String metadataText = " (";
						if (hasAlbum) {
							metadataText += album;
							if (hasArtist) {
								metadataText += ", " + artist;
							}
							if (hasYear) {
								metadataText += ", " + year;
							}
						}
						else if (hasArtist) {
							metadataText += artist;
							if (hasYear) {
								metadataText += ", " + year;
							}
						}
						else {
							if (hasYear) {
								metadataText += year;
							}
						}
						metadataText += ")";
						title += metadataText;
					}
					// Add the URL to the title if the track is a URL
					if (audioItem.isRemote()) {
						if (title.length() > 0) {
							title += " ";
						}
						title += audioItem.uri;
					}
				}
				else {
					// If there is no track title, then the track file name will be used.
					String trackFile = audioItem.uri;
					if ((trackFile != null) && (trackFile.length() > 0)) {
						title = audioItem.uri;
					}
				}
			}
			return (title.length() > 0) ? getString(R.string.listening_to, title) : "";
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


		public class AudioCacheServiceReceiver extends BroadcastReceiver {
			@Override
			public void onReceive(Context context, Intent intent) {
			}
		}


		/**
		 * Reflects service broadcasts in the control bar and the list, but only while the service
		 * holds this playlist; broadcasts for any other playlist return at once.
		 */
		public class AudioServiceReceiver extends BroadcastReceiver {

			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				if (!isPlayingThisPlaylist()) {
					return;
				}
				if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
					String stateText = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
					intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);
					// The state extra is the name of a PlaybackState constant, parsed with
					// valueOf.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateText);
					switch (state) {
						case Paused: {
							// Paused shows the play button and starts the elapsed-time blink.
							updatePlayButtons(false);
							if (blinkController != null) {
								blinkController.start();
							}
						}
						break;
						case Playing: {
							updateNowPlayingUi();
							updatePlayButtons(true);
							if (blinkController != null && elapsedTimeView != null) {
								// The blink may have left the view invisible, so it is forced
								// visible after stopping.
								blinkController.stop();
								elapsedTimeView.setVisibility(View.VISIBLE);
							}
						}
						break;
						case Preparing: {
							// Preparing shows the pause button early and resets the position to
							// zero.
							if (audioService != null) {
								setTrackTitle(audioService.getNowPlayingText());
							}
							updatePlayButtons(true);
							if (blinkController != null && elapsedTimeView != null) {
								blinkController.stop();
								elapsedTimeView.setVisibility(View.VISIBLE);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setElapsedText("0:00");
						}
						break;
						case Stopped: {
							// The seek bar may have been nulled in onStop, so it is looked up
							// again before the reset. A real track title is blanked, while the
							// no_track placeholder is kept.
							if (seekBar == null) {
								seekBar = findViewById(R.id.seekbar);
							}
							if (seekBar != null) {
								seekBar.setProgress(0);
							}
							setElapsedText("0:00");
							updatePlayButtons(false);
							if (blinkController != null && elapsedTimeView != null) {
								blinkController.stop();
								elapsedTimeView.setVisibility(View.VISIBLE);
							}
							if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
								setTrackTitle("");
							}
						}
						break;
						default:
							break;
					}
					// Update the audio item.
					RecyclerView.Adapter adapter = recycler.getAdapter();
					// Every state change redraws the rows so each one can show the current
					// playback state.
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
					if (seekBar != null) {
						// The position extra defaults to 0 when it is missing.
						int time = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
						seekBar.setProgress(time);
						setElapsedText(TimeFormatter.format(time));
					}
					else {
						int time = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);

						setElapsedText(TimeFormatter.format(time));
					}
				}
				else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
					String title = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
					// Empty text becomes the no_track placeholder. A real title that arrives while
					// the service is stopped is blanked instead, unless the current status is null
					// or already the placeholder.
					if ((title == null) || (title.length() == 0)) {
						title = getString(R.string.no_track);
					}
					else if (audioService != null) {
						AudioService.PlaybackState state = audioService.getState();
						if ((state == AudioService.PlaybackState.Stopped) && (statusText != null) && (!statusText
								.equals(getString(R.string.no_track)))) {
							title = "";
						}
					}
					setTrackTitle(title);
				}
				else if (!"net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)
						&& "net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
					// An error message replaces the title; TRACK_CHANGED and other actions take no
					// step here.
					String message = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
					if (message != null) {
						setTrackTitle(message);
					}
				}
			}
		}


		/**
		 * Reconciles the cache service's records with the files on disk for each row of the
		 * activity's playlist, and mirrors the service's playback state into the current row's
		 * cache state. It reads everything through the activity field, which has to be set before
		 * execute. doInBackground returns whether any record changed, and onPostExecute redraws
		 * the list only in that case.
		 */
		final class CacheSyncTask extends AsyncTask {
			Radio230606 activity;


			@Override
			protected Object doInBackground(Object[] params) {
				boolean changed = false;
				if ((activity.playlist != null) && (activity.audioCacheService != null)) {
					// isStorageAvailable gates every file check, so with storage unavailable each
					// cached flag is cleared and each DOWNLOADED record drops to NONE;
					// isDownloadAllowed gates starting queued downloads.
					boolean networkCacheState = NetworkState.isStorageAvailable();
					boolean wifiState = NetworkState.isDownloadAllowed();
					if (activity.audioService != null) {
						boolean playingThisPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
						AudioItem currentIndexItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
						int playlistSize = activity.playlist.size();
						for (int index = 0; index < playlistSize; index++) {
							if (isCancelled()) {
								break;
							}
							AudioItem item = activity.playlist.getItem(index);
							if (item != null) {
								String itemUri = item.uri;
								boolean isCurrent = item.isSameAs(currentIndexItem);
								if (activity.audioCacheService.isTracked(itemUri)) {
									CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
									// A flagged record keeps its flag only if its file exists at
									// the path the cache service builds from the stored file name.
									if (cacheItem.cached) {
										// File tracked.
										boolean keepFlag = false;
										if (networkCacheState) {
											File file = null;
											if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName
													.length() > 0)) {
												String path = activity.audioCacheService
														.getPath(cacheItem.fileName);
												file = new File(path);
												if (file.exists()) {
													keepFlag = true;
												}
											}
										}
										if (!keepFlag) {
											activity.audioCacheService.setFlag(itemUri, false);
											changed = true;
										}
									}
									else {
										// An unflagged DOWNLOADED record is flagged again if its
										// file is found, otherwise reset to NONE; either way it
										// counts as a change.
										if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
											boolean downloaded = false;
											if (networkCacheState) {
												File file = null;
												if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName
														.length() > 0)) {
													String path = activity.audioCacheService
															.getPath(cacheItem.fileName);
													file = new File(path);
													if (file.exists()) {
														downloaded = true;
													}
												}
											}
											if (downloaded) {
												activity.audioCacheService.setFlag(itemUri, true);
											}
											else {
												// File gone, no longer track. State set to NONE.
												activity.audioCacheService
														.setState(itemUri, CacheItem.CacheState.NONE);
											}
											changed = true;
										}
									}
									CacheItem.CacheState state = cacheItem.state;
									// Queued items start downloading when downloads are allowed,
									// which does not count as a change. Otherwise, a PLAYING or
									// STREAMING record is reset to STOPPED unless this playlist is
									// in the service and the row is its current item.
									if ((wifiState) && (state == CacheItem.CacheState.QUEUED)) {
										if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
											activity.audioCacheService.download(item.uri);
										}
									}
									else {
										// Reset play state if item is not current item or player is stopped.
										if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
											if (!playingThisPlaylist || !isCurrent) {
												activity.audioCacheService
														.setState(itemUri, CacheItem.CacheState.STOPPED);
												changed = true;
											}
										}
									}
								}
								// Placed later so that player state will override any state set by code above.
								if (playingThisPlaylist && isCurrent) {
									// For the current row, playing maps to STREAMING or PLAYING
									// and paused maps to PAUSED; a stopped service leaves the
									// state set above.
									if (activity.audioService.isPlaying()) {
										if (activity.audioService.isStreaming()) {
											activity.audioCacheService
													.setState(itemUri, CacheItem.CacheState.STREAMING);
										}
										else {
											activity.audioCacheService
													.setState(itemUri, CacheItem.CacheState.PLAYING);
										}
										changed = true;
									}
									else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setState(itemUri, CacheItem.CacheState.PAUSED);
										changed = true;
									}
								}
							}
						}
					}
					else {
						// Without a connected service only the file checks run, and play states
						// are left as they are.
						int playlistSize = activity.playlist.size();
						for (int index = 0; index < playlistSize; index++) {
							if (isCancelled()) {
								break;
							}
							AudioItem item = activity.playlist.getItem(index);
							if (item != null) {
								String itemUri = item.uri;
								if (activity.audioCacheService.isTracked(itemUri)) {
									CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
									if (cacheItem.cached) {
										// File tracked.
										boolean keepFlag = false;
										if (networkCacheState) {
											File file = null;
											if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName
													.length() > 0)) {
												String path = activity.audioCacheService
														.getPath(cacheItem.fileName);
												file = new File(path);
												if (file.exists()) {
													keepFlag = true;
												}
											}
										}
										if (!keepFlag) {
											activity.audioCacheService.setFlag(itemUri, false);
											changed = true;
										}
									}
									else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										boolean downloaded = false;
										if (networkCacheState) {
											File file = null;
											if ((activity.audioCacheService != null) && (cacheItem.fileName != null) && (cacheItem.fileName
													.length() > 0)) {
												String path = activity.audioCacheService.getPath(cacheItem.fileName);
												file = new File(path);
												if (file.exists()) {
													downloaded = true;
												}
											}
										}
										if (downloaded) {
											activity.audioCacheService.setFlag(itemUri, true);
										}
										else {
											// File gone, no longer track. State set to NONE.
											activity.audioCacheService
													.setState(itemUri, CacheItem.CacheState.NONE);
										}
										changed = true;
									}
								}
							}
						}
					}
				}
				else if (activity.playlist != null) {
					AudioCacheService service = activity.audioCacheService;
				}
				return Boolean.valueOf(changed);
			}


			@Override
			protected void onPostExecute(Object fileState) {
				Boolean result = (Boolean) fileState;
				// Redraws only when the task finished without being cancelled and reported a
				// change.
				if ((!isCancelled()) && (result) && (activity.recycler != null)) {
					RecyclerView.Adapter adapter = activity.recycler.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}


			@Override
			protected void onCancelled() {
			}

		}

	}
