/*
 * Runs playlist work on an IntentService worker thread: LOAD reads a playlist by filename or URL
 * and checks its age, EXPAND builds a new playlist from the current one plus tracks named by four
 * string-array resources, and SAVE writes the current playlist to a file. Results go out as local
 * broadcasts, and the loaded or expanded playlist is kept in a static field. Each step records its
 * PlaylistStatus in a field and in shared preferences, so the static helpers can read it without
 * the service. CANCEL is acted on at once in onStartCommand.
 */
package net.mivorio.dev260045.app790958;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app790958.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app790958.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app790958.Playlist.PlaylistLoader.LoadState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that manages loading, expanding and saving of playlists.
 */
public class Radio230638_PlaylistManager extends IntentService {

	/**
	 * Shared-preferences file that holds the last status under PREFS_KEY_STATUS, written by
	 * setStatus and read by the static getStatus helpers.
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app790958.Radio230638.PlaylistManager";

	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * intent action for loading a playlist.
	 */
	private static final String ACTION_LOAD = "net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.action.LOAD";

	/**
	 * intent action for expanding a playlist.
	 */
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.action.EXPAND";

	/**
	 * intent action for saving a playlist.
	 */
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.action.SAVE";

	/**
	 * intent action for cancelling the loading or expanding process.
	 */
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.action.CANCEL";

	/**
	 * Prefix of the broadcast intent actions.
	 */
	private static final String BROADCAST_ACTION_PREFIX = "net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.broadcast";

	/**
	 * Broadcast intent action - playlist error.
	 */
	private static final String BROADCAST_ACTION_ERROR = BROADCAST_ACTION_PREFIX + ".ERROR";

	/**
	 * Broadcast intent action - playlist loaded successfully.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_LOADED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_LOADED";

	/**
	 * Broadcast intent action - playlist could not be loaded successfully.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = BROADCAST_ACTION_PREFIX
			+ ".PLAYLIST_NOT_LOADED";

	/**
	 * Broadcast intent action - playlist expanded successfully.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_EXPANDED";

	/**
	 * Broadcast intent action - playlist saved successfully.
	 */
	private static final String BROADCAST_ACTION_PLAYLIST_SAVED = BROADCAST_ACTION_PREFIX + ".PLAYLIST_SAVED";

	/**
	 * Action prefix of this service.
	 * 
	 * @return action prefix string
	 */
	public static String getActionPrefix() {
		// Matches the start of every ACTION_* string; extras use the shorter EXTRA_PREFIX instead,
		// and the broadcast prefix has no trailing dot.
		return "net.mivorio.dev260045.app790958.Radio230638.PlaylistManager.";
	}

	/**
	 * Prefix of the intent extra keys.
	 */
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app790958.PlaylistManager.";

	/**
	 * Intent extra key - playlist status.
	 */
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

	/**
	 * Intent extra key - resource id for files array.
	 */
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";

	/**
	 * Intent extra key - resource id for titles array.
	 */
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";

	/**
	 * Intent extra key - resource id for descriptions array.
	 */
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";

	/**
	 * Intent extra key - resource id for track types array.
	 */
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

	/**
	 * Intent extra key - filename or url of playlist.
	 */
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";

	/**
	 * Intent extra key - save a playlist after expanding it.
	 */
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Intent extra key - playlist id.
	 */
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

	/**
	 * Intent extra key - playlist max age (in milliseconds).
	 */
	private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

	/**
	 * Null until onCreate runs; every broadcast goes through it, so broadcasts rely on onCreate
	 * having run first.
	 */
	private LocalBroadcastManager broadcaster = null;

	/**
	 * Static, so a playlist loaded by one intent is what a later EXPAND or SAVE works on, even in
	 * a new service instance.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * These fields are volatile because onStartCommand and onDestroy run on the main thread while
	 * onHandleIntent runs on the worker thread, and both sides read or change them.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader loader;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by CANCEL and never cleared, so after one cancel every later LOAD or EXPAND handled
	 * by this instance reports cancellation.
	 */
	private volatile boolean cancelled;

	/**
	 * Create an instance of the playlist manager.
	 */
	public Radio230638_PlaylistManager() {
		// The name is passed to IntentService, which uses it for its worker thread.
		super("Radio230638_PlaylistManager");
	}

	/**
	 * Create a playlist load intent.
	 * 
	 * @param context
	 *            to use create
	 *            the intent
	 * @param playlistFileOrUrl
	 *            playlist filename or
	 *            url
	 */
	static Intent createLoadIntent(Context context, String playlistFileOrUrl) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio230638_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, playlistFileOrUrl);
		// A max age of 0 turns off the staleness check in loadPlaylist; a LOAD intent without this
		// extra gets the 86400000 ms default in onHandleIntent instead.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Configure service before it starts.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Service is being shut down.
	 */
	@Override
	public void onDestroy() {
		// The loader is left alone while saving, so a save in progress is not marked cancelled;
		// the expander is cancelled whenever it is pending or running.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = LoadState.CANCELLED;
				}
			}
		}
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
	}

	/**
	 * @see android.app.Service#onStartCommand
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// This runs on the main thread before the intent is queued, so a cancel reaches the
		// running loader or expander without waiting behind the job it is cancelling.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = LoadState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}

		// The cancel intent is still queued here and later reaches the empty CANCEL branch in
		// onHandleIntent.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Handle an intent sent to the service.
	 * 
	 * @param intent
	 *            recvd by service
	 */
	@Override
	protected void onHandleIntent(Intent intent) {

		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Example: with the default, a playlist whose timestamp is 1000 ms before the
				// start time is fresh, while one 90000000 ms old is STALE and no playlist is
				// returned.
				final long maxPlaylistAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxPlaylistAgeMs);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is discarded and reported as CANCELLED_LOADING.
					if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else {
						// A null result carries the status left by loadPlaylist (STALE, NOT_FOUND
						// or ERROR_LOADING), so receivers can tell why nothing was loaded.
						if (playlist == null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							localIntent.putExtra(EXTRA_STATUS, status.name());
							localIntent.putExtra(EXTRA_FILENAME, filename);
							broadcaster.sendBroadcast(localIntent);
						} else {
							if (playlist != null) {
								final Intent localIntent = new Intent();
								localIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
								localIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Stored before the broadcast, so a receiver can call
								// getCurrentPlaylist as soon as it gets PLAYLIST_LOADED.
								currentPlaylist = playlist;
								localIntent.putExtra(EXTRA_FILENAME, filename);
								localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcaster.sendBroadcast(localIntent);
							}
						}
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs an earlier successful LOAD or a call to setCurrentPlaylist;
				// otherwise it ends in ERROR_EXPANDING with no playlist id.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String parentPlaylistId = playlist.id;
					Playlist expandedPlaylist = null;
					// The four resource ids default to 0 when absent; the arrays are read only
					// after the cancel check below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, so with the flag set saveAfterExpanding is
					// true and savePlaylist then rejects the null name and broadcasts
					// ERROR_SAVING.
					final boolean saveAfterExpanding = !"".equals(savePlaylistFilename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					} else if (playlist != null) {
						final Resources resources = getResources();
						if (resources == null) {
						} else {
							// Kept in a field so onStartCommand and onDestroy can cancel it while
							// addTracks is still running.
							expander = new PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								final String[] files = resources.getStringArray(filesResId);
								final String[] titles = resources.getStringArray(titlesResId);
								final String[] descriptions = resources.getStringArray(descriptionsResId);
								final String[] trackTypes = resources.getStringArray(trackTypesResId);
								// The new playlist copies its creator, info, annotation and image
								// from the parent, and the builder also takes the parent's id and
								// title.
								expander.creator = playlist.creator;
								expander.info = playlist.info;
								expander.annotation = playlist.annotation;
								expander.image = playlist.image;
								expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during addTracks wins over a built result, so a playlist built just
					// before the cancel is dropped.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, parentPlaylistId);
					} else if (expandedPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, parentPlaylistId);
					} else {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is passed the parent playlist here, not the expanded one.
						AudioService.onPlaylistExpanded(playlist);
						if (expandedPlaylist != null) {
							final Intent localIntent = new Intent();
							localIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
							localIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the current playlist means a later SAVE writes the
							// expanded playlist.
							currentPlaylist = expandedPlaylist;
							localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcaster.sendBroadcast(localIntent);
						}
						if (saveAfterExpanding) {
							// Runs on the same worker thread, so the status moves from EXPANDED to
							// SAVING and then SAVED or ERROR_SAVING before the next queued intent
							// starts.
							savePlaylist(expandedPlaylist, savePlaylistFilename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String savePlaylistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// A null current playlist makes savePlaylist report ERROR_SAVING.
				savePlaylist(currentPlaylist, savePlaylistFilename);
			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand.
			}
		}
	}

	/**
	 * Success returns early after broadcasting PLAYLIST_SAVED; a null playlist, a null or empty
	 * filename, or an IOException all fall through to the ERROR_SAVING broadcast at the end.
	 */
	private void savePlaylist(Playlist savePlaylist, String savePlaylistFilename) {
		if (savePlaylist != null && savePlaylistFilename != null && !"".equals(savePlaylistFilename)) {
			setStatus(PlaylistStatus.SAVING);
			// The save replaces the shared loader field, which is why onDestroy skips loader
			// cancellation while the status is SAVING.
			loader = new PlaylistLoader(savePlaylist);
			if (loader == null) {
				return;
			} else {
				try {
					// keeps the IOException handler reachable
					if (false) {
						throw new IOException();
					}
					loader.save(this, savePlaylistFilename);
					setStatus(PlaylistStatus.SAVED);
					final Intent localIntent = new Intent();
					localIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
					localIntent.addCategory(Intent.CATEGORY_DEFAULT);
					localIntent.putExtra(EXTRA_FILENAME, savePlaylistFilename);
					broadcaster.sendBroadcast(localIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(savePlaylistFilename, null);
	}

	/**
	 * Returns the playlist only when loading neither failed nor was cancelled and the age check
	 * passes; every other path returns null and leaves the reason in status.
	 */
	private Playlist loadPlaylist(String playlistFileOrUrl, long maxPlaylistAgeMs) {

		Playlist playlist = null;
		loader = new PlaylistLoader();
		if (loader != null) {
			try {
				// Age is measured from this start time back to the loader's timestamp.
				final long startTimeMs = System.currentTimeMillis();
				loader.load(this, playlistFileOrUrl);
				// A cancel without failure leaves the status at LOADING; onHandleIntent then sees
				// the cancelled loader and sets CANCELLED_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					// Loading was cancelled or failed - no playlist is returned.
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					final long loadTimeMs = loader.timestamp;
					final long ageMs = startTimeMs - loadTimeMs;
					// A negative age (timestamp later than the start time) also counts as stale;
					// with maxPlaylistAgeMs of 0 or less the playlist is always fresh.
					if (maxPlaylistAgeMs > 0 && (ageMs < 0 || ageMs > maxPlaylistAgeMs)) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist = loader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Radio230638_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Reads the persisted status, not the instance field, so any component with a context can call
	 * it; a missing key yields UNKNOWN.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPreferences = context.getSharedPreferences(PREFS_NAME, 0);
		if (sharedPreferences != null) {
			if (sharedPreferences.contains(PREFS_KEY_STATUS)) {
				// setStatus only writes enum names, so valueOf gets back a PlaylistStatus
				// constant.
				status = PlaylistStatus.valueOf(sharedPreferences.getString(PREFS_KEY_STATUS,
						PlaylistStatus.UNKNOWN.name()));
			}

		}
		return status;

	}

	/**
	 * This and the two helpers below only compare the persisted status, so they show the last
	 * recorded step, even after the service has stopped.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Updates the field used in broadcasts, then persists the name with commit, which writes
	 * synchronously, so getStatus sees the new value once this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		final SharedPreferences sharedPreferences = getSharedPreferences(PREFS_NAME, 0);
		if (sharedPreferences != null) {
			final SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null) {
				editor.putString(PREFS_KEY_STATUS, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status, so callers set the status first; the filename and parent id extras
	 * are added only when non-null.
	 */
	private void broadcastError(String filename, String parentPlaylistId) {
		final Intent intent = new Intent();
		intent.setAction(BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (parentPlaylistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, parentPlaylistId);
		}
		broadcaster.sendBroadcast(intent);
	}

}
