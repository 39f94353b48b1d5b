package net.mivorio.dev260045.app790958;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs load, expand and save requests one at a time on a worker thread. Cancel
 * is caught in onStartCommand on the main thread, so it can reach a job that is already running.
 * Status goes to SharedPreferences so other components can read it with readStatus.
 */
public class Radio230715_PlaylistManager extends IntentService {

	private static final String ACTION_BASE = "net.mivorio.dev260045.app790958.Radio230715.PlaylistManager.";
	private static final String EXTRA_BASE = "net.mivorio.dev260045.app790958.PlaylistManager.extra.";
	private static final String SHARED_PREF_NAME = "net.mivorio.dev260045.app790958.Radio230715.PlaylistManager";

	private static final String SHARED_PREF_STATUS = "STATUS";
	/** An action for the service to load a playlist. */
	public static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
	/** An action for the service to expand the tracks in a playlist. The playlist must already have been loaded into memory. */
	public static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
	/** An action for the service to save a playlist. */
	public static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
	/** An action for the service to cancel loading or expanding a playlist. */
	public static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

	public static String getActionPrefix() { return ACTION_BASE; }

	/** The file containing the playlist. */
	public static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
	/** Optional: the maximum age in milliseconds of the current playlist. If it is older than this, it will not be loaded.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
	/** If true, then after the playlist has been expanded, save it to the file-name given by EXTRA_FILENAME. */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";
	public static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";

	public static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
	public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";

	// *********************************************************************************************
	// Broadcasts.
	// *********************************************************************************************
	private static final String BROADCAST_BASE = "net.mivorio.dev260045.app790958.Radio230715.PlaylistManager.broadcast.";
	/** A broadcast indicating that a playlist has been loaded, and is ready for expanding.  */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
	/** A broadcast indicating that a playlist has not been loaded. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
	/** A broadcast indicating that the tracks in a playlist have been expanded.
	 * */
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
	/** A broadcast indicating that a playlist has been saved.
	 * */
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
	/** A broadcast indicating that an error occurred, or that loading or expanding was cancelled.
	 * </p>
	 * There may not be a filename or playlistId extra field in the intent. Here is the full list of extras:<br>
	 * -- EXTRA_FILENAME: optional; may be included if the playlist had been loaded from a file<br>
	 * -- EXTRA_PLAYLIST_ID: optional; may be included if the error occurred while expanding a playlist<br>
	 * -- EXTRA_STATUS: the current status
	 * */
	public static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";

	/**
	 * Static, so it outlives this service instance and is shared with callers of
	 * getCurrentPlaylist and setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	private LocalBroadcastManager broadcaster;
	/**
	 * These fields are volatile because the main thread writes them (onStartCommand, onDestroy)
	 * while onHandleIntent reads them on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only ever set to true, never cleared, so it lasts for the life of this service instance.
	 */
	private volatile boolean cancelled;

	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Radio230715_PlaylistManager() {
		super("Radio230715_PlaylistManager");
	}

	/**
	 * Creates an intent that asks the service to load a playlist from a file, whatever its age.
	 * @param context The context that starts the service.
	 * @param filename The path to the file.
	 * @return The load intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio230715_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// 0 turns off the age check, because loadPlaylist tests it only when it is > 0.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusEnum = PlaylistStatus.UNKNOWN;
		// Returns UNKNOWN if no status has ever been written.
		SharedPreferences prefs = context.getSharedPreferences(SHARED_PREF_NAME, 0);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) {
			// valueOf throws for any string that is not a constant name; writeStatus stores only
			// name().
			statusEnum = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return statusEnum;
	}

	/**
	 * Returns true if the playlist is currently being expanded.
	 * @param context Something like an activity.
	 * @return True if the playlist is being expanded.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus statusEnum = readStatus(context);
		return statusEnum == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns true if the playlist is currently being loaded or expanded.
	 * @param context Something like an activity.
	 * @return True if the playlist is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusEnum = readStatus(context);
		return (statusEnum == PlaylistStatus.LOADING || statusEnum == PlaylistStatus.EXPANDING);
	}

	/**
	 * Returns true if the playlist is currently being saved or expanded.
	 * @param context Something like an activity.
	 * @return True if the playlist is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus statusEnum = readStatus(context);
		return (statusEnum == PlaylistStatus.SAVING || statusEnum == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only a pending or running load is cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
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
	 * Loads a playlist from a file. May not load if maxAgeMillis is > 0, and if the file is older than that. The other
	 * time that it may not load is if the loader has been cancelled, or is in any way not ready to process the request.
	 * @param filename The path to the file.
	 * @param maxAgeMillis If this is > 0, then do not load the file if it is older than this many milliseconds.
	 * @return A Playlist object, or null if it was not loaded.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				// The load has been cancelled or has failed; a failure sets ERROR_LOADING. Just exit.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						writeStatus(PlaylistStatus.ERROR_LOADING);
					}
					return playlist;
				}
				// The time is taken before the load, so load time is not counted. E.g. a file
				// modified 25 h ago with a max age of 86400000 gives 90000000 > 86400000, so it is
				// STALE.
				long loadedPlaylistAge = currentTime - loader.timestamp;

				// Do no load the data if we have specified maxAgeMillis (which should be > 0), and if the playlist file is older
				// than that.
				if (maxAgeMillis > 0 && (loadedPlaylistAge < 0 || loadedPlaylistAge > maxAgeMillis)) {
					writeStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				writeStatus(PlaylistStatus.FRESH);
				// Runs before onHandleIntent replaces currentPlaylist.
				AudioService.onPlaylistLoaded(playlist);
			} catch (FileNotFoundException e) {
				writeStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;

	}

	private void savePlaylist(Playlist playlist, String filename) {
		// Null and empty filenames are both rejected.
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		writeStatus(PlaylistStatus.SAVING);
		// Create a new loader to load data from the playlist, which is not loaded from a file, but a Playlist instance.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			writeStatus(PlaylistStatus.SAVED);
			Intent intent = new Intent();
			intent.setAction(BROADCAST_PLAYLIST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			broadcaster.sendBroadcast(intent);
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The intent is null when the system restarts the service.
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs before the intent is queued, so this takes effect even while the
			// worker is busy.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// onDestroy then also cancels any pending or running loader or expander.
				stopSelf();
			}
		}
		// Still queues the intent, including a cancel, which onHandleIntent ignores.
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			writeStatus(PlaylistStatus.LOADING);
			// Get the filename, and the maximum age of an existing playlist.
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The 24 h default applies only when the extra is absent; createLoadIntent sends 0,
			// which means no limit.
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000); // Default to 24 hours.

			if (filename == null || "".equals(filename)) {
				writeStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);

			// If the loading was cancelled, let's exit.
			if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
				writeStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}

			// If playlist == null, then loading failed for a reason other than being cancelled. The status flag has
			// already been set.
			if (playlist == null) {
				// loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING, and that status
				// is sent.
				Intent timeout = new Intent();
				timeout.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				timeout.addCategory(Intent.CATEGORY_DEFAULT);
				timeout.putExtra(EXTRA_STATUS, status.name());
				timeout.putExtra(EXTRA_FILENAME, filename);
				broadcaster.sendBroadcast(timeout);
				return;
			}

			if (playlist != null) {
				Intent loaded = new Intent();
				loaded.setAction(BROADCAST_PLAYLIST_LOADED);
				loaded.addCategory(Intent.CATEGORY_DEFAULT);
				// currentPlaylist is replaced only after a successful load.
				currentPlaylist = playlist;
				loaded.putExtra(EXTRA_FILENAME, filename);
				loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
				broadcaster.sendBroadcast(loaded);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			writeStatus(PlaylistStatus.EXPANDING);
			// Expanding needs a playlist that is already in memory.
			Playlist oldPlaylist = currentPlaylist;
			if (oldPlaylist == null) {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String oldPlaylistId = oldPlaylist.id;
			Resources resources;
			Playlist playlist = null;

			// All four ids are needed: a missing extra gives 0, which is not a valid resource id,
			// and getStringArray then throws.
			int audioFilesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int audioTitlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int audioDescriptsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME); // Where the expanded playlist will be saved.
			// A null filename passes this test; savePlaylist then rejects it with ERROR_SAVING.
			boolean savePlaylistAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

			// A cancel that arrived earlier skips building entirely.
			if (cancelled) {
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylist.id);
				return;
			} else if (oldPlaylist != null && (resources = this.getResources()) != null) {
				this.expander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
				if (expander != null) {
					String[] audioFiles = resources.getStringArray(audioFilesId);
					String[] audioTitles = resources.getStringArray(audioTitlesId);
					String[] audioDescripts = resources.getStringArray(audioDescriptsId);
					String[] trackTypes = resources.getStringArray(trackTypesId);
					expander.creator = oldPlaylist.creator;
					expander.info = oldPlaylist.info;
					expander.annotation = oldPlaylist.annotation;
					expander.image = oldPlaylist.image;
					playlist = expander.addTracks(audioFiles, audioTitles, audioDescripts, trackTypes).build();
				}
			}

			// Catches a cancel that arrived while tracks were being added.
			if (expander != null && expander.isCancelled()) {
				writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, oldPlaylistId);
				return;
			}

			if (playlist != null) {
				writeStatus(PlaylistStatus.EXPANDED);

				// The expanded playlist will now become the current playlist.
				AudioService.onPlaylistExpanded(oldPlaylist);

				if (playlist != null) {
					Intent loaded = new Intent();
					loaded.setAction(BROADCAST_PLAYLIST_EXPANDED);
					loaded.addCategory(Intent.CATEGORY_DEFAULT);
					currentPlaylist = playlist;
					loaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcaster.sendBroadcast(loaded);
				}

				// If we had set savePlaylistAfterExpanding to true, then save it to the filename given with EXTRA_FILENAME.
				if (savePlaylistAfterExpanding) {
					savePlaylist(playlist, filename);
				}

			} else {
				writeStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, oldPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			writeStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(currentPlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}

	private void writeStatus(PlaylistStatus statusEnum) {
		this.status = statusEnum;
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHARED_PREF_STATUS, statusEnum.name());
				// commit writes synchronously, so readStatus sees the new value as soon as this
				// returns.
				editor.commit();
			}
		}
	}

	/**
	 * Sets the current playlist -- that is, the one that is stored in memory as a Playlist object.
	 * @param playlist The new current playlist.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		// Changes no status and sends no broadcast.
		currentPlaylist = playlist;
	}
}
