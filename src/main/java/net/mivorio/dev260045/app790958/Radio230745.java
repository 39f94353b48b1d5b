/*
 * Drives a radio station list screen: it shows a playlist in a RecyclerView, controls playback
 * through a bound AudioService, and mirrors the service's state from local broadcasts. onCreate
 * either builds a fixed playlist from resource arrays or asks Radio230745_PlaylistManager to load
 * or expand one. PlaylistManagerReceiver then takes the result from the manager's static
 * getLastPlaylist and hands it to the service through syncServicePlaylist and refreshPlaylistView.
 * onStart binds the service and registers the receivers, and onStop saves, unbinds and
 * unregisters, so audioService and the receivers are only live between those two calls. Ringtone
 * actions pass through the write-settings and storage permission steps before SetRingtoneService
 * is started. Track information goes through progress dialog 3 and then info dialog 2.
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
 * Implements View.OnClickListener for the player buttons and both PlaylistAdapter callbacks, so
 * the adapter reports row taps to onItemClick and context menu creation to onItemContextMenu.
 */
public class Radio230745
		extends MivorioActivity
		implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
	/**
	 * Receives broadcasts from {@link AudioCacheService}.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
		}
	}
	/**
	 * Receives broadcasts from {@link AudioService}.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		/**
		 * Handles the five actions registered in onStart. State changes drive the buttons, seek
		 * bar, blinking time and title; position changes move the seek bar and time; text changes
		 * set the title; errors show their message.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			// Broadcasts about another playlist are dropped, so this screen only mirrors playback
			// of its own playlist; isPlaylistPlaying is also false before the service is bound, so
			// nothing is handled until then.
			if (!isPlaylistPlaying()) {
				return;
			}

			if ("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED".equals(action)) {
				final String state = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.STATE");
				intent.getIntExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 0);

				// valueOf throws IllegalArgumentException for an unknown name, and
				// NullPointerException when the STATE extra is missing, so the sender must always
				// put a PlaybackState constant name there.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// A new track is starting: show its text, reveal the pause button, stop any
					// pause blinking and reset the seek bar and time to 0:00.
					case Preparing:
						if (null != audioService) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updateControls(true);
						// Stopping the blinker can leave the time hidden halfway through a blink,
						// so visibility is restored explicitly wherever the blinker is stopped.
						if (null != progressBlinker && null != timeCurrentView) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setTimeCurrentText("0:00");

						break;
					// Paused brings the play button back, and the current time starts blinking
					// through progressBlinker until the next Preparing, Playing or Stopped state
					// stops it.
					case Paused:
						updateControls(false);
						if (null != progressBlinker) {
							progressBlinker.start();
						}

						break;
					case Playing:
						// syncPlayerState restarts the once-a-second position updater and sets the
						// title if the title view has not been looked up since onStop or playTrack
						// cleared it.
						syncPlayerState();
						updateControls(true);
						if (null != progressBlinker && null != timeCurrentView) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						break;
					case Stopped:
						// onStop sets seekBar to null, so it is looked up again here; if the
						// layout has no R.id.seekbar it stays null and only the time text is
						// reset.
						if (null == seekBar) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (null != seekBar) {
							seekBar.setProgress(0);
						}
						setTimeCurrentText("0:00");
						updateControls(false);
						if (null != progressBlinker && null != timeCurrentView) {
							progressBlinker.stop();
							timeCurrentView.setVisibility(View.VISIBLE);
						}

						// The title is blanked only when it shows something other than the
						// no-track string, so a no-track message stays visible after a stop.
						if (null != statusText && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}

						break;
					default:
						break;
				}

				// Every state change redraws all rows, so the adapter can show the new state on
				// the affected row.
				final RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			} else if ("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED".equals(action)) {
				// The seek bar moves only when it has been found; the time text is formatted by
				// TimeFormatter and updated in both branches.
				if (null != seekBar) {
					final int time = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					setTimeCurrentText(TimeFormatter.format(time));
				} else {
					final int time = intent.getIntExtra("net.mivorio.dev260045.app790958.extra.SEEK_POSITION", 0);
					setTimeCurrentText(TimeFormatter.format(time));
				}
			} else if ("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.NOW_PLAYING_TEXT");
				// A missing or empty text falls back to the no-track string. A non-empty text is
				// blanked when the service is stopped and the title does not already read
				// no-track, matching what the Stopped branch does.
				if (null == text || 0 == text.length()) {
					text = getString(R.string.no_track);
				} else if (null != audioService && audioService.getState() == AudioService.PlaybackState.Stopped && null != statusText && !statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);
			} else if (!"net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED".equals(action)
					&& "net.mivorio.dev260045.app790958.broadcast.ERROR".equals(action)) {
				final String message = intent.getStringExtra("net.mivorio.dev260045.app790958.extra.ERROR_MESSAGE");
				if (null != message) {
					setTrackTitle(message);
				}
			}
		}
	}
	/**
	 * Receives broadcasts from {@link SetRingtoneService}.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();
			if (!"net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"net.mivorio.dev260045.app790958.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	/**
	 * Receives broadcasts from {@link Radio230745_PlaylistManager}.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		/**
		 * Handles the manager's replies. A loaded or expanded playlist becomes activePlaylist, a
		 * failed load falls back to expanding from the resource arrays, and an expansion error
		 * ends the refresh progress.
		 */
		@Override
		public void onReceive(final Context context, final Intent intent) {
			final String action = intent.getAction();

			if ("net.mivorio.dev260045.app790958.Radio230745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Hand the new playlist to the service if it has none or is playing the old one.
				boolean playlistsMatch = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(activePlaylist));
				// playlistsMatch and this shuffle mode are computed before activePlaylist is
				// replaced. With no stored PLAYLIST_MODE, getPlaylistMode returns the previous
				// playlist's shuffle mode, which carries over to the new one; repeat mode is
				// always reset to OFF.
				final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode savedPlaylistOrder = getPlaylistMode();

				// getLastPlaylist is the static handoff from the manager; when it is null, the
				// current playlist, the view and the service stay as they were.
				final Playlist playlist = Radio230745_PlaylistManager.getLastPlaylist();
				if (null != playlist) {
					activePlaylist = playlist;
					activePlaylist.repeatMode = savedRepeatMode;
					activePlaylist.shuffleMode = savedPlaylistOrder;

					// syncServicePlaylist keeps the service's current track selected when the
					// service holds the same playlist; refreshPlaylistView then rebinds the
					// adapter, restores the scroll position and may start an autoplay.
					syncServicePlaylist(activePlaylist);
					refreshPlaylistView();

					savePlaylist();

					// When the service had no playlist, or held the previous one, it is pointed at
					// the new object and player type 3. A service playing some other playlist is
					// left untouched.
					if (playlistsMatch) {
						audioService.setPlaylist(activePlaylist);
						audioService.playerType = 3;
					}
					syncPlayerState();

					// A paused playlist gets its blinking time back, because otherwise the blinker
					// only starts on a Paused broadcast or on connection.
					if (null != audioService && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
						if (null != progressBlinker) {
							progressBlinker.start();
						}
					}
				}
			} else if ("net.mivorio.dev260045.app790958.Radio230745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// If the playlist was not loaded, expand it again.
				expandPlaylist();
			} else if ("net.mivorio.dev260045.app790958.Radio230745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Hand the new playlist to the service if it has none or is playing the old one.
				boolean playlistsMatch = null != audioService && (null == audioService.getPlaylist() || audioService.getPlaylist().isSamePlaylist(activePlaylist));
				final Playlist.RepeatMode savedRepeatMode = Playlist.RepeatMode.OFF;
				final Playlist.ShuffleMode savedPlaylistOrder = getPlaylistMode();

				final Playlist playlist = Radio230745_PlaylistManager.getLastPlaylist();
				if (null != playlist) {
					activePlaylist = playlist;
					activePlaylist.repeatMode = savedRepeatMode;
					activePlaylist.shuffleMode = savedPlaylistOrder;

					// Unlike the loaded branch, no save is requested here, because expandPlaylist
					// already asked the manager to save after expanding.
					syncServicePlaylist(activePlaylist);
					refreshPlaylistView();

					if (playlistsMatch) {
						audioService.setPlaylist(activePlaylist);
						audioService.playerType = 3;
					}
				}

				// The refresh progress started by expandPlaylist ends here whether or not a
				// playlist was delivered.
				hideRefreshAction();
			} else if (!"net.mivorio.dev260045.app790958.Radio230745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "net.mivorio.dev260045.app790958.Radio230745.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Only the ERROR action reaches this branch. Its STATUS extra must name a
				// PlaylistStatus constant, because valueOf throws on any other string.
				final String playlistStatusString = intent.getStringExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS");
				if (null != playlistStatusString) {
					final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(playlistStatusString);
					switch (playlistStatus) {
						case ERROR_LOADING:
						case ERROR_SAVING:
							break;
						// Only an expansion failure has visible progress to stop; load and save
						// errors leave the screen unchanged.
						case ERROR_EXPANDING:
							hideRefreshAction();
							break;
						default:
							break;
					}
				}
			}
		}
	}
	/**
	 * Stays -1 until onCreate fills it from AppTitles.getDefaultIndex; it then selects the app
	 * title used in share text when no track text exists.
	 */
	int artworkTheme = -1;
	private static boolean enabled = true;
	/**
	 * Static, so one checker serves every instance; isParentReachable passes it this activity and
	 * the string "material".
	 */
	private static MivorioActivity.ParentChecker activityHelper = new MivorioActivity.ParentChecker();
	private int toolbarColor;
	/**
	 * Mirrors whatever setTrackTitle last set. It is saved in onSaveInstanceState, restored in
	 * onCreate, and compared against the no-track string by AudioServiceReceiver.
	 */
	private String statusText;
	/**
	 * Set by playerConnection once the bind completes and cleared in onDestroy. Player actions
	 * check it for null, because binding finishes asynchronously after onStart.
	 */
	private AudioService audioService;
	/**
	 * Each receiver is non-null only between its registration in onStart and its unregistration in
	 * onStop; the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Cancelled and cleared in onStop if one is running.
	 */
	private PlaylistLoadTask playlistLoadTask;
	/**
	 * The layout for the track information scrolling view.
	 */
	private View trackInfoView;
	/**
	 * The scroll position if showing the information dialogue.
	 */
	int trackInfoScrollY;
	/**
	 * The information to be presented in a dialogue.
	 */
	String trackInfoTitle;
	/**
	 * showTrackInfo sets album, artist and year to empty strings, so onPrepareDialog hides those
	 * rows for any information it builds.
	 */
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	/**
	 * A multi-line online status, listener, peak, maximum and bitrate summary built from
	 * ShoutcastInfo; it is empty when no stream information was fetched.
	 */
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose track information is being fetched. Non-null while the
	 * progress dialog is being shown.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The task active while getting the track information.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Stream URL compared against before requesting stream information again.
	 */
	volatile String lastBadHtml;
	/**
	 * True if the current playlist can be refreshed (expanded).
	 */
	private boolean playlistExpandable;
	/**
	 * True if the first track should play once the service and playlist are ready.
	 */
	private boolean autoPlayPending;
	/**
	 * True while the activity is retaining its non-configuration instance.
	 */
	private boolean retainingInstance;
	/**
	 * Looked up in onCreate and used without null checks afterwards; refreshPlaylistView creates
	 * its adapter on first use.
	 */
	protected RecyclerView recyclerView;
	/**
	 * Restores and saves the list scroll position under the listIndex preference.
	 */
	protected LinearLayoutManager layoutManager;
	/**
	 * The refresh action, stored so progress can be displayed on it.
	 * Set in onCreateOptionsMenu.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * If true, start progress indication on the refresh item as soon as it's available.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu. It is set only
	 * for an expandable playlist and is kept across recreation through the saved bundle.
	 */
	private boolean needRefreshAction;
	/**
	 * True when showing the information dialogue.
	 */
	boolean showingTrackInfo;

	/**
	 * The active playlist.
	 */
	private Playlist activePlaylist;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheHelper pendingRemoveTask;
	/**
	 * The seekbar for the current track.
	 */
	private SeekBar seekBar;
	/**
	 * The current time and the title for the current track.
	 */
	private TextView timeCurrentView, trackTitleView;

	/**
	 * Looked up lazily with findViewById and cached; updateControls swaps the visibility of play
	 * and pause.
	 */
	private ImageButton playButton, pauseButton, stopButton;
	/**
	 * Together these carry a ringtone kind (1 ringtone, 2 notification, 3 alarm) and a track index
	 * across permission prompts and the write-settings screen; -1 in either means nothing is
	 * pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingPermissionCode = -1;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType podcastPreferences = PlayerType.STREAM;

	/**
	 * One Toast is created on first use and reused, so each new message updates the same toast
	 * instead of creating another.
	 */
	private Toast toast = null;
	/**
	 * Both colors are overwritten by applyToolbarColor, which onCreate calls with -1 to take the
	 * text color from the toolbar theme.
	 */
	private int textColor = -536870913;
	private int tintColor = -536870913;
	/**
	 * serviceBound becomes true when playerConnection connects. serviceBindRequested is set when
	 * bindService is called, so onStart never binds twice and onStop still unbinds when the
	 * connection has not arrived yet.
	 */
	private boolean serviceBound = false;
	private boolean serviceBindRequested = false;
	/**
	 * These flags decide which entries onItemContextMenu adds and which actions
	 * onContextItemSelected performs; with these initial values only the share entry is added.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = true;
	private boolean shareVisible = true;
	/**
	 * Set by cacheConnection. PlaylistLoadTask and several context menu actions use it directly;
	 * the download and delete actions send AudioCacheService intents instead when it is null.
	 */
	private AudioCacheService audioCacheService;
	private boolean audioCacheBound;
	/**
	 * Blinks the current time while playback is paused.
	 */
	private Blinker progressBlinker = new Blinker(new Runnable() {

		// Each tick flips timeCurrentView between visible and invisible using blinkVisible; the
		// Blinker decides when ticks happen.
		@Override
		public void run() {
			if (null != timeCurrentView) {
				if (blinkVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Posts work to the UI thread.
	 */
	private final Handler handler = new Handler();
	/**
	 * The state the next blinker tick applies; it starts false, so the first tick hides the time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Display rotation captured at the end of onCreate.
	 */
	private int lastRotation = -1;
	/**
	 * Index of track to play upon service bind. Overrides any pending
	 * {@link #autoPlayPending}.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Builds share text for one item: the title, then artist, album and year in parentheses joined
	 * by commas, then the uri for a remote item. For title "Song", artist "A" and year "1999" the
	 * inner text is "Song (A, 1999)", wrapped by the listening_to string. An empty result returns
	 * "", so callers can fall back to the app title.
	 */
	private String getListeningToText(final AudioItem item) {
		String song = "";
		if (null != item) {
			song = item.title;
			if (null != song && song.length() > 0) {
				final String artist = item.artist;
				final String album = item.album;
				final String year = item.year;

				final boolean artistIsAvailable = null != artist && artist.length() > 0;
				final boolean albumIsAvailable = null != album && album.length() > 0;
				final boolean yearIsAvailable = null != year && year.length() > 0;

				if (artistIsAvailable || albumIsAvailable || yearIsAvailable) {
					song += " (";
					if (artistIsAvailable) {
						song += artist;
						if (albumIsAvailable) {
							song += ", " + album;
						}
						if (yearIsAvailable) {
							song += ", " + year;
						}
					} else if (albumIsAvailable) {
						song += album;
						if (yearIsAvailable) {
							song += ", " + year;
						}
					} else if (yearIsAvailable) {
						song += year;
					}
					song += ")";
				}
				if (item.isRemote()) {
					if (song.length() > 0) {
						song += " ";
					}
					song += item.uri;
				}
			} else {
				// Without a title the uri is used on its own; a null or empty uri leaves the
				// result empty.
				song = item.uri;
				if (null == song || song.length() <= 0) {
					song = "";
				}
			}
		}

		return song.length() > 0 ? getString(R.string.listening_to, song) : "";
	}

	/**
	 * Records the pending request first. If storage writing is already granted, the ringtone kind
	 * is applied at once and the pending codes are cleared. Otherwise the permission is requested,
	 * after an explanation dialog when the system advises one, and onRequestPermissionsResult
	 * later uses and clears the pending codes.
	 */
	private void requestStoragePermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingPermissionCode = index;
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			// Should the user be shown an explanation before the permission request?
			final boolean needPermissionConfirmationDialog = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (needPermissionConfirmationDialog) {
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(final DialogInterface dialog, final int id) {
						switch (id) {
							case DialogInterface.BUTTON_POSITIVE:
								// The stored request code is read from the field, because this
								// listener runs after the dialog rather than inside
								// requestStoragePermission.
								ActivityCompat.requestPermissions(Radio230745.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Radio230745.this.pendingRequestCode);
								break;
							case DialogInterface.BUTTON_NEGATIVE:
							default:
								Radio230745.this.pendingRequestCode = -1;
								Radio230745.this.pendingPermissionCode = -1;
								break;
						}
					}
				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialogInterface) {
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
					}
				});
			} else {
				// Without a rationale the request goes out directly; the answer arrives in
				// onRequestPermissionsResult under the same code.
				ActivityCompat.requestPermissions(Radio230745.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
			}
		} else {
			switch (requestCode) {
				case 1:
					setAsRingtone(index, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setAsRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setAsRingtone(index, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingRequestCode = -1;
			pendingPermissionCode = -1;
		}
	}

	/**
	 * Asks the playlist manager to load the saved playlist.
	 */
	private void startPlaylistLoad(final long maxAge) {
		// The manager reads the saved JSON file. maxAge is in milliseconds: onCreate passes
		// 86400000 (24 hours) normally and 0 while a track-info dialog is shown or fetched. The
		// reply is handled by PlaylistManagerReceiver.
		Intent loadIntent = new Intent("net.mivorio.dev260045.app790958.Radio230745.PlaylistManager.action.LOAD", null, this, Radio230745_PlaylistManager.class);
		loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230745_playlist.json");
		loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(loadIntent);
	}

	/**
	 * Both buttons share one click listener, which tells them apart by its id argument
	 * (BUTTON_POSITIVE or BUTTON_NEGATIVE); a back-press dismissal goes to the cancel listener
	 * instead.
	 */
	private void showPermissionDialog(String text, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
		new AlertDialog.Builder(Radio230745.this)
				.setMessage(text)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * Displays the track information dialog box.
	 *
	 * @param item       The audio item.
	 * @param trackInfo2 The track information.
	 */
	void showTrackInfo(final AudioItem item, final ShoutcastInfo trackInfo2) {
		// Clearing pendingTrackItem and trackInfoTask marks the fetch as finished, so
		// onSaveInstanceState no longer stores a pending item and the progress dialog's cancel
		// listener finds no task to cancel.
		pendingTrackItem = null;
		trackInfoTask = null;
		if (null != handler) {
			// Posting defers the dialog swap to the UI thread's queue, so it runs after the
			// current callback has returned.
			handler.post(new Runnable() {

				@Override
				public void run() {
					// The progress dialog 3 is removed before info dialog 2 is shown.
					removeDialog(3);
					String shoutcast = "";
					// The check is by identity against the object ShoutcastInfo.empty() returns,
					// not by content.
					if (null != trackInfo2 && trackInfo2 != ShoutcastInfo.empty()) {
						final String crlf = System.getProperty("line.separator");
						// A non-empty stream song title is placed under the item title after a
						// blank line: "Station", two line separators, then "Song".
						if (trackInfo2.getSongTitle().length() > 0) {
							trackInfoTitle = item.title + crlf + crlf + trackInfo2.getSongTitle();
						} else {
							trackInfoTitle = item.title;
						}
						// A status of 0 selects the offline text and any other value selects the
						// online text; the lines that follow report current and unique listeners,
						// peak, maximum and bitrate.
						boolean dataStreamOk = trackInfo2.status != 0;
						shoutcast = getString(dataStreamOk ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
								getString(R.string.metadata_current_listeners, trackInfo2.currentListeners, trackInfo2.uniqueListeners) + crlf +
								getString(R.string.metadata_peak_listeners, trackInfo2.peakListeners) + crlf +
								getString(R.string.metadata_max_listeners, trackInfo2.maxListeners) + crlf +
								getString(R.string.metadata_bitrate, trackInfo2.bitrate);
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					// onPrepareDialog fills dialog 2 from these fields each time it is shown.
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	/**
	 * Applies the shuffle mode to both the activity's playlist and the service's playlist, which
	 * can be different objects. It is then stored as PLAYLIST_MODE, which getPlaylistMode reads
	 * before anything else.
	 */
	private void setPlaybackMode(final Playlist.ShuffleMode order, final String message) {
		if (null != activePlaylist) {
			activePlaylist.shuffleMode = order;
		}
		Playlist servicePlaylist;
		if (null != audioService) {
			servicePlaylist = audioService.getPlaylist();
		} else {
			servicePlaylist = null;
		}
		if (null != servicePlaylist) {
			servicePlaylist.shuffleMode = order;
		}
		final SharedPreferences preferences = getPlayerPreferences();
		if (null != preferences) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString("PLAYLIST_MODE", order.name());
				// commit writes synchronously before returning, so the stored value is in place
				// before the toast appears.
				editor.commit();
			}
		}
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Unlike shuffle, the service is told through its own setRepeatMode; the mode is also stored
	 * as REPEAT_MODE.
	 */
	private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
		if (null != audioService) {
			audioService.setRepeatMode(mode);
		}
		if (null != activePlaylist) {
			activePlaylist.repeatMode = mode;
		}
		final SharedPreferences preferences = getPlayerPreferences();
		if (null != preferences) {
			final SharedPreferences.Editor editor = preferences.edit();
			if (null != editor) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if (null != message && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Shows pause and hides play only when playerVisible is true and this playlist is the one in
	 * the service; in every other case play is shown. The stop button is never changed here.
	 */
	private void updateControls(final boolean playerVisible) {

		boolean setVisible = playerVisible && isPlaylistPlaying();
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			if (setVisible) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			if (setVisible) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * @param html The URL to be checked.
	 * @return True if the URL is non-null, and different from the saved bad one.
	 */
	private boolean isNewBadHtml(final String html) {
		return null != html && !html.equals(lastBadHtml);
	}

	/**
	 * Asks the cache service for the path the uri would be stored at and checks that the file
	 * exists; the result is false when the service is not connected or the uri is null or empty.
	 */
	private boolean isCachedFile(String uri) {
		boolean result = false;
		if (null != audioCacheService) {
			if (null != uri && uri.length() > 0) {
				String destPath = audioCacheService.getPath(uri);
				File file = new File(destPath);
				result = file.exists();
			}
		}
		return result;
	}

	private void showToast(final String message) {
		if (null != message && message.length() > 0) {
			if (null == toast) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (null != toast) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Hands the playlist to the service, keeping the service's current track selected.
	 */
	private void syncServicePlaylist(final Playlist playlist) {
		// With no service playlist the new one is simply handed over. For a different object
		// holding the same playlist, the service's current item is located in the new playlist and
		// selected there. When the service holds another playlist entirely, the method returns and
		// changes nothing. The playback state is then copied and the service receives the new
		// playlist.
		if (null != audioService && null != playlist) {
			final Playlist servicePlaylist = audioService.getPlaylist();
			if (null != servicePlaylist) {
				Playlist.prepare();
				if (!servicePlaylist.isEqualTo((Object) activePlaylist)) {
					if (!servicePlaylist.isSamePlaylist(playlist)) {
						return;
					}
					// Example: when the service is on index 4 and its item there is the one
					// playing, 4 is kept; otherwise the playing item's position in the new
					// playlist is used, found by item and then by uri.
					int index = servicePlaylist.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						final AudioItem currentItem = audioService.getCurrentItem();
						if (null != currentItem) {
							index = playlist.indexOf(currentItem);
							if (index == -1) {
								index = playlist.indexOf(currentItem.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or out of range leaves the new playlist's own selection in
					// place.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}
				playlist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(playlist);
			audioService.playerType = 3;
		}
	}

	/**
	 * Defaults to true when no TelephonyManager is available. A device reporting PHONE_TYPE_NONE
	 * gets false, which hides the ringtone menu entry and makes setAsRingtone refuse a plain
	 * ringtone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (null != tm) {
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}

		return hasTelephony;
	}

	/**
	 * Used when Settings.System.canWrite is false. OK opens the system write-settings screen for
	 * this package with request code 50; onActivityResult then continues with
	 * requestStoragePermission if the permission was granted there.
	 */
	private void requestWriteSettingsPermission(int requestCode, int index) {
		pendingRequestCode = requestCode;
		pendingPermissionCode = index;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:net.mivorio.dev260045.app790958"));
						startActivityForResult(intent, 50);
						break;
					case DialogInterface.BUTTON_NEGATIVE:
					default:
						pendingRequestCode = -1;
						pendingPermissionCode = -1;
						break;
				}
			}
		}, new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		});
	}

	/**
	 * Caches the time view on first use; if the layout has no such view, the call does nothing.
	 */
	private void setTimeCurrentText(final String time) {
		if (null == timeCurrentView) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (null != timeCurrentView) {
			timeCurrentView.setText(time);
		}
	}

	/**
	 * Before Android M there is no runtime check, so the result is always true.
	 */
	private boolean canWriteSettings() {
		boolean write = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			write = Settings.System.canWrite(this);
		}
		return write;
	}

	/**
	 * Resolves the text color from the argument, or from the toolbar theme when the argument is
	 * -1, and derives tintColor from the theme. It then tints play, pause and stop and colors the
	 * title and time. With -1 and no toolbar theme, the previous textColor is kept.
	 */
	private void applyToolbarColor(final int textColor) {
		// -1 means: take the text color from the toolbar theme.
		int _color = textColor;
		if (-1 == _color) {
			final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (0 != toolbarTheme) {
				_color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
				this.textColor = _color;
			}
		} else {
			this.textColor = _color;
		}
		tintColor = this.textColor;
		final int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (0 != toolbarTheme) {
			tintColor = ThemeUtils.getTintColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.textColor);
		}

		ImageView controlImage;
		controlImage = (ImageView) findViewById(R.id.play);
		if (null != controlImage) {
			controlImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		controlImage = (ImageView) findViewById(R.id.pause);
		if (null != controlImage) {
			controlImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (null != textView) {
			textView.setTextColor(this.textColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (null != textView) {
			textView.setTextColor(this.textColor);
		}
		controlImage = (ImageView) findViewById(R.id.stop);
		if (null != controlImage) {
			controlImage.setColorFilter(this.textColor, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Checks in order: external storage mounted, a playlist present, the index resolving to an
	 * item, the item not a live stream, and telephony present for a plain ringtone. Each refusal
	 * shows a long toast; success only starts SetRingtoneService, whose replies go to
	 * SetRingtoneReceiver.
	 */
	private void setAsRingtone(final int index, final int ringtoneType) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (null != activePlaylist) {
				AudioItem audioItem = null;
				if (activePlaylist.isValidIndex(index)) {
					audioItem = activePlaylist.getItem(index);
				}
				if (null != audioItem) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
					} else if (!hasTelephony() && RingtoneManager.TYPE_RINGTONE == ringtoneType) {
						Toast
								.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
								.show();
					} else {
						final Intent intent = new Intent(Radio230745.this, SetRingtoneService.class);
						intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_ITEM", audioItem);
						intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.AUDIO_FOLDER", activePlaylist.folder);
						intent.putExtra("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

						startService(intent);
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Assigns the text to be presented in the title when a track is playing.
	 */
	private void setTrackTitle(final String title) {
		// statusText is updated even when the view is missing, so the title still reaches the
		// saved state.
		statusText = title;
		if (null == trackTitleView) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (null != trackTitleView) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Plays the given track.
	 */
	private void playTrack(final int index) {
		// Selects the track, then hands the whole playlist to the service with autoresume off and
		// starts it with the play action and TRACK_INDEX. The item comes from the adapter, so
		// nothing plays before refreshPlaylistView has created one.
		if (null != activePlaylist) {
			activePlaylist.setCurrentIndex(index);
		}

		final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = null;
		if (null != adapter) {
			item = (AudioItem) adapter.getItem(index);
		}
		if (null != item && null != audioService) {
			audioService.setPlaylist(activePlaylist);
			audioService.playerType = 3;
			audioService.setAutoResume(false);
			// Start the playback service
			final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", index);

			// startService keeps the service running apart from the bind. If no bind exists yet,
			// one is requested with the same intent; otherwise the screen syncs at once.
			startService(intent);
			// Clearing the cached title view makes the next syncPlayerState set the title from the
			// service.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBindRequested = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
			} else {
				syncPlayerState();
			}
		}
	}

	/**
	 * Accepts only the three RingtoneManager types used by the menu; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(final int ringtoneType) {
		final int resId;
		switch (ringtoneType) {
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

	@Override
	public void onItemClick(final int index) {
		// Ignore if no track selected.
		if (index < 0) {
			return;
		}
		// A tap plays the row at once through playTrack, which needs a bound service to do
		// anything.
		playTrack(index);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * @return The tag used for analytics event tracking.
	 */
	private static String getAnalyticsEventName() {
		// "Radio" lowercased plus "_event" gives "radio_event".
		final String s = "Radio";
		final String analyticsEventName = s.toLowerCase() + "_event";

		return analyticsEventName;
	}

	/**
	 * Expands the playlist from the string arrays.
	 */
	private void expandPlaylist() {
		// The manager rebuilds the playlist from the four resource arrays. A playlist with the
		// fixed name, this class's id and the current modes, built without fromResources, is
		// handed to setLastPlaylist before the request is sent.
		final Intent loadIntent = new Intent("net.mivorio.dev260045.app790958.Radio230745.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio230745_PlaylistManager.class);

		Playlist.PlaylistBuilder pe = new Playlist.PlaylistBuilder(this);
		pe.name = "Radio230745/radio_playlist_790958_260045_230745";
		pe.source = Playlist.PlaylistSource.AUTOMATIC;
		pe.shuffleMode = getPlaylistMode();
		pe.repeatMode = Playlist.RepeatMode.OFF;
		pe.id = getClass().getName();
		Playlist tempPlaylist = pe.build();
		Radio230745_PlaylistManager.setLastPlaylist(tempPlaylist);

		loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID", R.array.Radio230745_track_files);
		loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio230745_track_titles);
		loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio230745_track_descriptions);
		loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio230745_track_types);
		loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230745_playlist.json");
		// SAVE_AFTER_EXPANDING asks the manager to write the JSON file as well, which is why the
		// receiver's EXPANDED branch does not save.
		loadIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(loadIntent);

		// Progress appears on the refresh item now or, if the menu does not exist yet, when
		// onCreateOptionsMenu runs.
		showRefreshAction();
	}

	/**
	 * Creates the playlist adapter and assigns it to the activity's recycler view.
	 */
	private void refreshPlaylistView() {
		// Creates or updates the adapter, restores the saved scroll position, then handles
		// autoplay. An AutoPlayTrack index from the launching intent wins and is consumed;
		// otherwise autoPlayPending plays track 0. Either one plays only when the service is
		// stopped, or paused on another playlist.
		if (null == recyclerView) {
			return;
		}

		if (null == recyclerView.getAdapter()) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, activePlaylist, R.layout.audio_list_row_radio230745));
		} else {
			final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (null != adapter) {
				adapter.setPlaylist(activePlaylist);
			}
		}

		// For the activity's preferences.
		final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			final int positionId = preferences.getInt("listIndex", 0);
			if (null != layoutManager) {
				this.layoutManager.scrollToPosition(positionId);
			}
		}

		if (null != activePlaylist && null != audioService) {
			boolean playing = false;
			boolean matchCurrent = false;
			if (autoPlayTrack >= 0) {
				// An auto track selection takes precedence over autoplay pending.
				Playlist servicePlaylist = audioService.getPlaylist();
				matchCurrent = activePlaylist.isSamePlaylist(servicePlaylist);
				// Here playing holds isStopped(), so it is true when the service is stopped.
				playing = audioService.isStopped();
				if (playing || (audioService.isPaused() && !matchCurrent)) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else {
				// With no pending autoplay there is nothing to start, so the method returns.
				if (!autoPlayPending) {
					return;
				}
				Playlist servicePlaylist = audioService.getPlaylist();
				matchCurrent = activePlaylist.isSamePlaylist(servicePlaylist);
				playing = audioService.isStopped();
				if (playing || (audioService.isPaused() && !matchCurrent)) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Player settings live in a shared preferences file named after AudioActivity, separate from
	 * this activity's getPreferences store that holds the scroll position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("net.mivorio.dev260045.app790958.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Precedence: the stored PLAYLIST_MODE, then the active playlist's mode, then the service's
	 * mode, then SEQUENTIAL. A stored string that is not a ShuffleMode constant makes valueOf
	 * throw.
	 */
	private Playlist.ShuffleMode getPlaylistMode() {
		final SharedPreferences preferences = getPlayerPreferences();
		final String storedMode = null != preferences ? preferences.getString("PLAYLIST_MODE", null) : null;
		Playlist.ShuffleMode mode = null != storedMode ? Playlist.ShuffleMode.valueOf(storedMode) : null;
		if (null == mode) {
			if (null != activePlaylist) {
				return activePlaylist.shuffleMode;
			} else {
				if (null != audioService) {
					return audioService.getShuffleMode();
				}
			}
			mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	/**
	 * Saves the scroll position of the list.
	 */
	private void savePlaylistPosition() {
		// Stores the first fully visible row as listIndex, using 0 when no row is fully visible,
		// together with the playback state and current index; refreshPlaylistView reads listIndex
		// back.
		if (layoutManager != null) {
			int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisibleItem == -1) {
				firstVisibleItem = 0;
			}

			final SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				final SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", firstVisibleItem);
					if (null != activePlaylist) {
						editor.putString("playerState", activePlaylist.playbackState.name());
						editor.putInt("currentTrack", activePlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * @return True if the current playlist is the one being played.
	 */
	private boolean isPlaylistPlaying() {
		// False while the service is unbound, so callers that pass this check can use audioService
		// directly.
		return null != audioService && null != activePlaylist && activePlaylist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Brings the cache state of the playlist's items up to date.
	 */
	final class PlaylistLoadTask extends AsyncTask {
		/**
		 * Must be assigned before execute, because doInBackground reads it without a null check.
		 */
		Radio230745 activity;

		@Override
		protected Object doInBackground(final Object[] params) {
			// Walks every item off the UI thread and reconciles the cache records with files on
			// storage. A cached flag whose file is missing is cleared; a DOWNLOADED item gets its
			// flag set, or is reset to NONE when its file is gone. QUEUED items start downloading
			// when downloads are allowed. With the service bound, playback states are corrected
			// too. Returns whether anything changed.
			boolean playlistChanged = false;

			if (null != activity.activePlaylist && null != activity.audioCacheService) {
				// This flag holds NetworkState.isStorageAvailable(); when it is false, every
				// cached flag is cleared and every DOWNLOADED state is reset to NONE.
				final boolean networkIsAvailable = NetworkState.isStorageAvailable();
				final boolean autoDownload = NetworkState.isDownloadAllowed();
				boolean isPlayingPlaylist = false;
				AudioItem currentITem = null;

				if (null != activity.audioService) {
					// If playing this playlist, update the playing item's cache state.
					isPlayingPlaylist = activity.activePlaylist.isSamePlaylist(activity.audioService.getPlaylist());
					// isOP compares each row with the service's current item, or with
					// AudioItem.empty() when the service plays another playlist.
					currentITem = isPlayingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					final int n = activity.activePlaylist.size();
					// isCancelled is checked on each pass, so a cancel from onStop ends the loop
					// early.
					for (int i = 0; i < n && !isCancelled(); ++i) {
						final AudioItem item = activity.activePlaylist.getItem(i);
						if (null != item) {
							final String fileName = item.uri;
							final boolean isOP = item.isSameAs(currentITem);
							if (activity.audioCacheService.isTracked(fileName)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								final boolean cachedFlag = cacheItem.cached;

								if (cachedFlag) {
									if (!(networkIsAvailable && activity.isCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(fileName, false);
										playlistChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (networkIsAvailable && activity.isCachedFile(cacheItem.fileName)) {
											activity.audioCacheService.setFlag(fileName, true);
										} else {
											// The downloaded file is gone.
											activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
										}
										playlistChanged = true;
									}
								}

								final CacheItem.CacheState state = cacheItem.state;
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream()) {
										activity.audioCacheService.download(item.uri);
									}
								} else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
									// A PLAYING or STREAMING record is reset to STOPPED unless it
									// belongs to the service's current item on this playlist.
									if (!isPlayingPlaylist || !isOP) {
										activity.audioCacheService.setState(fileName, CacheItem.CacheState.STOPPED);
										playlistChanged = true;
									}
								}
							}
							// This runs even for untracked uris, so the current item's state is
							// set to STREAMING, PLAYING or PAUSED whether or not isTracked was
							// true.
							if (isPlayingPlaylist && isOP) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.audioCacheService.setState(fileName, CacheItem.CacheState.STREAMING);
										playlistChanged = true;
									} else {
										activity.audioCacheService.setState(fileName, CacheItem.CacheState.PLAYING);
										playlistChanged = true;
									}
								} else if (activity.audioService.isPaused()) {
									activity.audioCacheService.setState(fileName, CacheItem.CacheState.PAUSED);
									playlistChanged = true;
								}
							}
						}
					}
				} else {
					// Without the audio service only the cache flags are checked.
					final int n = activity.activePlaylist.size();
					for (int i = 0; i < n && !isCancelled(); ++i) {
						final AudioItem item = activity.activePlaylist.getItem(i);
						if (null != item) {
							final String fileName = item.uri;
							if (activity.audioCacheService.isTracked(fileName)) {
								final CacheItem cacheItem = activity.audioCacheService.getItem(fileName);
								final boolean cachedFlag = cacheItem.cached;
								if (cachedFlag) {
									if (!(networkIsAvailable && activity.isCachedFile(cacheItem.fileName))) {
										activity.audioCacheService.setFlag(fileName, false);
										playlistChanged = true;
									}
								} else {
									if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
										if (networkIsAvailable && activity.isCachedFile(cacheItem.fileName)) {
											activity.audioCacheService.setFlag(fileName, true);
										} else {
											// The downloaded file is gone.
											activity.audioCacheService.setState(fileName, CacheItem.CacheState.NONE);
										}
										playlistChanged = true;
									}
								}
							}
						}
					}
				}
			} else if (null != activity.activePlaylist) {
				AudioCacheService service = activity.audioCacheService;
			}

			// Boxed because the raw AsyncTask passes Object to onPostExecute.
			return new Boolean(playlistChanged);
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(final Object result) {
			// Runs on the UI thread and redraws rows only when something changed and the task was
			// not cancelled.
			final boolean playlistChanged = ((Boolean) result).booleanValue();
			if (!isCancelled() && playlistChanged && null != activity.recyclerView) {
				final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (null != adapter) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the playlist manager to save the active playlist.
	 */
	private void savePlaylist() {
		// The playlist travels through the static setLastPlaylist, not the intent, so it is set
		// before the service is started; the intent only names the file.
		Intent saveIntent = new Intent("net.mivorio.dev260045.app790958.Radio230745.PlaylistManager.action.SAVE", null, this, Radio230745_PlaylistManager.class);
		saveIntent.putExtra("net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME", "Radio230745_playlist.json");
		Radio230745_PlaylistManager.setLastPlaylist(activePlaylist);
		startService(saveIntent);
	}

	/**
	 * Connection to the {@link AudioService}, used to learn when the bound service is connected.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
			// Takes the service from the binder, refreshes the UI, then reconciles playlists. An
			// empty service receives activePlaylist; a service holding the same playlist has its
			// copy adopted, and pushed to the adapter, so both share one object. A pending
			// autoPlayPending plays track 0 without checking the service state.
			final ServiceBinder binder = (ServiceBinder) iBinder;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;
			syncPlayerState();
			if (null != audioService && isPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
				if (null != progressBlinker) {
					progressBlinker.start();
				}
			}

			// Reconciliation needs both objects; while the playlist is still loading,
			// refreshPlaylistView handles autoplay later, when the manager's broadcast arrives.
			if (null != activePlaylist && null != audioService) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if (null == servicePlaylist || servicePlaylist.size() == 0) {
					// If empty, fill it with the activity's playlist.
					audioService.setPlaylist(activePlaylist);
					audioService.playerType = 3;
					audioService.setAutoResume(false);
				} else if (activePlaylist.isSamePlaylist(servicePlaylist)) {
					// The playlists match, so use the service's copy.
					activePlaylist = servicePlaylist;
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
					if (null != adapter) {
						adapter.setPlaylist(servicePlaylist);
					}
				}
				// An explicit AutoPlayTrack index wins over autoPlayPending. As in refreshPlaylistView
				// it plays only when the service is stopped, or paused on another playlist. Both are
				// cleared so a later reconnection does not replay.
				if (autoPlayTrack >= 0) {
					if (audioService.isStopped() || (audioService.isPaused() && !activePlaylist.isSamePlaylist(servicePlaylist))) {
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

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			// Only serviceBound is cleared. audioService keeps its reference until onDestroy, and
			// serviceBindRequested stays set, so onStart does not bind again until onStop has
			// reset it.
			serviceBound = false;
		}
	};
	/**
	 * A connection to the {@link AudioCacheService}, needed to track downloaded audio.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder iBinder) {
			// Selects audio_cache.dat on the cache service, then passes this screen's
			// Radio230745_cache.dat to mergeCacheFile.
			final ServiceBinder binder = (ServiceBinder) iBinder;
			audioCacheService = (AudioCacheService) binder.serviceRef.get();
			audioCacheBound = true;
			audioCacheService.changeCacheFile("audio_cache.dat");
			audioCacheService.mergeCacheFile("Radio230745_cache.dat");
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			audioCacheBound = false;
			pendingRemoveTask = null;
		}
	};
	private Runnable positionUpdater = new Runnable() {
		@Override
		public void run() {
			// Polls the service position and reschedules itself once a second on whichever view
			// exists, and stops rescheduling once isPlaying is false. A position of -1 shows 0:00.
			if (null != audioService) {
				if (null != seekBar) {
					final int time = audioService.getPosition();
					if (time != -1) {
						seekBar.setProgress(time);
						setTimeCurrentText(TimeFormatter.format(time));
					} else {
						// After an error, the audioService might give -1 until we know the duration.
						seekBar.setProgress(time);
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update again after a delay as long as we're still playing.
						seekBar.postDelayed(positionUpdater, 1000);
					}
				} else {
					final int time = audioService.getPosition();
					if (time != -1) {
						setTimeCurrentText(TimeFormatter.format(time));
					} else {
						// After an error, the audioService might give -1 until we know the duration.
						setTimeCurrentText("0:00");
					}
					if (audioService.isPlaying()) {
						// Update again after a delay as long as we're still playing.
						timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Updates the title, the time and the controls from the {@link AudioService}.
	 */
	private void syncPlayerState() {
		// Does nothing unless this playlist is the one in the service. Callbacks are removed from
		// both views before a single new post, so repeated calls never stack several updaters.
		if (null != audioService && isPlaylistPlaying()) {
			if (audioService.hasTrack()) {
				if (null == trackTitleView) {
					setTrackTitle(audioService.getNowPlayingText());
				}
				final int time = audioService.getPosition();
				if (time != -1) {
					setTimeCurrentText(TimeFormatter.format(time));
				} else {
					// After an error, the audioService might give -1 until we know the duration.
					setTimeCurrentText("0:00");
				}
				if (audioService.isPlaying()) {
					// Update again after a delay as long as we're still playing.
					if (null != timeCurrentView) {
						if (null != seekBar) {
							seekBar.removeCallbacks(positionUpdater);
						}
						timeCurrentView.removeCallbacks(positionUpdater);
						timeCurrentView.postDelayed(positionUpdater, 1000);
					}
				}
			} else {
				setTimeCurrentText("0:00");
			}

			updateControls(audioService.isPlaying());
		}
	}

	/**
	 * Shows progress on the refresh action, or remembers to do so once the item exists.
	 */
	private void showRefreshAction() {
		// When the menu item exists, its action view becomes the refresh_progress layout and the
		// pending flag is cleared; otherwise the flag asks onCreateOptionsMenu to do it later.
		boolean setVisible = true;
		if (null != refreshMenuItem) {
			setVisible = false;
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		}
		startProgressWhenReady = setVisible;
	}

	/**
	 * Stops progress on the refresh action.
	 */
	private void hideRefreshAction() {
		// Also clears the pending flag, so a menu created later shows the plain refresh icon.
		if (null != refreshMenuItem) {
			MenuItemCompat.setActionView(refreshMenuItem, (android.view.View) null);
		}
		startProgressWhenReady = false;
	}

	@Override
	public void onItemContextMenu(final ContextMenu menu, final int index) {
		// The group id encodes the action and the item id the track index, which
		// onContextItemSelected reads back: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4
		// share. An invalid index adds no entries.
		if (activePlaylist != null && activePlaylist.isValidIndex(index)) {
			final AudioItem item = activePlaylist.getItem(index);
			if (null != item) {
				menu.setHeaderTitle(item.title);
				menu.add(6, index, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneAllowed) {
				if (hasTelephony()) {
					menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
				}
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

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Radio230745_activity_title);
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
		return Radio230745.activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		// Code 50 returns from the write-settings screen. resultCode is not used; canWriteSettings
		// is checked again, and then the stored request either continues to the storage permission
		// step or is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (-1 != pendingRequestCode && -1 != pendingPermissionCode) {
					requestStoragePermission(pendingRequestCode, pendingPermissionCode);
				}
			} else {
				pendingRequestCode = -1;
				pendingPermissionCode = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Handles the player control buttons.
	 */
	@Override
	public void onClick(final View view) {
		// Play starts the service at the playlist's current index, or 0 without a playlist; pause
		// and stop go straight to the service. Previous and next go to the service when it plays
		// this playlist, or else only move the local selection.
		if (null == view) {
			return;
		}

		final int id = view.getId();
		if (id == R.id.play) {
			// Start the playback service
			if (null != audioService) {
				audioService.setPlaylist(activePlaylist);
				audioService.playerType = 3;

				final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", (null != activePlaylist ? activePlaylist.getCurrentIndex() : 0));

				intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
				startService(intent);
				// Analytics
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
			}
		} else if (id == R.id.pause) {
			// Pause the playback service
			if (null != audioService) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			// Stop the playback service
			if (null != audioService) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// When the service is on another playlist, only the highlighted row moves and nothing
			// plays.
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else {
				if (null != activePlaylist) {
					activePlaylist.previous();
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.next) {
			if (isPlaylistPlaying()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else {
				if (null != activePlaylist) {
					activePlaylist.next(Playlist.AdvanceReason.MANUAL);
					final RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (null != adapter) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
		} else if (id == R.id.indicator_shuffle) {
			// The toggle reads getPlaylistMode, which returns the stored PLAYLIST_MODE before the
			// playlist's or the service's mode.
			if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or mode counts
			// as OFF, so the first tap selects ONE_TRACK.
			final Playlist.RepeatMode repeat = (null != activePlaylist && null != activePlaylist.repeatMode) ? activePlaylist.repeatMode : Playlist.RepeatMode.OFF;
			switch (repeat) {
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

	/**
	 * Handles the track context menu.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item) {
		// The item id carries the track index and the group id the action; an id of -1 is left to
		// the superclass.
		final int index = item.getItemId();
		if (-1 == index) {
			return super.onContextItemSelected(item);
		}

		AudioItem audioItem;
		boolean needParentActivityRefresh = false;
		switch (item.getGroupId()) {
			// Groups 3, 2 and 1 start the permission chain: write settings first if needed, then
			// storage, then setAsRingtone with the same code. A disabled kind breaks out of the
			// switch, and the method still returns true.
			case 3:
				if (alarmAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(3, index);
					} else {
						requestWriteSettingsPermission(3, index);
					}
					return true;
				}
				break;
			case 2:
				if (notificationAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(2, index);
					} else {
						requestWriteSettingsPermission(2, index);
					}
					return true;
				}
				break;
			case 1:
				if (ringtoneAllowed) {
					if (canWriteSettings()) {
						requestStoragePermission(1, index);
					} else {
						requestWriteSettingsPermission(1, index);
					}
					return true;
				}
				break;
			case 4:
				if (shareAllowed) {
					Intent shareIntent = null;
					if (null != activePlaylist) {
						audioItem = activePlaylist.getItem(index);
						if (null != audioItem) {
							final String listeningToText = getListeningToText(audioItem);
							// Without usable item text, the share names the app title chosen by
							// artworkTheme.
							final String shareText = listeningToText.length() == 0 ? getString(R.string.listening_to, AppTitles.getTitle(this, artworkTheme)) : listeningToText;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (null != shareIntent) {
						startActivity(shareIntent);
						return true;
					}
				}
				break;
			case 6:
				if (null != activePlaylist) {
					audioItem = activePlaylist.getItem(index);
					// Storing pendingTrackItem before showDialog(3) lets onPrepareDialog start the
					// fetch for this item.
					if (null != audioItem) {
						audioItem.type.isLiveStream();
						pendingTrackItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Both 14 and 15 play the track the same way as a row tap.
			case 14:
			case 15:
				playTrack(index);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			case 16:
				// Pause and stop act only on the current track of the playlist the service is
				// playing; otherwise the switch breaks and the method still returns true.
				if (null != audioService && null != activePlaylist && activePlaylist.isSamePlaylist(audioService.getPlaylist()) && activePlaylist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				if (null != audioService && null != activePlaylist && activePlaylist.isSamePlaylist(audioService.getPlaylist()) && activePlaylist.isCurrentIndex(index)) {
					audioService.playerType = 3;
					audioService.setAutoResume(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 18: {
				// For the current track of the playing playlist, the service's position is reset
				// and the cache value for the uri is set to 0; for any other track only the cache
				// value is set, and only when the cache service is connected.
				if (null != audioService && null != activePlaylist) {
					boolean running = activePlaylist.isSamePlaylist(audioService.getPlaylist());
					boolean playable = activePlaylist.isCurrentIndex(index);
					if (running && playable) {
						audioService.playerType = 3;
						audioService.setAutoResume(false);
						audioService.resetPosition();
						if (null != audioCacheService) {
							audioCacheService.setValue(activePlaylist.getUri(index), 0);
						}
						needParentActivityRefresh = true;
					} else if (null != audioCacheService) {
						audioCacheService.setValue(activePlaylist.getUri(index), 0);
						needParentActivityRefresh = true;
					}

					if (needParentActivityRefresh) {
						final RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (null != adapter) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
			}
			break;
			case 11: {
				if (null != activePlaylist) {
					audioItem = activePlaylist.getItem(index);
					if (null != audioItem && audioItem.isDownloadable()) {
						if (!audioItem.type.isLiveStream()) {
							// Download then play: a play PendingIntent carrying the track,
							// playlist id, manager prefix, title and a nested PendingIntent that
							// reloads the playlist file is passed with the download request as its
							// autoplay intent.
							final int requestCode = RequestCodes.next();
							final Playlist playlist = activePlaylist;
							final String title = audioItem.title;
							final Intent playIntent = new Intent("net.mivorio.dev260045.app790958.audio.action.PLAY", null, this, AudioService.class);
							playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TRACK_INDEX", index);
							playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
							if (null != playlist) {
								playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_ID", playlist.id);
							}
							playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_MANAGER_PREFIX", Radio230745_PlaylistManager.getActionPrefix());
							if (null != title && !title.isEmpty()) {
								playIntent.putExtra("net.mivorio.dev260045.app790958.extra.TITLE", title);
							}
							final Intent loadIntent = Radio230745_PlaylistManager.buildLoadIntent(this, "Radio230745_playlist.json");
							// Each PendingIntent gets its own request code from RequestCodes.next,
							// so one request does not reuse another's PendingIntent with stale
							// extras.
							PendingIntent loadPendingIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
							playIntent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
							final PendingIntent intent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (null != intent) {
								if (null != audioCacheService) {
									audioCacheService.startDownload(audioItem.uri, false, true, intent);
								} else {
									// Without a connected cache service, the same request is sent
									// as a DOWNLOAD intent to AudioCacheService.
									final Intent cacheIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
									cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
									cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", true);
									cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY_INTENT", intent);
									startService(cacheIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
								return true;
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
								return true;
							}
						}
					}
				}
			}
			break;
			case 12: {
				if (null != activePlaylist) {
					audioItem = activePlaylist.getItem(index);

					// Download only, for downloadable items that are not live streams; it uses the
					// connected service or falls back to an intent.
					if (null != audioItem && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (null != audioCacheService) {
							audioCacheService.download(audioItem.uri);
							return true;
						} else {
							final Intent cacheIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
							cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.AUTOPLAY", false);
							startService(cacheIntent);
							return true;
						}
					}
				}
			}
			break;
			case 13: {
				// Cancelling a download needs a connected cache service; without one the switch
				// breaks.
				if (null != activePlaylist && null != audioCacheService) {
					audioItem = activePlaylist.getItem(index);
					if (null != audioItem) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
			}
			break;
			case 19: {
				// Deletes the cached copy through the service, or through a DELETE intent when it
				// is not connected.
				if (null != activePlaylist) {
					audioItem = activePlaylist.getItem(index);
					if (null != audioItem) {
						if (null != audioCacheService) {
							audioCacheService.deleteItem(audioItem.uri);
							return true;
						} else {
							final Intent cacheIntent = new Intent("net.mivorio.dev260045.app790958.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
							cacheIntent.putExtra("net.mivorio.dev260045.app790958.extra.FROM_URI", audioItem.uri);
							startService(cacheIntent);
							return true;
						}
					}
				}
			}
			break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Inflates the radio controls, wires the buttons and the list, and restores track-info and
		// refresh state from a saved bundle. It then either asks the manager for the saved
		// expandable playlist or builds a fixed one from resources. When the manager is already
		// busy, its broadcast completes the setup.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Radio230745_activity_title);

		final ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
		if (null != vs) {
			vs.setLayoutResource(R.layout.radio_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			vs.setInflatedId(View.NO_ID);
			final View inflated = vs.inflate();
			if (null == inflated) {
				vs.setVisibility(View.GONE);
			}
		}

		// Set up the controls.
		if (null == playButton) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (null != playButton) {
			playButton.setOnClickListener(this);
		}
		if (null == pauseButton) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (null != pauseButton) {
			pauseButton.setOnClickListener(this);
		}
		if (null == stopButton) {
			stopButton = (ImageButton) findViewById(R.id.stop);
		}
		if (null != stopButton) {
			stopButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		// Setup the recycler view layout manager.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (-1 == artworkTheme) {
			artworkTheme = AppTitles.getDefaultIndex(this);
		}

		boolean gettingTrackInfo = false;
		if (null != savedInstanceState) {
			// Restore the track information dialog state.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A dialog that was showing and a fetch that was running both count, so the playlist
			// load below uses a max age of 0.
			gettingTrackInfo = showingTrackInfo || null != pendingTrackItem;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (null != statusText) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		final Intent intent = getIntent();
		if (null != intent && null == savedInstanceState) {
			// Read only on a fresh start; after recreation autoPlayTrack stays -1, so a rotation
			// does not start the track again.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// A manager already loading or expanding gets no second request; the refresh flags are
		// then recomputed only on a fresh start, because the bundle has already restored them.
		if (!Radio230745_PlaylistManager.isLoadingOrExpanding(this)) {
			// Check whether the playlist can be refreshed.
			playlistExpandable = Playlist.isExpandable(this, R.array.Radio230745_track_types, R.array.Radio230745_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Example: a normal start passes 86400000 ms (24 hours); with a track-info dialog
				// showing or being fetched it passes 0.
				startPlaylistLoad((!showingTrackInfo && !gettingTrackInfo) ? 86400000L : 0L);
			} else {
				// The list of stations will not change, so it is built locally here.
				Playlist.PlaylistBuilder pe = new Playlist.PlaylistBuilder(this);
				pe.name = "Radio230745/radio_playlist_790958_260045_230745";
				pe = pe.fromResources(this,
						R.array.Radio230745_track_files,
						R.array.Radio230745_track_titles,
						R.array.Radio230745_track_descriptions,
						R.array.Radio230745_track_types);
				pe.source = Playlist.PlaylistSource.AUTOMATIC;
				pe.shuffleMode = getPlaylistMode();
				pe.repeatMode = Playlist.RepeatMode.OFF;
				pe.id = getClass().getName();
				// The fixed playlist is complete at once, so refreshPlaylistView sets up the
				// adapter and autoplay without the manager.
				activePlaylist = pe.build();
				refreshPlaylistView();
			}
		} else {
			if (null == savedInstanceState) {
				// The playlist manager is busy with the playlist; set the refresh flags.
				playlistExpandable = Playlist.isExpandable(this, R.array.Radio230745_track_types, R.array.Radio230745_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Radio230745_PlaylistManager.isExpanding(this)) {
				showRefreshAction();
			}
		}

		// Allow setting the volume control rocker.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (null != display) {
			lastRotation = display.getRotation();
		}

		// -1 takes the text color from the toolbar theme; onToolbarSwatchReady may recolor the
		// controls later.
		applyToolbarColor(-1);
	}

	@Override
	protected Dialog onCreateDialog(int dialogId) {
		// Dialog 2 is the track info box; its view is kept in trackInfoView for onPrepareDialog
		// and onSaveInstanceState. Dialog 3 is the progress box, whose cancel aborts the running
		// info task.
		switch (dialogId) {
			case 2: {
				LayoutInflater inflater = LayoutInflater.from(this);
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(final DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				return builder.create();
			}
			case 3: {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);

				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface dialog) {
						// removeDialog forgets the instance, so the next showDialog(3) creates a
						// fresh progress dialog.
						if (null != trackInfoTask) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(3);
						}
					}
				});

				return progressDialog;
			}
		}

		return super.onCreateDialog(dialogId);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// While shareVisible, share is forced onto the bar with its icon. Refresh stays only when
		// needRefreshAction is set, and progress requested before the menu existed is shown now.
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.radio_list_options_menu, menu);

		if (shareVisible) {
			final MenuItem item = menu.findItem(R.id.share);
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

		boolean startProgressImmediately = false;
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			startProgressImmediately = startProgressWhenReady;
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		if (startProgressImmediately) {
			showRefreshAction();
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels the info fetch so no result is shown for a destroyed activity, stops the blinker
		// and drops the service reference; unbinding already happened in onStop.
		if (null != trackInfoTask) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		if (null != progressBlinker) {
			progressBlinker.stop();
		}
		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unhandled ids reach the superclass because result stays false; the shuffle items never
		// set result, so they also reach it after applying the mode.
		boolean result = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// The scroll position is saved first, so refreshPlaylistView can restore it when
				// the expanded playlist arrives.
				savePlaylistPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.stop:
				if (null != audioService) {
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				result = true;
				break;
			case R.id.share:
				// Prefers the service's now-playing text plus the uri of a remote item. Without a
				// service track it uses the playlist's current item, and with neither it names the
				// app.
				String currentTrackText = "";
				if (null != audioService && audioService.hasTrack()) {
					String nowPlaying = audioService.getNowPlayingText();
					if (null != nowPlaying && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track))) {
						currentTrackText = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem audioItem = audioService.getCurrentItem();
					if (null != audioItem && audioItem.isRemote()) {
						if (currentTrackText.length() > 0) {
							currentTrackText += " ";
						}
						currentTrackText += audioItem.uri;
					}
				} else if (null != activePlaylist && activePlaylist.getCurrentIndex() != -1) {
					currentTrackText = getListeningToText(activePlaylist.getCurrentItem());
				}
				final String shareText = currentTrackText.length() == 0 ? getString(R.string.listening_to, AppTitles.getTitle(this, artworkTheme)) : currentTrackText;
				final Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				result = true;
				break;
			case R.id.repeat_mode_off:
				if (null != activePlaylist) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
					setRepeatMode(mode, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (null != activePlaylist) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
					setRepeatMode(mode, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (null != activePlaylist) {
					final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
					setRepeatMode(mode, null);
					result = true;
				}
				break;
			case R.id.shuffle_mode_on:
				setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.shuffle_mode_off:
				setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
		}

		return result ? result : super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		// Saves the scroll position, playback state and current index each time the activity
		// leaves the foreground.
		super.onPause();
		savePlaylistPosition();

		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Dialog 3 starts the right information task for pendingTrackItem; dialog 2 fills its
		// sections from the trackInfo fields.
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 3:
				// This should have a value, but check to guard against
				// a bug.
				AudioItem item = pendingTrackItem;
				// A live stream is queried with StreamInfoTask2 only when isNewBadHtml accepts its
				// uri; otherwise empty information is shown without a fetch.
				if (null != item) {
					if (item.type.isLiveStream()) {
						if (isNewBadHtml(item.uri)) {
							pendingTrackItem = item;
							final StreamInfoTask2.ResultListener trackInfoRunnable = new Radio230745_TrackInfoResultListener(this, item);

							// The task is kept in trackInfoTask, so the progress dialog's cancel
							// and onDestroy can stop it.
							trackInfoTask = new StreamInfoTask2(trackInfoRunnable);
							trackInfoTask.execute(new String[]{item.uri});
						} else {
							showTrackInfo(item, ShoutcastInfo.empty());
						}
					} else {
						pendingTrackItem = item;
						final LoadCallback trackInfoRunnable = new Radio230745_TrackInfoLoadCallback(this, item);

						// An asset is read through a file descriptor by AssetInfoTask; any other
						// file is queried by uri with StreamInfoTask.
						if ((item.isAsset())) {
							trackInfoTask = new AssetInfoTask(trackInfoRunnable);
							try {
								// Asset tracks live under the playlist folder: folder "radio" and
								// uri "a.mp3" give "radio/a.mp3". Before the playlist has loaded,
								// as for a dialog restored after rotation, the uri is used alone.
								String path = item.uri;
								// Asset tracks are stored in the playlist's folder.
								if (null != activePlaylist && null != activePlaylist.folder && !"".equals(activePlaylist.folder)) {
									path = activePlaylist.folder + "/" + item.uri;
								}
								((AssetInfoTask) trackInfoTask).execute(getAssets().openFd(path));
							} catch (IOException e) {
								// A missing asset still ends in an info dialog, showing only the
								// item's title and description.
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackItem = null;
								if (null != handler) {
									handler.post(new Runnable() {

										@Override
										public void run() {
											showTrackInfo(item, null);
										}
									});
								}
							}
						} else {
							trackInfoTask = new StreamInfoTask(trackInfoRunnable);
							trackInfoTask.execute(new String[]{item.uri});
						}
					}
				} else {
					// With no item, removal of the progress dialog is posted rather than done
					// inline, so it runs after this prepare call returns.
					if (null != handler) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								Radio230745.this.removeDialog(3);
							}
						});
					}
				}
				break;
			case 2:
				// Each optional section (artist, album, year, stream status, description) shows
				// its heading, divider and text only when its field is non-empty, and hides all
				// three otherwise.
				if (showingTrackInfo && null != trackInfoView) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (null != textView) {
						textView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					// If the artist is not empty, show it.
					if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
						if (null != artistHeading) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (null != artistLine) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (null != artistText) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != artistHeading) {
							artistHeading.setVisibility(View.GONE);
						}
						if (null != artistLine) {
							artistLine.setVisibility(View.GONE);
						}
						if (null != artistText) {
							artistText.setVisibility(View.GONE);
						}
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					// If the album is not empty, show it.
					if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
						if (null != albumHeading) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (null != albumLine) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (null != albumText) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != albumHeading) {
							albumHeading.setVisibility(View.GONE);
						}
						if (null != albumLine) {
							albumLine.setVisibility(View.GONE);
						}
						if (null != albumText) {
							albumText.setVisibility(View.GONE);
						}
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					// If the year is not empty, show it.
					if (null != trackInfoYear && trackInfoYear.length() > 0) {
						if (null != yearHeading) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (null != yearLine) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (null != yearText) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != yearHeading) {
							yearHeading.setVisibility(View.GONE);
						}
						if (null != yearLine) {
							yearLine.setVisibility(View.GONE);
						}
						if (null != yearText) {
							yearText.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					// If the Shoutcast is not empty, show it.
					if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
						if (null != shoutcastHeading) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (null != shoutcastLine) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (null != shoutcastText) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					} else {
						if (null != shoutcastHeading) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (null != shoutcastLine) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (null != shoutcastText) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					// If the description is not empty, show it.
					if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
						if (null != descriptionHeading) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (null != descriptionLine) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (null != descriptionText) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (null != scrollView) {
								// The scroll is posted so it applies after layout;
								// trackInfoScrollY holds the position saved in
								// onSaveInstanceState.
								scrollView.post(new Runnable() {

									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (null != descriptionHeading) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (null != descriptionLine) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (null != descriptionText) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, final String[] permissions, final int[] grantResults) {
		// Codes 1 to 3 continue the ringtone assignment for the stored index when granted. The
		// pending codes are cleared in every case, including a denial or a code handled by the
		// superclass.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsRingtone(pendingPermissionCode, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		pendingRequestCode = -1;
		pendingPermissionCode = -1;
	}

	/**
	 * Expands or reloads the playlist, depending on the playlist manager's status.
	 */
	@Override
	protected void onRestart() {
		// Only for the expandable playlist: a manager status of EXPANDED runs the expansion again
		// and SAVED reloads the file with a 24-hour max age; any other status leaves the list as
		// it is.
		super.onRestart();

		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Radio230745_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				startPlaylistLoad(86400000L);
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
		// Marks that the instance is being retained across a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(final Bundle bundle) {
		// Saves what onCreate restores. The scroll position is read from the live dialog view only
		// while the info dialog is showing, and pendingTrackItem is stored only while a fetch is
		// running.
		super.onSaveInstanceState(bundle);

		if (null != pendingTrackItem) {
			bundle.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && null != trackInfoView) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (null != scrollView) {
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
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		// Binds the service once per start and stop cycle, registers the three local receivers
		// when they are not registered yet, and then syncs the UI in case the service is already
		// bound.
		super.onStart();
		podcastPreferences = PodcastPreferences.getPlayerType(this);

		// BIND_AUTO_CREATE creates the service if needed; the START intent carries player type 3.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			final Intent intent = new Intent("net.mivorio.dev260045.app790958.audio.action.START", null, this, AudioService.class);
			intent.putExtra("net.mivorio.dev260045.app790958.extra.PLAYER_TYPE", 3);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// Set up a receiver for the audio service.
		if (null == audioServiceReceiver) {
			final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790958.broadcast.STATE_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app790958.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app790958.broadcast.POSITION_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app790958.broadcast.TRACK_CHANGED");
			intentFilter.addAction("net.mivorio.dev260045.app790958.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (null != audioServiceReceiver) {
				broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Set up a receiver for the ringtone service.
		if (null == setRingtoneReceiver) {
			final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790958.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("net.mivorio.dev260045.app790958.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (null != setRingtoneReceiver) {
				broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
			}
		}

		// Set up a receiver for the playlist manager service.
		if (null == playlistManagerReceiver) {
			final IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app790958.Radio230745.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app790958.Radio230745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("net.mivorio.dev260045.app790958.Radio230745.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("net.mivorio.dev260045.app790958.Radio230745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("net.mivorio.dev260045.app790958.Radio230745.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (null != playlistManagerReceiver) {
				broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}

		syncPlayerState();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves an expandable playlist unless the manager is already saving or expanding, then
		// undoes the work of onStart: cancels the cache task, unbinds, unregisters the receivers
		// and stops the position updater on both views.
		if (playlistExpandable) {
			if (!Radio230745_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		if (null != playlistLoadTask) {
			playlistLoadTask.cancel(true);
			playlistLoadTask = null;
		}

		if (serviceBound || serviceBindRequested) {
			// unbindService is also called when the bind was only requested, which also covers a
			// bind that has not connected yet.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}

		if (null != audioServiceReceiver) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (null != setRingtoneReceiver) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (null != playlistManagerReceiver) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		if (null != timeCurrentView) {
			timeCurrentView.removeCallbacks(positionUpdater);
		}
		if (null != seekBar) {
			seekBar.removeCallbacks(positionUpdater);
		}

		// Clearing these makes the next syncPlayerState rewrite the title and the Stopped handler
		// look the seek bar up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	@Override
	protected void onToolbarSwatchReady(int swatch, int textColor) {
		// -1 means no swatch, so only the text colors are applied again; otherwise the controls'
		// background takes the swatch color.
		if (-1 != swatch) {
			toolbarColor = swatch;
			final LinearLayout llay = (LinearLayout) findViewById(R.id.music_controls);
			if (null != llay) {
				llay.setBackgroundColor(toolbarColor);
			}
		}
		// Recolor the controls to match the toolbar.
		applyToolbarColor(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		// Supplies audio_main as the layout; onCreate relies on its music_controls stub, recycler
		// and ad container.
		setContentView(R.layout.audio_main);
	}
}
