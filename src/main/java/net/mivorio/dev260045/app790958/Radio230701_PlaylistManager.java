package net.mivorio.dev260045.app790958;

import static net.mivorio.dev260045.app790958.PlaylistStatus.*;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

import net.mivorio.dev260045.app790958.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app790958.Playlist.PlaylistLoader;

/**
 * An {@link IntentService} subclass for handling asynchronous task
 * requests in a service on a separate handler thread.
 */
public class Radio230701_PlaylistManager extends IntentService {
	/**
	 * All broadcast and action names share this prefix, so they stay distinct from other apps'
	 * intents.
	 */
	static final String ACTION_PREFIX = "net.mivorio.dev260045.app790958.Radio230701.PlaylistManager.";

	static final String ACTION_BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	static final String ACTION_BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	static final String ACTION_BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

	static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";

	static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_FILENAME = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILENAME";
	static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app790958.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_STATUS = "net.mivorio.dev260045.app790958.PlaylistManager.extra.STATUS";
	static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app790958.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Android never assigns 0 as a resource id, so 0 marks a resource extra that was not supplied.
	 */
	static final int INVALID_RES_ID = 0;

	public Radio230701_PlaylistManager() {
		super("Radio230701_PlaylistManager");
	}

	/**
	 * Broadcasts with error status.
	 */
	private void broadcastError(String filename, String playlistId) {
		// The status extra reads the instance field, so callers must call setStatus before
		// broadcasting.
		final Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Create a new {@code ACTION_LOAD} intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Radio230701_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, so any readable file loads
		// as FRESH.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Gets result of last operation.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = UNKNOWN;
		// This preferences file name must match the one in setStatus. The status persists there so
		// other components can read it.
		final SharedPreferences prefs = context.getSharedPreferences("net.mivorio.dev260045.app790958.Radio230701.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(KEY_STATUS)) {
			// valueOf throws IllegalArgumentException if the stored name is not a PlaylistStatus
			// constant, so renaming constants affects saved values.
			status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, UNKNOWN.name()));
		}
		return status;
	}

	/** Sets result of last operation. */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app790958.Radio230701.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(KEY_STATUS, status.name());
				// commit writes synchronously, so the status is stored before the broadcast that
				// follows.
				prefsEditor.commit();
			}
		}
	}

	/**
	 * Loads an internal playlist from a local file.
	 *
	 * @param filename name of file to load
	 * @param maxAgeMillis max age in milliseconds
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the time spent reading does not count
				// toward the file's age.
				final long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// On cancellation, returns null without changing status, so the status stays whatever
				// the caller set (LOADING from onHandleIntent). On failure, sets ERROR_LOADING.
				if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
					// loading was cancelled or failed
					if (!playlistLoader.isCancelled()) {
						setStatus(ERROR_LOADING);
					}
					return playlist; // may be null
				}

				// set stale flag if file is older than allowed max age
				final long age = now - playlistLoader.timestamp;
				// A maxAgeMillis of zero or less disables the check. A negative age, from a
				// timestamp in the future, counts as stale. For example, with a max of 86,400,000
				// ms, a file modified 25 hours ago (90,000,000 ms) is stale and null is returned.
				if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
					// file is too old
					setStatus(STALE);
				} else {
					playlist = playlistLoader.getPlaylist(this);
					setStatus(FRESH);
					// Only a fresh playlist is passed to AudioService.
					AudioService.onPlaylistLoaded(playlist);
				}
			} catch (FileNotFoundException e) {
				setStatus(NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(ERROR_LOADING);
			}
		}
		return playlist;
	}

	/** Gets playlist modified by last successful operation. */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/** Sets playlist modified by last successful operation. */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves current playlist to file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to ERROR_SAVING below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(SAVED);

					final Intent intent = new Intent();
					intent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(intent);
					// Skips the error status and broadcast below.
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == EXPANDING;
	}

	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading and, in isSaving, as saving too.
		return status == LOADING || status == EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == SAVING || status == EXPANDING;
	}

	/**
	 * Called when this IntentService is first created in the app process.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Called when this IntentService is about to be shut down by the system.
	 * Used to clean up resources before getting killed.
	 */
	@Override
	public void onDestroy() {
		// A loader that is writing while status is SAVING is not cancelled, so a save in progress
		// can finish.
		if (status != SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// cancel playlist loader
			playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			// cancel playlist expansion
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * This method is invoked on the worker thread with a request to process.
	 * The method is invoked sequentially on the same worker thread
	 * when multiple intents are queued to this IntentService,
	 * so only one method is run at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// load playlist
				setStatus(LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, the default max age is one day: 24*60*60*1000 =
				// 86,400,000 ms.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000l);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation can come from the flag or from either worker, all set in
					// onStartCommand.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						// task was cancelled
						setStatus(CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						if (playlist != null) {
							// playlist is fresh - send broadcast
							if (playlist != null) {
								final Intent intent2 = new Intent();
								intent2.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
								intent2.addCategory(Intent.CATEGORY_DEFAULT);
								// currentPlaylist is set before the broadcast, so receivers
								// calling getCurrentPlaylist see the new playlist.
								currentPlaylist = playlist;
								intent2.putExtra(EXTRA_FILENAME, filename);
								intent2.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(intent2);
							}
						} else {
							// status is stale, error loading or file not found
							// send "not loaded" counterpart to "loaded" broadcast
							final Intent intent2 = new Intent();
							intent2.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
							intent2.addCategory(Intent.CATEGORY_DEFAULT);
							// Here status is STALE, NOT_FOUND or ERROR_LOADING.
							intent2.putExtra(EXTRA_STATUS, status.name());
							intent2.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(intent2);
						}
					}
				} else {
					// bad file name
					setStatus(ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// convert playlist into a new playlist with expanded entries
				setStatus(PlaylistStatus.EXPANDING);
				Playlist expandedPlaylist = null;
				// Reads the static field once, so the whole expansion uses the same parent.
				final Playlist parentPlaylist = currentPlaylist;
				if (parentPlaylist == null) {
					// nothing to expand
					setStatus(ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String parentPlaylistId = parentPlaylist != null ? parentPlaylist.id : null;
				String filename = null;
				int filesResId = INVALID_RES_ID;
				int titlesResId = INVALID_RES_ID;
				int trackTypesResId = INVALID_RES_ID;
				int descriptionsResId = INVALID_RES_ID;

				filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, INVALID_RES_ID);
				titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, INVALID_RES_ID);
				descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, INVALID_RES_ID);
				trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, INVALID_RES_ID);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this check; savePlaylist then reports ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				if (cancelled) {
					// task was cancelled
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, parentPlaylist != null ? parentPlaylist.id : null);
					return;
				} else if (parentPlaylist != null) {
					// expand intent has necessary parts
					final Resources res = getResources();
					if (res != null) {
						playlistExpander = new PlaylistBuilder(parentPlaylist.id, parentPlaylist.title);
						if (playlistExpander != null) {
							// All four resource ids must be supplied. getStringArray throws
							// Resources.NotFoundException for an id of 0.
							final String[] files = res.getStringArray(filesResId);
							final String[] titles = res.getStringArray(titlesResId);
							final String[] descriptions = res.getStringArray(descriptionsResId);
							final String[] trackTypeNames = res.getStringArray(trackTypesResId);

							// build expanded playlist with the specified rules
							// set generation date to same value as original
							playlistExpander.generatedDate = parentPlaylist.generatedDate;
							// set show first track to same value as original
							playlistExpander.showFirstTrack = parentPlaylist.showFirstTrack;
							// set source to same value as original
							playlistExpander.source = parentPlaylist.source;
							// set version to same value as original
							playlistExpander.version = parentPlaylist.version;
							expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypeNames).build();
						}
					}
				}
				// Checked after build, so a cancel during expansion overrides a built result.
				if (playlistExpander != null && playlistExpander.isCancelled()) {
					// task was cancelled
					setStatus(CANCELLED_EXPANDING);
					broadcastError(null, parentPlaylistId);
				} else if (expandedPlaylist != null) {
					setStatus(EXPANDED);
					// AudioService gets the parent playlist, not the expanded one.
					AudioService.onPlaylistExpanded(parentPlaylist);

					if (expandedPlaylist != null) {
						// send broadcast with playlist id
						final Intent intent2 = new Intent();
						intent2.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// Replacing currentPlaylist before broadcasting means a later ACTION_SAVE
						// writes the expanded playlist.
						currentPlaylist = expandedPlaylist;
						intent2.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						broadcaster.sendBroadcast(intent2);
					}
					if (save) {
						// Saving runs after the expanded broadcast and moves status on to SAVED or
						// ERROR_SAVING.
						savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// expansion failed
					setStatus(ERROR_EXPANDING);
					broadcastError(null, parentPlaylistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// save current playlist
				setStatus(SAVING);
				// Saves whatever the last successful load or expansion stored.
				final Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand so it's seen immediately
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The cancel runs on the main thread before the intent is queued. The queued copy is then
		// ignored by onHandleIntent.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// cancellation is handled here (without queuing) so it's seen immediately
			cancelled = true;
			if (playlistLoader != null) {
				// cancel playlist loader
				playlistLoader.state = PlaylistLoader.LoadState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String KEY_STATUS = "STATUS";

	/**
	 * Static, so the playlist outlives each short-lived service instance within the process.
	 */
	private static Playlist currentPlaylist = null;
	private LocalBroadcastManager broadcaster;
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread.
	 */
	private volatile boolean cancelled; // accessed from multiple threads
	private volatile PlaylistBuilder playlistExpander;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status = UNKNOWN;
}
